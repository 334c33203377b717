/*
 * Replaces FinalPanel's activation with starting the controller application; its setActive does
 * not call the parent's, so no finishing thread runs here. On macOS the jar path is chosen from
 * fixed folders under /Applications by substrings of the lowercased updateUrl, tested in order
 * with the first match winning; on other systems a jar in the working directory is started. Any
 * exception from the lookup or launch is printed, and the wizard advances either way. The Next
 * button reads Finished and cancel is disabled.
 */
import com.valbeza.JExpress.Updater.FinalPanel;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.util.PropertyList;

public class myFinal extends FinalPanel implements UpdatePropertyNames
{
    public myFinal(PropertyList updaterProperties, Log updaterLog) {
        super(updaterProperties, updaterLog);
    }

    public String getName() { return "myFinal"; }

    public String getNextButtonLabel() {
        return "Finished";
    }

    public boolean isCancelButtonEnabled() {
        return false;
    }

    public void setActive(boolean active) {
        if (active) {
                    
            // os.name is lowercased, so a value such as Mac OS X matches; any other system name
            // takes the working-directory branch.
            boolean mac = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
            
            try{
                if( mac == true ){
                    // pick the controller install matching the update URL
                    if(getPropertyList().getProperty("updateUrl").toLowerCase().indexOf("nanoconnectupdate") >=0 ) {
                        // Order matters here: a URL containing both nanoconnectupdate and x25
                        // starts this first jar, because the later tests are never reached.
                        Exec.startAppWithoutWaiting("java -jar /Applications/nanoConnectControllerFiles/HdConnectLeController.jar");
                    } else if (getPropertyList().getProperty("updateUrl").toLowerCase().indexOf("siupdate") >=0 ) {
                        Exec.startAppWithoutWaiting("java -jar /Applications/HdConnectSiControllerFiles/HdConnectLeController.jar");
                    } else if (getPropertyList().getProperty("updateUrl").toLowerCase().indexOf("miupdate") >=0 ) {
                        Exec.startAppWithoutWaiting("java -jar /Applications/HdConnectMiControllerFiles/HdConnectLeController.jar");
                    } else if (getPropertyList().getProperty("updateUrl").toLowerCase().indexOf("x25") >= 0) {
                    	  Exec.startAppWithoutWaiting("java -jar /Applications/HarrisX25-DC-1ControllerFiles/HdConnectLeController.jar");
                    } else {
                        Exec.startAppWithoutWaiting("java -jar /Applications/HdConnectLeControllerFiles/HdConnectLeController.jar");
                    }
                } else {
                    Exec.startAppWithoutWaiting("java -jar HdConnectLeController.jar");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // This is reached after a launch failure too, since the catch only prints the stack
            // trace.
            showNextPanel();
        }
    }
}
