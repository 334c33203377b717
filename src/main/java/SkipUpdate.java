/*
 * Reads the update.control properties file when the panel is shown and, depending on its
 * doAutoCheck and getVersion entries, either records a serverErr value or switches off the later
 * update panels, then always moves the wizard on. With automatic checking on it writes serverErr 3
 * only when getVersion is current. With it off it rewrites the file, disables the compare, prompt,
 * fetch, download, install, success and closing panels, and sets fullUpdateOk, which SuccessPrompt
 * and FinalPanel read. Any load or write failure is only printed.
 */
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/* ************************************************************************
 * Updates the update.control file and skips the full update when
 * automatic checking is turned off.
 * ************************************************************************/
public class SkipUpdate extends WizardPanel implements UpdatePropertyNames
{
   public String getName() { return "SkipUpdate"; }
   /**
    * The path is relative, so it resolves against the process working directory; SuccessPrompt and
    * UpdatePrompt use the same file.
    */
   public static final String PROPS_FILE_PATH = "JExpress/update.control";

   public SkipUpdate(PropertyList updaterProperties, Log updaterLog) {
      super(updaterProperties, updaterLog);
      setLayout(new BorderLayout());
      JLabel notice = new JLabel("Checking update flag..........", SwingConstants.CENTER);
      LocaleTranslator.setFont(notice, new Font("BigFont", Font.BOLD, 14));
      add(notice);
   }

   public void setActive(boolean active)
   {
      if (active) 
      {
           Properties updateControlProperties = new Properties();

            try
            {
                File f = new File(PROPS_FILE_PATH);
                // The whole file is loaded and the input closed before any FileOutputStream is
                // opened on it, because opening that stream truncates the file; store then writes
                // back every loaded key plus any change.
                FileInputStream in = new FileInputStream(f);
                updateControlProperties.load(in);
                in.close();
                System.out.println("properties file in and out opened");

                // The default of true means a file without doAutoCheck counts as automatic
                // checking on; a missing getVersion never equals current, so in that case nothing
                // is written.
                if ( updateControlProperties.getProperty("doAutoCheck","true" ).equals("true") )
                {
                  if ( updateControlProperties.getProperty("getVersion","foo" ).equals("current") )
                  {
                          FileOutputStream out = new FileOutputStream(f);

                          updateControlProperties.setProperty("serverErr", "3");

                          // write updates to disk
                          updateControlProperties.store(out, "JExpress Update Properties");

                          // close files
                          out.close();
                  }
                }
                else
                {
                          // This rewrites the loaded properties without changing any of them; if
                          // this write throws, the panel-disabling steps below are skipped and
                          // only the exception is printed.
                          FileOutputStream out = new FileOutputStream(f);

                          // write updates to disk
                          updateControlProperties.store(out, "JExpress Update Properties");

                          // close files
                          out.close();

                    //// Skip full update
                    setEnabledNamedPanel("CompareFilesPanel", false);
                    // The panels disabled here, with CompareFilesPanel above, drop out of the
                    // sequence, and fullUpdateOk is the flag SuccessPrompt and FinalPanel read.
                    setEnabledNamedPanel("UpdatePrompt", false);
                    setEnabledNamedPanel("GetFileListPanel", false);
                    setEnabledNamedPanel("DownloadFilesPanel",false);
                    setEnabledNamedPanel("UpdateFilesPanel", false);
                    setEnabledNamedPanel("SuccessPrompt", false);
                    setEnabledNamedPanel("myFinal",false);
                    getPropertyList().setBooleanProperty("fullUpdateOk", true);
                }
            }
            catch(Exception e)
            {
                System.out.println("Exception: " + e.getMessage());
            }

        // This is reached whether or not the file could be read, so a missing update.control just
        // moves the wizard on with no panels disabled.
        showNextPanel();
      }
   }
}
