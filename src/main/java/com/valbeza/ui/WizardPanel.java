package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A step of a Wizard. Each panel is known by its getName().
 */
public class WizardPanel extends JPanel
{
	PropertyList properties;
	/**
	 * Set by Wizard.addPanel; the delegating methods below need the panel added first.
	 */
	Wizard wizard;

	public PropertyList getPropertyList()
	{
		return properties;
	}

	/**
	 * Called with true when the panel is shown, with false when it is left.
	 */
	public void setActive(boolean active)
	{
	}

	/**
	 * Read only when the panel is shown. To change the button later, use getNextButton.
	 */
	public boolean isNextButtonEnabled()
	{
		return true;
	}

	public boolean isPreviousButtonEnabled()
	{
		return true;
	}

	public boolean isCancelButtonEnabled()
	{
		return true;
	}

	/**
	 * Null keeps the wizard's own label.
	 */
	public String getNextButtonLabel()
	{
		return null;
	}

	/**
	 * Asked before Next or Finished leaves the panel.
	 */
	public boolean isOk()
	{
		return true;
	}

	public void showNextPanel()
	{
		wizard.showNextPanel();
	}

	public void showPanel(String name)
	{
		wizard.showPanel(name);
	}

	public void setEnabledNamedPanel(String name, boolean enabled)
	{
		wizard.setEnabledNamedPanel(name, enabled);
	}

	public JButton getNextButton()
	{
		return wizard.getNextButton();
	}

	public WizardPanel(PropertyList properties, Log errorLog)
	{
		this.properties = properties;
	}
}
