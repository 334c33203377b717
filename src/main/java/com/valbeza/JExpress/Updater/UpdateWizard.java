package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.Expiration;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Create a Wizard to step the user through the update process.
 */

public class UpdateWizard extends Wizard implements
	UpdatePropertyNames,
	JExpressConstants
{
	static final String TrialCopy1 = "This updater is for in-house evaluation";
	static final String TrialCopy2 = " only.";
	static final String TrialCopy3 = "Distribution ";
	static final String TrialCopy4 = "violates the JExpress license.   ";
	static final String TrialCopy5 = " ";
	static final String TrialCopy6 = "Did you create this updater package?      ";

    JExpressUpdater updater; 
    
	Log errorLog;

	/**
	 * Return the position of the control panel buttons.
	 * 
	 * Override com.valbeza.ui.Wizard.getButtonsPosition.
	 */
	@Override
	public String getButtonsPosition()
    {
        PropertyList properties = getPropertyList();
        
        String defaultPosition = super.getButtonsPosition();
        // The installButtonsPosition property overrides the Wizard default when present.
        String buttonsPosition = properties.getProperty("installButtonsPosition", defaultPosition);

        return buttonsPosition;
    }


	private final boolean trialCopy()
	{
		String command = getPropertyList().getProperty("customBeforeUpdate", "");
		
		// The trial check is only whether the customBeforeUpdate command begins with that class
		// name.
		return command.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
	}
	
	
	private final boolean isExpired()
	{
		Expiration expiry = new Expiration();
		// 30 days in milliseconds
		expiry.setExpirationPeriod(2592000000L);
		
		return expiry.isExpired();
	}
	
	
	@Override
	public void cancel()
	{	
		boolean cancel = updater.cancelUpdate();
		
		if (cancel)
		{
			CustomUpdater.log("user canceled update");
			
			// Auto updaters restart the updated program instead of closing the wizard.
			if (updater.autoUpdater())
			{
				// we aren't done yet, since we have to restart the program we're updating
				
				updater.startProgram();
			}
			else
			{
				super.cancel();
			
				updater.exit();
			}
		}
	}
	
	
	@Override
	public void finish()
	{
		updater.exit();
	}
	
	
	/**
	 * Add custom wizard panels that are created by the client.
	 * 
	 * The property may list one or more custom classes with which to extend the Wizard.
	 */

	void addCustomWizardPanel(Log errorLog, String propertyName)
	{
		// The property is a whitespace-separated list of class names; an empty or missing value
		// adds nothing.
		String classString = JExpressUpdater.getUpdateProperty(propertyName, "");

		StringTokenizer st = new StringTokenizer(classString);

		while (st.hasMoreTokens())
		{
			String className = st.nextToken();

			if (className.length() > 0)
			{
				final String ClassExtension = ".class";
				
				// trim off .class extension so that Class.forName call will work

				if (className.endsWith(ClassExtension))
				{
					int length = className.length() - ClassExtension.length();

					className = className.substring(0, length);
				}

				// skip the custom updater class
				
				if (!className.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass"))
				{
					addCustomClassPanel(errorLog, className);
				}
			}
		}
	}


	/**
	 * Load a class by name, create a panel from its first constructor
	 * and add the panel to the wizard.
	 */

	void addCustomClassPanel(Log errorLog, String className)
	{
		try
		{
			CustomUpdater.log("Adding custom class " + className);

			// Any load failure is logged and skipped, so one bad class never stops the wizard from
			// being built.
			Class customClass = Class.forName(className);

			try
			{
				// Takes whichever public constructor comes first; it must accept (PropertyList,
				// Log) and produce a WizardPanel, or the outer catch logs the failure.
				Constructor[] constructors = customClass.getConstructors();

				if (constructors.length > 0)
				{
					// get the first constructor

					Constructor constructor = constructors[0];

					Object[] constructorsArgs = new Object[2];

					constructorsArgs[0] = getPropertyList();
					constructorsArgs[1] = errorLog;

					try
					{
						// An exception thrown inside the custom constructor arrives wrapped here;
						// its target is logged.
						WizardPanel wizardPanel = (WizardPanel)constructor.newInstance(constructorsArgs);

						addPanel(wizardPanel);
					}
					catch (InvocationTargetException ite)
					{
						CustomUpdater.logError("Exception in custom class \"" + className + '"');
						CustomUpdater.logError(ite.getTargetException());
					}
				}
				else
				{
					CustomUpdater.logError("No constructor found for custom class \"" + className + '"');
				}
			}
			catch (Throwable e)
			{
				CustomUpdater.logError("Could not instantiate custom class \"" + className + '"', e);
			}
		}
		catch (Throwable e)
		{
			CustomUpdater.logError("Could not load custom class \"" + className + '"', e);
		}
	}


	PropertyList getPropertyList()
	{
		return updater.getUpdatePropertyList();
	}


    /**
     * Create the wizard for the update.
     * 
     * Note that any custom classes that want to get added to
     * the wizard must be setup in the user's property list.
     */

	UpdateWizard(JExpressUpdater updater, Log errorLog)
	{
		super(updater.getUpdaterPanel());
		
		this.updater = updater;
		this.errorLog = errorLog;

		// Must run before buttons and panels are configured.
		createPanel();
		
		// Set button labels

		setDefaultPreviousButtonLabel(CustomUpdater.getLocalizedString("BackButton"));
		setDefaultNextButtonLabel(CustomUpdater.getLocalizedString("NextButton"));
		setDefaultCancelButtonLabel(CustomUpdater.getLocalizedString("CancelButton"));
		setDefaultFinishedButtonLabel(CustomUpdater.getLocalizedString("FinishedButton"));

		// Check if this is the Trial version.
		
		if (trialCopy())
		{
			if (isExpired())
			{
				final Object[] warnings =
				{
					"Your evaluation period has expired.",
					"Please purchase JExpress at www.vendor.example/JExpress/Orders/orders.html.",
					"If you need more time for your evaluaiton, then",
					"send e-mail to support@vendor.example with details."
				};
	
				UiPopups.note("This updater may only be used for in-house evaluation.");
				
				// updater.exit may keep the JVM alive when a program class is set, so construction
				// can continue past here.
				updater.exit();
			}
			else
			{
				final Object[] warnings =
				{
					TrialCopy1 + TrialCopy2,
					TrialCopy3 + TrialCopy4,
					TrialCopy5,
					TrialCopy6
				};

				int response = JOptionPane.showConfirmDialog
					(updater.getUpdaterPanel(), warnings, "Warning", JOptionPane.YES_NO_OPTION);

				if (response == JOptionPane.NO_OPTION)
				{
					UiPopups.note("This updater may only be used for in-house evaluation.");
					
					updater.exit();
				}
			}
		}
 
		// add custom panels before first update panel
        
        addCustomWizardPanel(errorLog, "customBeforeUpdate");

		// add the update panels, each followed by its custom panels

		addPanel(new GetFileListPanel(getPropertyList(), errorLog));
		addCustomWizardPanel(errorLog, "customAfterGetFileList");

		addPanel(new CompareFilesPanel(getPropertyList(), errorLog));
		addCustomWizardPanel(errorLog, "customAfterFilesCompared");

		addPanel(new DownloadFilesPanel(getPropertyList(), errorLog));
		addCustomWizardPanel(errorLog, "customAfterFilesDownloaded");
		
		addPanel(new UpdateFilesPanel(getPropertyList(), errorLog));
		addCustomWizardPanel(errorLog, "customAfterUpdate");

        // Add final panel
        
        addPanel(new FinalPanel(getPropertyList(), errorLog));            
	}
}
