package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

/**
 * This is the main enclosing panel
 * containing the summary progress information and
 * the status (information label) changed with each file change.
 */

public class UpdateFilesPanel extends StatusPanel 
	implements 
	UpdatePropertyNames,
	Runnable
{
	/**
	 * Name used by Wizard to identify current panel
	 */
	@Override
	public String getName()
	{
		return "UpdateFilesPanel";
	}
	
	/**
	 * Called just before showing the panel.
	 *
	 * @see com.valbeza.ui.WizardPanel#setActive(boolean)
	 */
    
	@Override
	public void setActive(boolean active)
	{
		if (active)
		{
			// Revisiting an already-run panel advances instead of copying again; nothing here sets
			// panelActivated, so this depends on other code.
			if (panelActivated)
			{
				showNextPanel();
			}
			else
			{
				// Copying runs off the event thread so the progress bars can repaint while it
				// works.
				new Thread(this).start();
			}
		}
	}
	

	/**
	 * Run method that copies the files from the update directory to the program directory.   
     * If successful move along, otherwise record the error and show the final panel.
	 */
	@Override
	public void run()
	{
		CustomUpdater.log("UpdateFilesPanel active ");
		
		// The shared updater must be given this panel's labels and bars before copying so its
		// progress lands here.
		JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
		JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
		JExpressUpdater.getUpdater().setActionPanel(action);
		JExpressUpdater.getUpdater().setHostLabel(hostLabel);
		
		boolean ok = JExpressUpdater.getUpdater().copyUpdatedFilesToProgramDir();
		if (ok)
		{
			// A true return code means we can move on to the next panel.
			
			showNextPanel();
		}
		else
		{		
			CustomUpdater.logError("Error in UpdateFilesPanel");
			// Records which panel failed so the final panel can report it, and skips any remaining
			// panels.
			getPropertyList().setProperty("errorInPanel", "UpdateFilesPanel");
			showPanel("FinalPanel");
		}
	}


	/**
	 * This is the main constructor which creates the panel.
	 */
	public UpdateFilesPanel(PropertyList properties, Log errorLog)
	{
		super(properties, errorLog); // call StatusPanel constructor

		CustomUpdater.log("  for UpdateFilesPanel");
	}
}
