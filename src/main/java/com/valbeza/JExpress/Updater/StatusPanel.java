/*
 * Builds the common status layout for the updater's panels: a notices block with the current
 * action and the package name, a progress block with an overall bar and a per-file bar, each
 * followed by a status label, and a small rights notice. Subclasses reuse the protected labels and
 * bars; UpdateFilesPanel hands them to the updater so it can report progress. The panelActivated
 * flag is cleared on construction and by reset, and subclasses read it to decide whether to repeat
 * their work.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Panel with update summary and status.
 * 
 * 
 */

public class StatusPanel extends WizardPanel implements
	UpdatePropertyNames,
	InstallPropertyNames
{
	static final int MaxMessageWidth = 40;
	
    String programName;

	protected JLabel action;
	protected JLabel hostLabel;
	protected JLabel status;
	protected JLabel fileStatus;
	protected JProgressBar summaryProgressBar;
	protected JProgressBar fileProgressBar;
	/**
	 * UpdateFilesPanel checks this flag to skip straight to the next panel instead of starting
	 * another copy thread.
	 */
	protected boolean panelActivated;
    

    JPanel createNoticesPanel()
    {
		JPanel noticesPanel = new JPanel(new BorderLayout());
		GridBagControl gc = new GridBagControl(noticesPanel);    

		// Text comes from CustomUpdater, while the rights label uses JExpressUpdater.getUpdater(),
		// so an updater must already exist before any status panel is constructed.
		action = new JLabel(CustomUpdater.getLocalizedString("Updating"), JLabel.CENTER);
		gc.endRow(action);
        
		hostLabel = new JLabel(programName, JLabel.CENTER);
		gc.endRow(hostLabel);
        
		return noticesPanel;
	}
    

	JPanel createCopyrightPanel()
	{
		JPanel copyrightPanel = new JPanel();
		Font smallFont = new Font("Dialog", Font.PLAIN, 10);

		GridBagControl gc = new GridBagControl(copyrightPanel);

		JLabel copyright = new JLabel("Copyright (c) 1997-2005 Vendor Software, Inc.", JLabel.CENTER);
		LocaleTranslator.setFont(copyright, smallFont);

		gc.endRow(UiLayoutUtilities.centerLabel(copyright));

		JLabel rights = new JLabel
			(JExpressUpdater.getUpdater().getLocalizedString("RightsReserved"), 
			JLabel.CENTER);

		LocaleTranslator.setFont(rights, smallFont);

		gc.endRow(UiLayoutUtilities.centerLabel(rights));

		return copyrightPanel;
	}
	

	JPanel createProgressPanel()
	{
		JPanel progressPanel = new JPanel();

		GridBagControl gc = new GridBagControl(progressPanel);

		// The summary panel is the only content, so this wrapper adds just the grid layout around
		// it.
		gc.add(createSummaryPanel());
		return progressPanel;
	}
	

	JPanel createSummaryPanel()
	{
		JPanel summaryPanel = new JPanel();
		GridBagControl gc = new GridBagControl(summaryPanel);

		// Both bars keep JProgressBar's defaults until the updater drives them.
		summaryProgressBar = new JProgressBar();
		gc.endRow(summaryProgressBar);

		// give some context about what's currently happening

		status = new JLabel(" ");
		gc.endRow(status);

		// show status for each file

		fileProgressBar = new JProgressBar();
		gc.endRow(fileProgressBar);

		// A single space rather than empty text keeps the label's row height, so the layout does
		// not shift when status text first appears.
		fileStatus = new JLabel(" ");
		gc.endRow(fileStatus);

		return summaryPanel;
	}
	

	public boolean isPreviousButtonEnabled()
	{
		return false;
	}
	
	
	public boolean isNextButtonEnabled()
	{
		return false;
	}
	

	public void reset()
	{
		// Clearing the flag lets a subclass run its work again when the wizard returns to it.
		panelActivated = false;
	}
	
	
	private final void initialize()
	{
		panelActivated = false;
	}
	

	public StatusPanel(PropertyList properties, Log errorLog)
	{
		super(properties, errorLog);

		initialize();

		// Must be read before createNoticesPanel runs, because hostLabel is built from
		// programName.
		programName = properties.getProperty("packageName");
				
		CustomUpdater.log("Creating panels");

		JPanel statusPanel = new JPanel();
		GridBagControl gc = new GridBagControl(statusPanel);

		gc.addVerticalSpace();
		gc.endRow(createNoticesPanel());

		gc.addVerticalSpace();		
		gc.endRow(createProgressPanel());		
		
		gc.addVerticalSpace();

		gc.addVerticalSpace();		
		gc.endRow(createCopyrightPanel());
		
		add(statusPanel);            
	}
}
