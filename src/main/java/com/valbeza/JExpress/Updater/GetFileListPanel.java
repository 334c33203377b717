/*
 * Fetches the manifest files through the updater on a background thread, with this panel's widgets
 * attached so the progress shows here. panelActivated is set after the fetch whatever the result,
 * so a later activation skips straight to the next panel. On failure it stores GetFileListPanel in
 * errorInPanel and jumps to FinalPanel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

/**
 * Fetches the manifest files from the update server.
 */
public class GetFileListPanel extends StatusPanel implements UpdatePropertyNames, Runnable
{
   public String getName() { return "GetFileListPanel"; }

   public GetFileListPanel(PropertyList updaterProperties, Log updaterLog) {
      super(updaterProperties, updaterLog);
      CustomUpdater.log("   for GetFileListPanel");
   }

   public void setActive(boolean active)
   {
      if (active) {
         if (panelActivated) {
            showNextPanel();
         } else {
            new Thread(this).start();
         }
      }
   }

   public void run()
   {
      boolean ok = false;
      CustomUpdater.log("GetFileListPanel active ");

      // Set the various labels
      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      JExpressUpdater.getUpdater().setHostLabel(hostLabel);

      // This blocks the worker thread until the fetch returns, and its result alone decides
      // between the next panel and FinalPanel.
      ok = JExpressUpdater.getUpdater().getManifestFiles();

      panelActivated = true;

      if (ok)
      {
         showNextPanel();
      } else {
         CustomUpdater.log("Error in GetFileListPanel");
         getPropertyList().setProperty("errorInPanel", "GetFileListPanel");
         showPanel("FinalPanel");
      }
   }

}
