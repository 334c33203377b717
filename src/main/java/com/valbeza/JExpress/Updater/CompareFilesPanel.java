/*
 * Runs the updater's file comparison on a background thread, with this panel's status, file,
 * action and host widgets attached to the updater so the progress shows here. On success it logs
 * the totalNewFiles count and moves on; on failure it records CompareFilesPanel under errorInPanel
 * and jumps straight to FinalPanel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

/**
 * Compares the current files with the entries in the manifest.
 */
public class CompareFilesPanel extends StatusPanel implements UpdatePropertyNames, Runnable
{
   public String getName() { return "CompareFilesPanel"; }

   public CompareFilesPanel(PropertyList updaterProperties, Log updaterLog) {
      super(updaterProperties, updaterLog);
      CustomUpdater.log("  for CompareFilesPanel");
   }

   public void setActive(boolean active) {
      if (active) {
         // If panelActivated is already set, the comparison is not repeated and the wizard just
         // advances; run itself leaves the flag unchanged.
         if (panelActivated) {
            showNextPanel();
         } else {
            new Thread(this).start();
         }
      }
   }

   public void run()
   {
      boolean ok = true;
      CustomUpdater.log("CompareFilesPanel active ");

      // Set the various labels
      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      JExpressUpdater.getUpdater().setHostLabel(hostLabel);

      // Compare the current files with the entries in the manifest
      ok = JExpressUpdater.getUpdater().compareFiles();
      
      if (ok)
      {
         int newFiles = getPropertyList().getIntProperty("totalNewFiles");
         CustomUpdater.log(String.valueOf(newFiles) + " new files");

         showNextPanel();
      } else {
         CustomUpdater.logError("Error in CompareFilesPanel");
         getPropertyList().setProperty("errorInPanel", "CompareFilesPanel");
         showPanel("FinalPanel");
      }
   }
}
