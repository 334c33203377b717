package com.valbeza.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Layout helpers; the updates may come from any thread and run on the event thread.
 */
public class UiLayoutUtilities
{
	public static void update(final JLabel label, final String text)
	{
		// Safe to call from worker threads. The text shows after the events already queued.
		SwingUtilities.invokeLater(() -> label.setText(text));
	}

	public static void update(final JProgressBar bar, final int value)
	{
		SwingUtilities.invokeLater(() -> bar.setValue(value));
	}

	public static JLabel centerLabel(JLabel label)
	{
		label.setHorizontalAlignment(JLabel.CENTER);
		return label;
	}

	public static void centerOnScreen(Window window)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The window must be sized first. Example: a 1920-wide screen and a 600-wide window give x
		// = 660.
		window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
	}

	public static int getDefaultMargin()
	{
		// In pixels; GridBagControl uses it for blank cells and rows.
		return 10;
	}

	/**
	 * The system look and feel.
	 */
	public static void setLookAndFeel()
	{
		try
		{
			// On failure the current look and feel stays. Only components made afterwards take it.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A raised and a lowered bevel around the panel, width apart.
	 */
	public static JPanel addDoubleBevel(JPanel panel, int width)
	{
		// Outermost a raised bevel, then width empty pixels, then a lowered bevel inside.
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
			BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(width, width, width, width),
				BorderFactory.createLoweredBevelBorder())));
		return panel;
	}
}
