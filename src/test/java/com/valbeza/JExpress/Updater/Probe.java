/*
 * A test panel that reports what CustomUpdater's static helpers return at the point in the wizard
 * where jex.control places it. On activation it writes one line to each log, puts the helper
 * values into probe.txt, and moves straight on to the next panel. PanelsTest reads the file back
 * line by line.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A custom panel that notes in probe.txt what CustomUpdater tells it, then moves on.
 */
public class Probe extends WizardPanel
{
	public String getName()
	{
		return "Probe";
	}

	public void setActive(boolean active)
	{
		if (active)
		{
			CustomUpdater.log("probe log");
			CustomUpdater.logError("probe error");
			// The values go one per line in a fixed order, and PanelsTest picks them by index, so
			// reordering them breaks its checks.
			String note = getPropertyList().getProperty("totalNewFiles") + "\n"
				+ CustomUpdater.getFilesToUpdateList() + "\n"
				+ (CustomUpdater.getLogoPanel() != null) + "\n"
				+ CustomUpdater.getTempDirectory() + "\n"
				+ (CustomUpdater.getResourceAsStream("en.resources") != null) + "\n"
				+ CustomUpdater.extractFile("en.resources") + "\n"
				+ CustomUpdater.getLanguage() + " " + CustomUpdater.getLocalizedString("Yes");
			try
			{
				// The relative path resolves against the working folder, which Program.run sets to
				// the program folder.
				Files.writeString(Path.of("probe.txt"), note);
			}
			catch (Exception e)
			{
				// A failed write is only logged, and the wizard still moves on.
				CustomUpdater.logError(e);
			}
			showNextPanel();
		}
	}

	public Probe(PropertyList properties, Log errorLog)
	{
		super(properties, errorLog);
	}
}
