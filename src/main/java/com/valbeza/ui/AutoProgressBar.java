package com.valbeza.ui;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Keeps a progress bar moving while the length of a step is unknown.
 */
public class AutoProgressBar
{
	JProgressBar bar;

	public void start()
	{
		// Queued on the event thread, so start and stop work from any thread and take effect in
		// call order.
		SwingUtilities.invokeLater(() -> bar.setIndeterminate(true));
	}

	public void stop()
	{
		SwingUtilities.invokeLater(() -> bar.setIndeterminate(false));
	}

	public AutoProgressBar(JProgressBar bar)
	{
		this.bar = bar;
	}
}
