package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;

/**
 * Fills a container row by row with a GridBagLayout.
 */
public class GridBagControl
{
	Container container;

	/**
	 * A copy of the default constraints, to change and hand to add.
	 */
	public GridBagConstraints getConstraints()
	{
		// A new object each call, so changes made for one add do not carry into later ones.
		return new GridBagConstraints();
	}

	public void add(Component component)
	{
		add(getConstraints(), component);
	}

	public void add(GridBagConstraints constraints, Component component)
	{
		container.add(component, constraints);
	}

	/**
	 * Adds the component as the last of its row.
	 */
	public void endRow(Component component)
	{
		GridBagConstraints constraints = getConstraints();
		// REMAINDER makes the next component start a new row.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		add(constraints, component);
	}

	public void addBlankCell()
	{
		int margin = UiLayoutUtilities.getDefaultMargin();
		// A strut as wide as the default margin, 10 pixels.
		add(Box.createHorizontalStrut(margin));
	}

	/**
	 * Ends the row with a blank space, so what follows starts a new one.
	 */
	public void addBlankRow()
	{
		// The same as addVerticalSpace.
		addVerticalSpace();
	}

	public void addVerticalSpace()
	{
		endRow(Box.createVerticalStrut(UiLayoutUtilities.getDefaultMargin()));
	}

	public GridBagControl(Container container)
	{
		this.container = container;
		// Replaces any layout the container had.
		container.setLayout(new GridBagLayout());
	}
}
