/*
 * Finishes the update on a new background thread each time it is activated. It hands its widgets
 * to the updater, decides whether the Next button should be enabled, then calls finishUpdate. isOk
 * runs updateUpdater when the newUpdater property is true, and it always returns true.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

/**
 * This is the last panel of the default updater. It finishes the update and
 * replaces the updater itself when a new one was downloaded.
 */
public class FinalPanel extends StatusPanel implements UpdatePropertyNames, Runnable
{


   public String getName() { return "FinalPanel"; }

   public FinalPanel(PropertyList updaterProperties, Log updaterLog) 
   {
      super(updaterProperties, updaterLog);
      CustomUpdater.log("  for FinalPanel");
   }

   public void setActive(boolean active) 
   {
      if (active) 
      {
         new Thread(this).start();
      }
   }

   public boolean isOk()
   {
      boolean ok = true;

      boolean newUpdate = getPropertyList().getBooleanProperty("newUpdater", false);

      if (newUpdate) {
         JExpressUpdater.getUpdater().updateUpdater();
      }

      return ok;

   }

   public void run()
   {
      CustomUpdater.log("FinalPanel active ");
      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      JExpressUpdater.getUpdater().setHostLabel(hostLabel);

      filesUpdatedOk = getPropertyList().getBooleanProperty("fullUpdateOk", false);

      programClass = getPropertyList().getProperty ("programClass");
      // An empty programClass counts as none; for example "" becomes null here and so enables Next
      // below.
      if (programClass != null && programClass.length() <= 0)
      {
         programClass = null;
      }

      boolean newUpdater = JExpressUpdater.getUpdater().needToUpdateUpdater();

      // Next is enabled when there is no program class, fullUpdateOk is false, or the updater
      // itself needs replacing; otherwise its state is left as it was.
      if (programClass == null || !filesUpdatedOk || newUpdater)
      {
         getNextButton().setEnabled(true);
      }
      JExpressUpdater.getUpdater().finishUpdate();
   }



   // --- Class Data ---

   boolean filesUpdatedOk;
   /**
    * These fields are filled by run from the property list, and the initializer sets them to false
    * and null when the panel is built.
    */
   String programClass;

   // --- Initialization ---

   { // initialization block
      filesUpdatedOk = false;
      programClass = null;
   }



}
