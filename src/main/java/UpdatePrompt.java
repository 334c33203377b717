/*
 * Decides, after the file comparison, whether the download steps run, and records the outcome as a
 * serverErr value in update.control. It first loads the file and remembers whether that worked.
 * When totalNewFiles is non-zero it asks the user: a true answer writes serverErr 2 and continues;
 * otherwise it writes 0, disables the download, install, success and closing panels and sets
 * fullUpdateOk. With no new files it writes 0 and disables only the success and closing panels.
 * Every path ends in showNextPanel, and cancel stays disabled on this panel.
 */
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiPopups;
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

public class UpdatePrompt extends WizardPanel implements UpdatePropertyNames
{
   public String getName() { return "UpdatePrompt"; }
   public static final String PROPS_FILE_PATH = "JExpress/update.control";

   public boolean isCancelButtonEnabled() {
      return false;
   }

   public UpdatePrompt(PropertyList updaterProperties, Log updaterLog) {
      super(updaterProperties, updaterLog);
      setLayout(new BorderLayout());
      JLabel notice = new JLabel("Checking for update ...", SwingConstants.CENTER);
      LocaleTranslator.setFont(notice, new Font("BigFont", Font.BOLD, 14));
      add(notice);
   }

   public void setActive(boolean active)
   {
      if (active) {
     	  // This flag gates every later write: if the load failed, store would replace the file
     	  // with one holding only serverErr, so the file is left alone instead.
     	  boolean propertiesLoaded = false;
          Properties updateControlProperties = new Properties();
          try
          {
              // Create file object
              File f = new File(PROPS_FILE_PATH);
              FileInputStream in = new FileInputStream(f);
              updateControlProperties.load(in);
              // close input files
              in.close();
              propertiesLoaded = true;
              System.out.println("properties file in and out opened");
          }
          catch(Exception e)
          {
              System.out.println("Exception: " + e.getMessage());
              propertiesLoaded = false;
          }  

         // totalNewFiles is the count CompareFilesPanel logs after comparing; any non-zero value,
         // negative included, takes the question branch.
         if (getPropertyList().getIntProperty("totalNewFiles") != 0) {

            // On a true answer the download panels stay enabled, and serverErr 2 is stored before
            // the wizard moves on.
            if (true == UiPopups.ask(
                    "An update is available for download. Proceed with download?")) 
             {
                  if(propertiesLoaded)
                  {
                      try
                       {
                           // Create file object
                           File f = new File(PROPS_FILE_PATH);
                            // Each write reopens the file after the load has closed it;
                            // FileOutputStream truncates it, then store rewrites all loaded keys
                            // with serverErr changed.
                            FileOutputStream out = new FileOutputStream(f);

                            updateControlProperties.setProperty("serverErr", "2");

                             // write updates to disk
                             updateControlProperties.store(out, "JExpress Update Properties");

                              //close files
                              out.close();

                        } catch (Exception e) {
                          System.out.println("Exception: " + e.getMessage());
                        }
                  }    
                  showNextPanel();
                 
             }
             else
             {
                 if(propertiesLoaded)
                  {
                      try
                       {
                           // Create file object
                            File f = new File(PROPS_FILE_PATH);
                            FileOutputStream out = new FileOutputStream(f);

                            updateControlProperties.setProperty("serverErr", "0");

                             // write updates to disk
                             updateControlProperties.store(out, "JExpress Update Properties");

                              //close files
                              out.close();

                        } catch (Exception e) {
                          System.out.println("Exception: " + e.getMessage());
                        }
                  }    
                 // Skip full update
                    setEnabledNamedPanel("DownloadFilesPanel",false);
                    // With DownloadFilesPanel above, the download, install, success and closing
                    // panels are switched off for a declined update, and fullUpdateOk is set so
                    // that later panels find it true.
                    setEnabledNamedPanel("UpdateFilesPanel", false);
                    setEnabledNamedPanel("SuccessPrompt", false);
                    setEnabledNamedPanel("myFinal",false);
                    getPropertyList().setBooleanProperty("fullUpdateOk", true);
                    showNextPanel();
                 
             }
         } else {
             // update error flag
             if(propertiesLoaded)
                  {
                      try
                       {
                           // Create file object
                           File f = new File(PROPS_FILE_PATH);
                           FileOutputStream out = new FileOutputStream(f);

                           updateControlProperties.setProperty("serverErr", "0");
                             
                           // write updates to disk
                           updateControlProperties.store(out, "JExpress Update Properties");

                           //close files
                           out.close();

                        } catch (Exception e) {
                          System.out.println("Exception: " + e.getMessage());
                        }
                  }    
            
            // With no new files the download panels stay enabled but the success and closing
            // panels are skipped; a failed write above still reaches these steps.
            setEnabledNamedPanel("SuccessPrompt", false);
            setEnabledNamedPanel("myFinal",false);
            showNextPanel();
         }
      }
   }
}
