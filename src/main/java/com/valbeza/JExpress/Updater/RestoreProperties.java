/*
 * When activated, looks in the "platforms" folder under the working directory and, for each entry
 * there, copies platform.properties.bak over platform.properties, then moves on to the next wizard
 * panel without waiting for the user. The constructor only builds a centered bold notice from the
 * localized "CopyingFiles" text. Both navigation buttons stay disabled, so leaving the panel
 * depends entirely on the showNextPanel call made during activation.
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

/**
 * Panel to restore platform.properties files.
 * 
 */

public class RestoreProperties extends StatusPanel
	implements 
	JExpressConstants,
	UpdatePropertyNames
{
	@Override
	public void setActive(boolean active)
	{
		if (active)
		{
            // Falls back to "." if user.dir is unset, so platforms is then resolved against the
            // current directory.
            String applicationDirectory = System.getProperty("user.dir", ".");
            if (applicationDirectory != null && applicationDirectory.length() > 0)
            {
				// Copy platform.properties.bak to platform.properties
			
                File platformsDir = new File(applicationDirectory, "platforms");

                // A missing platforms folder is not an error; restoring is skipped and the panel
                // still advances.
                if (platformsDir.exists() && platformsDir.isDirectory())
				{
					restoreAllPlatforms(platformsDir);
				}
			}
					
			// Reached whether or not any file was restored, so the wizard always leaves this panel
			// once it is activated.
			showNextPanel();
			
		} // active
    }
    
	void restoreAllPlatforms(File platformsDir)
	{
		// list() gives null when the folder cannot be read; entries that are plain files are
		// harmless because no backup exists beneath them.
		String[] files = platformsDir.list(); // no filter
		if (files != null && files.length > 0) 
		{
			for (int i = 0; i < files.length; i++)
			{
				String platformName = files[i];
				
				File platformDirectory = new File(platformsDir, platformName);
				
				File propertyFile = new File(platformDirectory, "platform.properties");
				
				File savedPropertyFile = new File(platformDirectory, "platform.properties.bak");
				
				try
				{
					// A missing or zero-length backup leaves the current platform.properties
					// untouched, so an empty .bak never overwrites a good file.
					if (savedPropertyFile.exists() && savedPropertyFile.length() > 0)
					{
						FileSystem.copyFile(savedPropertyFile, propertyFile);
					}
				}
				catch (Exception fe)
				{
					// The loop continues after a failure, so one note can appear for each platform
					// that could not be restored.
					UiPopups.note("Unable to restore all of the platform files. Check files manually.");
				}
			} // for each file
		}
	}
	
	
	@Override
	public boolean isNextButtonEnabled()
	{
		return false;
	}
	

	@Override
	public boolean isPreviousButtonEnabled()
	{
		return false;
	}
	

	private final String getLocalizedString(String key)
	{
		return JExpressUpdater.getUpdater().getLocalizedString(key);
	}
	
	
	@Override
	public String getName()
	{
		return "RestoreProperties";
	}
	
	
	/**
	 * Panel that shows copying files
	 */

	public RestoreProperties(PropertyList properties, Log errorLog)
	{
		super(properties, errorLog);

		setLayout(new BorderLayout());

		JLabel notice = new JLabel(getLocalizedString("CopyingFiles"), JLabel.CENTER);
		LocaleTranslator.setFont(notice, new Font("BoldFont", Font.BOLD, 14));

		add(notice, BorderLayout.CENTER);
	}
}
