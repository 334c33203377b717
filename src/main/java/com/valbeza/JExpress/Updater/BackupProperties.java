/*
 * Copies platform.properties to platform.properties.bak in each entry of the platforms folder
 * under the working directory, on the thread that activates the panel, then advances the wizard.
 * An entry whose properties file is missing or empty has any old backup deleted. If a copy throws,
 * the user is asked whether to stop, and a yes calls the updater's exit. Otherwise the loop
 * carries on, and once it ends every backup is erased again, so no partial set remains. Next and
 * previous stay disabled.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiPopups;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Back up the platform properties files, if they exist, in case we mess something up.
 */

public class BackupProperties extends StatusPanel implements JExpressConstants, UpdatePropertyNames
{
   public String getName() { return "BackupProperties"; }



   public BackupProperties(PropertyList updaterProperties, Log updaterLog)
   {
      super(updaterProperties, updaterLog);
      setLayout(new BorderLayout());
      JLabel notice = new JLabel(getLocalizedString("CopyingFiles"), SwingConstants.CENTER);
      LocaleTranslator.setFont(notice, new Font("BoldFont", Font.BOLD, 14));
      add(notice, BorderLayout.CENTER);
   }

   public void setActive(boolean active)
   {
      if (active)
      {
         // user.dir falls back to the current directory when unset; an empty value skips the
         // backup, and a missing or non-directory platforms folder also just advances.
         String dirName = System.getProperty("user.dir", ".");
         if ((dirName != null) && (dirName.length() > 0))
         {
            // Get the platforms directory.
            File platformsDirectory = new File(dirName, "platforms");
            if (platformsDirectory.exists() && platformsDirectory.isDirectory())
            {
               backupAllPlatforms(platformsDirectory);
            }
         }
         showNextPanel();
      }
   }

   void backupAllPlatforms(File platformsDirectory)
   {
      boolean ok = true;

      // list returns every entry name, plain files included; for a file the child paths below
      // never exist, so such entries change nothing. A null result from an unreadable folder skips
      // the loop.
      String[] platformDirs = platformsDirectory.list();
      if ((null != platformDirs) && (platformDirs.length > 0))
      {
         for (int ii = 0; ii < platformDirs.length; ii++)
         {
            String platformDirName = platformDirs[ii];

            File platformDirectory = new File(platformsDirectory, platformDirName);

            File currentPlatformPropertiesFile = new File(platformDirectory, "platform.properties");
            File backupPlatformPropertiesFile = new File(platformDirectory, "platform.properties.bak");

            try
            {
               // Backup the properties file
               if (currentPlatformPropertiesFile.exists() && currentPlatformPropertiesFile.length() > 0)
               {
                  // Only non-empty files are copied, so a zero-length platform.properties counts
                  // as missing, and its stale backup is deleted instead.
                  FileSystem.copyFile(currentPlatformPropertiesFile, backupPlatformPropertiesFile);
               }
               // There is no current properties file, so delete any backup file that happens to be lying around.
               else if (backupPlatformPropertiesFile.exists())
               {
                  backupPlatformPropertiesFile.delete();
               }
            }
            catch (Exception fe)
            {
               // A failure in one entry does not stop the loop unless exit ends it, and ok stays
               // false for the rest of the pass.
               ok = false;
               // The file write failed.
               if (UiPopups.ask("Unable to backup all of the platform files. Stop update?"))
               {
                  JExpressUpdater.getUpdater().exit();
               }
            }
         }
      }

      // This runs after all entries have been tried, so backups made in this pass are deleted when
      // any one copy failed; with three platforms where the second copy throws, the first and
      // third .bak files are removed too.
      if (false == ok)
      {
         eraseBackups(platformsDirectory);
      }
      return;
   }

   void eraseBackups(File platformsDirectory)
   {
      String[] platformDirs = platformsDirectory.list();
      if ((null != platformDirs) && (platformDirs.length > 0))
      {
         for (int ii = 0; ii < platformDirs.length; ii++)
         {
            String platformDirName = platformDirs[ii];

            File platformDirectory = new File(platformsDirectory, platformDirName);

            File backupPlatformPropertiesFile = new File(platformDirectory, "platform.properties.bak");

            if (backupPlatformPropertiesFile.exists())
            {
               backupPlatformPropertiesFile.delete();
            }
         }
      }
      return;
   }

   /**
    * Both buttons stay off because setActive moves on by itself once the backup finishes.
    */
   public boolean isNextButtonEnabled()
   {
      return false;
   }
   public boolean isPreviousButtonEnabled()
   {
      return false;
   }


   private final String getLocalizedString(String key)
   {
      return JExpressUpdater.getUpdater().getLocalizedString(key);
   }

}
