package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.io.InputStream;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Static helpers that delegate to the running <CODE>JExpressUpdater</CODE>.
 */

public class CustomUpdater
{
   static Log updateLog;
   static Log errorLog;
   static PropertyList properties;
   static LocaleTranslator locale;

   /**
    * Returns the list of files to update.
    */
   public static Vector getFilesToUpdateList()
   {
      // Every helper here forwards to JExpressUpdater.getUpdater() and reads none of the static
      // fields above. SuccessPrompt scans this list's string form for firmware names.
      return JExpressUpdater.getUpdater().getFilesToUpdateList();
   }

   // Framework tweaking mechanisms

   /**
    * Returns the main image as a JPanel
    *
    * @return The JPanel containing the logos.
    */
   public static JPanel getLogoPanel()
   {
      return JExpressUpdater.getUpdater().getLogoPanel();
   }


   /**
    * Start the real app
    */
   public static void startProgram()
   {
      JExpressUpdater.getUpdater().startProgram();
   }


   /**
    * Passes the update status to the updater.
    *
    * @param ok  the update status
    */
   public static void setUpdaterStatus(boolean ok)
   {
      // The status is handed over as given; no state is kept in this class.
      JExpressUpdater.getUpdater().setUpdaterStatus(ok);
   }



   // Utility functions


   /**
    * Return the temp directory.
    */
   public static String getTempDirectory()
   {
      return JExpressUpdater.getUpdater().getTempDirectory();
   }

   public static boolean extractFile(String fileName)
   {
      return JExpressUpdater.getUpdater().extractFile(fileName);
   }

   /**
    * Without setPath the target location is left to the updater.
    */
   public static boolean getResourceAsFile(String filename)
   {
      return JExpressUpdater.getUpdater().getResourceAsFile(filename);
   }
   public static boolean getResourceAsFile(String filename, String setPath)
   {
      return JExpressUpdater.getUpdater().getResourceAsFile(filename, setPath);
   }
   public static InputStream getResourceAsStream(String filename)
   {
      return JExpressUpdater.getUpdater().getResourceAsStream(filename);
   }


   // Logging functions


   /**
    * Write the text to the log
    */
   public static void log(String text)
   {
      // Plain log calls go to the update log; the logError variants go to the error log.
      JExpressUpdater.getUpdater().log(text);
   }

   /**
    * Write the throwable to the log
    */
   public static void log(Throwable t)
   {
      JExpressUpdater.getUpdater().log(t);
   }

   /**
    * Write the text to the error log
    */
   public static void logError(String text)
   {
      JExpressUpdater.getUpdater().logError(text);
   }
   public static void logError(Throwable t)
   {
      JExpressUpdater.getUpdater().logError(t);
   }
   public static void logError(String text, Throwable t)
   {
      JExpressUpdater.getUpdater().logError(text, t);
   }


   // Localization


   public static LocaleTranslator getCurrentLocale()
   {
      // The locale and localized strings come from the running updater, not from the locale field
      // above.
      return JExpressUpdater.getUpdater().getCurrentLocale();
   }
   public static String getLanguage()
   {
      return JExpressUpdater.getUpdater().getLanguage();
   }
   public static String getLocalizedString(String key)
   {
      return JExpressUpdater.getUpdater().getLocalizedString(key);
   }

}
