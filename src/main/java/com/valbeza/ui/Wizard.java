/*
 * Holds WizardPanel cards in a CardLayout and moves between them by index, skipping panels marked
 * as disabled. current is the shown index, or -1 before startWizard. createPanel must run to build
 * the buttons and lay out the cards. addPanel registers each card under its index as a string, and
 * startWizard shows the first enabled panel. Finishing and cancelling both dispose the window that
 * holds owner.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Steps through its panels with Back, Next and Cancel. Panels may ask for a change from any
 * thread; the change runs on the event thread.
 */
public class Wizard extends JPanel
{
	JPanel owner;
	/**
	 * A panel's position in this list is also its card name in cards.
	 */
	Vector panels = new Vector();
	HashSet disabledPanels = new HashSet();
	int current = -1;

	CardLayout cardLayout = new CardLayout();
	JPanel cards = new JPanel(cardLayout);
	JButton previousButton = new JButton("Back");
	JButton nextButton = new JButton("Next");
	JButton cancelButton = new JButton("Cancel");
	/**
	 * showPanel sets one of these two labels on the Next button; the last enabled panel gets
	 * finishedLabel.
	 */
	String nextLabel = "Next";
	String finishedLabel = "Finished";

	/**
	 * Where the buttons go, as a BorderLayout side.
	 */
	public String getButtonsPosition()
	{
		return BorderLayout.SOUTH;
	}

	public void createPanel()
	{
		String position = getButtonsPosition();
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// East or west stacks the buttons in one column; any other side keeps them in a
		// right-aligned row.
		if (position.equals(BorderLayout.EAST) || position.equals(BorderLayout.WEST))
		{
			buttons.setLayout(new GridLayout(0, 1));
		}
		buttons.add(previousButton);
		buttons.add(nextButton);
		buttons.add(cancelButton);

		// Back skips isOk. On the first enabled panel step returns -1, and showPanel(-1) then does
		// nothing.
		previousButton.addActionListener(e -> showPanel(step(current, -1)));
		nextButton.addActionListener(e ->
		{
			// Next leaves only when the panel accepts, and showNextPanel finishes the wizard if no
			// enabled panel follows.
			if (panel(current).isOk())
			{
				showNextPanel();
			}
		});
		cancelButton.addActionListener(e -> cancel());

		setLayout(new BorderLayout());
		add(cards, BorderLayout.CENTER);
		add(buttons, position);
	}

	public void setDefaultPreviousButtonLabel(String label)
	{
		previousButton.setText(label);
	}

	public void setDefaultNextButtonLabel(String label)
	{
		nextLabel = label;
		sizeNextButton();
	}

	public void setDefaultCancelButtonLabel(String label)
	{
		cancelButton.setText(label);
	}

	public void setDefaultFinishedButtonLabel(String label)
	{
		finishedLabel = label;
		sizeNextButton();
	}

	/**
	 * The Next button takes the width of its longer label, so the window fits both.
	 */
	void sizeNextButton()
	{
		// Clearing the fixed size first lets each label be measured by its own text, not by the
		// size set last time.
		nextButton.setPreferredSize(null);
		nextButton.setText(finishedLabel);
		Dimension size = nextButton.getPreferredSize();
		nextButton.setText(nextLabel);
		size.width = Math.max(size.width, nextButton.getPreferredSize().width);
		nextButton.setPreferredSize(size);
	}

	public void addPanel(WizardPanel panel)
	{
		panel.wizard = this;
		// The count before adding is the card name, so the first panel is card 0.
		cards.add(panel, String.valueOf(panels.size()));
		panels.addElement(panel);
	}

	public void startWizard()
	{
		showPanel(step(-1, 1));
	}

	/**
	 * Shows the next enabled panel, or finishes when none is left.
	 */
	public void showNextPanel()
	{
		// Deferred to the event thread so that panels can call it from worker threads; the next
		// index is taken from current only when this runs.
		SwingUtilities.invokeLater(() ->
		{
			int next = step(current, 1);
			if (next < 0)
			{
				finish();
			}
			else
			{
				showPanel(next);
			}
		});
	}

	public void showPanel(String name)
	{
		for (int i = 0; i < panels.size(); i++)
		{
			if (name.equals(panel(i).getName()))
			{
				final int index = i;
				// Only the first panel with that name is shown, and an unknown name does nothing.
				SwingUtilities.invokeLater(() -> showPanel(index));
				return;
			}
		}
	}

	/**
	 * A disabled panel is skipped by Next and Back.
	 */
	public void setEnabledNamedPanel(String name, boolean enabled)
	{
		for (int i = 0; i < panels.size(); i++)
		{
			// Every panel with that name changes, unlike showPanel, which takes only the first.
			if (name.equals(panel(i).getName()))
			{
				if (enabled)
				{
					disabledPanels.remove(panel(i));
				}
				else
				{
					disabledPanels.add(panel(i));
				}
			}
		}
	}

	public JButton getNextButton()
	{
		return nextButton;
	}

	/**
	 * Closes the window the owner is in.
	 */
	public void cancel()
	{
		closeWindow();
	}

	public void finish()
	{
		closeWindow();
	}

	void closeWindow()
	{
		// If owner is not inside a window, nothing is closed.
		Window window = SwingUtilities.getWindowAncestor(owner);
		if (window != null)
		{
			window.dispose();
		}
	}

	void showPanel(int index)
	{
		// For -1, meaning no panel, the current panel stays shown.
		if (index < 0)
		{
			return;
		}
		if (current >= 0)
		{
			// The panel being left hears setActive(false) before current moves on.
			panel(current).setActive(false);
		}
		current = index;
		WizardPanel panel = panel(index);
		cardLayout.show(cards, String.valueOf(index));

		String label = panel.getNextButtonLabel();
		if (label == null)
		{
			// With panels 0, 1 and 2, and panel 2 disabled, step(1, 1) is -1, so panel 1 shows the
			// finished label.
			label = step(index, 1) < 0 ? finishedLabel : nextLabel;
		}
		nextButton.setText(label);
		nextButton.setEnabled(panel.isNextButtonEnabled());
		// Back stays off on the first enabled panel even when that panel allows it.
		previousButton.setEnabled(panel.isPreviousButtonEnabled() && step(index, -1) >= 0);
		cancelButton.setEnabled(panel.isCancelButtonEnabled());

		// This comes after the buttons are set, so changes the panel makes in setActive, such as
		// through getNextButton, are kept.
		panel.setActive(true);
	}

	/**
	 * The index of the nearest enabled panel in that direction, or -1.
	 */
	int step(int from, int direction)
	{
		// Walks from the neighbour of from in the given direction, 1 or -1, until it leaves the
		// list; step(-1, 1) finds the first enabled panel.
		for (int i = from + direction; i >= 0 && i < panels.size(); i += direction)
		{
			if (!disabledPanels.contains(panel(i)))
			{
				return i;
			}
		}
		return -1;
	}

	WizardPanel panel(int index)
	{
		return (WizardPanel)panels.elementAt(index);
	}

	public Wizard(JPanel owner)
	{
		this.owner = owner;
	}
}
