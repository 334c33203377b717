/*
 * When activated with fullUpdateOk set, records serverErr 0 in update.control, shows a success
 * note and disables FinalPanel; in every case it then advances the wizard. The note depends on the
 * names in the updater's files-to-update list: a firmware note when any entry mentions micro or
 * firmware, a plain success note otherwise.
 */
import com.valbeza.JExpress.Updater.CustomUpdater;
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

public class SuccessPrompt extends WizardPanel implements UpdatePropertyNames
{
   public String getName() { return "SuccessPrompt"; }
   public static final String PROPS_FILE_PATH = "JExpress/update.control";

   public SuccessPrompt(PropertyList updaterProperties, Log updaterLog) {
      super(updaterProperties, updaterLog);
      setLayout(new BorderLayout());
      JLabel notice = new JLabel("Download status", SwingConstants.CENTER);
      LocaleTranslator.setFont(notice, new Font("BigFont", Font.BOLD, 14));
      add(notice);
   }

   public void setActive(boolean active)
   {
      if (active) 
      {
         // If fullUpdateOk is not true, no file is written and no popup is shown; the panel just
         // passes control on.
         if (true == getPropertyList().getBooleanProperty("fullUpdateOk", false))
         {
            Properties updateControlProperties = new Properties();

            try
            {
                File f = new File(PROPS_FILE_PATH);
                FileInputStream in = new FileInputStream(f);
                updateControlProperties.load(in);
                // close input files
                in.close();

                  // The output stream is opened only after the load and close above, because it
                  // truncates the file; store writes back all loaded keys with serverErr replaced.
                  FileOutputStream out = new FileOutputStream(f);

                  updateControlProperties.setProperty("serverErr", "0");

                  // write updates to disk
                  updateControlProperties.store(out, "JExpress Update Properties");

                  // close files
                  out.close();
                        
                System.out.println("properties file in and out opened");
            }
            catch(Exception e)
            {
                System.out.println("Exception: " + e.getMessage());
            }
       
            // This searches the Vector's string form, such as [lib/micro.bin, app.jar], so a match
            // in any entry counts: that example contains micro and gets the firmware note.
            String newFiles = CustomUpdater.getFilesToUpdateList().toString();
             if ((newFiles.indexOf("micro") != -1)||(newFiles.indexOf("firmware") != -1)) {
                UiPopups.note("Download successful. Load new firmware via \"Firmware Update\" tab in controller software. ");
              }else{
                   UiPopups.note("Download was successful. ");
              }
           
            // Load or write failures above are only printed, so the popup and this step still run
            // after them.
            setEnabledNamedPanel("FinalPanel", false);
         }

         showNextPanel();
      }
   }
}
