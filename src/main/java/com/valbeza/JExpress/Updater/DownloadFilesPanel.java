/*
 * Downloads the files to update on one background thread started by the first setActive call,
 * reporting progress through this panel's widgets. Later calls with active true only advance the
 * wizard. When the download ends the panel moves on only if it is still active, while a failure
 * records the panel name in errorInPanel and jumps to FinalPanel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

/**
 * Downloads the files to update in a background thread.
 */
public class DownloadFilesPanel extends StatusPanel implements UpdatePropertyNames, Runnable
{
   public String getName() { return "DownloadFilesPanel"; }

   public DownloadFilesPanel(PropertyList updaterProperties, Log updaterLog)
   {
      super(updaterProperties, updaterLog);
      CustomUpdater.log("  for DownloadFilesPanel");
   }

   public void setActive(boolean active)
   {
      // isActive is stored on every call, deactivation included, so run can tell whether the panel
      // is still shown when the download ends.
      isActive = active;

      // The thread starts on the first call even if active is false, and setting panelActivated
      // here stops this method from starting a second one.
      if (!panelActivated)
      {
         CustomUpdater.log("Starting thread");
         Thread t = new Thread(this);
         t.start();
         panelActivated = true;
      } else
      if (active)
      {
         CustomUpdater.log("moving to next panel");
         showNextPanel();
      }
   }

   public void run()
   {
      boolean ok = false;
      CustomUpdater.log("DownloadFilesPanel active ");
      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      JExpressUpdater.getUpdater().setHostLabel(hostLabel);

      // Move the files
      ok = JExpressUpdater.getUpdater().downloadFiles();

      if (ok)
      {
         // only advance if this panel is still the one shown
         if (isActive)
         {
            showNextPanel();
         }
      } else {
         CustomUpdater.logError("Error in DownloadFilesPanel");
         getPropertyList().setProperty("errorInPanel", "DownloadFilesPanel");
         showPanel("FinalPanel");
      }
   }

   // --- Class Data ---

   private boolean isActive;

   // --- Initialization ---

   { // initialization block
      // isActive starts false, so a download finishing before any call with true does not advance
      // the wizard.
      isActive = false;
   }

}
