package com.valbeza.JExpress.Updater;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Runs JUpdate in this JVM, whose working directory is the program folder, and acts as its
 * user: each step before "--" is waited for in turn, the arguments after it go to JUpdate.
 * A step is the text of a button to press, "text:..." a label to wait for, "close" to close
 * the window, "showing" that the window is still open, "prop:name=value" an update property
 * to wait for, or "laf" and "buttons" to print the look and feel and where the buttons are.
 */
public class Driver
{
	public static void main(String[] args) throws Exception
	{
		// "--" must be present: without it split is -1 and copyOfRange throws.
		int split = Arrays.asList(args).indexOf("--");
		String[] steps = Arrays.copyOfRange(args, 0, split);
		Thread user = new Thread(() -> act(steps));
		// A daemon, so it does not keep the JVM alive after JUpdate ends.
		user.setDaemon(true);
		user.start();
		JUpdate.main(Arrays.copyOfRange(args, split + 1, args.length));
	}

	static void act(String[] steps)
	{
		try
		{
			for (String step : steps)
			{
				// Each step gets 30 seconds. Exit code 3 means a timeout or error, 4 that the
				// window is not showing.
				long end = System.currentTimeMillis() + 30000;
				while (!onEventThread(step))
				{
					if (System.currentTimeMillis() > end)
					{
						System.out.println("TIMEOUT " + step);
						System.exit(3);
					}
					Thread.sleep(100);
				}
				// The 300 ms pause lets a click take effect before the next step is looked for.
				Thread.sleep(step.equals("showing") ? 0 : 300);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(3);
		}
	}

	static boolean onEventThread(String step) throws Exception
	{
		boolean[] done = new boolean[1];
		// Swing state is read only on the event thread; this thread waits for the answer.
		SwingUtilities.invokeAndWait(() -> done[0] = done(step));
		return done[0];
	}

	static boolean done(String step)
	{
		Frame frame = frame();
		if (step.equals("close"))
		{
			if (frame != null)
			{
				// Queued rather than dispatched here, so done returns first to invokeAndWait;
				// doClick below is queued the same way.
				SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			}
			// Done once the window is found, not once it has closed.
			return frame != null;
		}
		if (step.equals("showing"))
		{
			if (frame == null || !frame.isShowing())
			{
				System.out.println("NOT SHOWING");
				System.exit(4);
			}
			return true;
		}
		if (step.startsWith("prop:"))
		{
			// The limit 2 lets the value hold "=": prop:a=b=c waits for a to be b=c.
			String[] property = step.substring(5).split("=", 2);
			return JExpressUpdater.getUpdater() != null
				&& property[1].equals(JExpressUpdater.getUpdateProperty(property[0]));
		}
		if (step.equals("laf") && frame != null && frame.isShowing())
		{
			System.out.println("laf=" + UIManager.getLookAndFeel().getClass().getName());
			return true;
		}
		for (Window window : Window.getWindows())
		{
			// Only dialogs and the JUpdate frame are searched.
			if (window.isShowing() && (window instanceof Dialog || frame == window))
			{
				Component found = find(window, step);
				if (found != null)
				{
					if (step.equals("buttons"))
					{
						Container buttons = found.getParent();
						// Prints the side of the BorderLayout the buttons panel is in, such as
						// South.
						BorderLayout layout = (BorderLayout)buttons.getParent().getLayout();
						System.out.println("buttons=" + layout.getConstraints(buttons));
					}
					else if (found instanceof AbstractButton)
					{
						SwingUtilities.invokeLater(((AbstractButton)found)::doClick);
					}
					return true;
				}
			}
		}
		return false;
	}

	static Frame frame()
	{
		for (Frame frame : Frame.getFrames())
		{
			if (frame instanceof JUpdate)
			{
				return frame;
			}
		}
		return null;
	}

	static Component find(Container container, String step)
	{
		for (Component c : container.getComponents())
		{
			if (c.isShowing())
			{
				// String.valueOf turns null text into "null" instead of throwing.
				if (c instanceof JLabel && step.startsWith("text:")
					&& String.valueOf(((JLabel)c).getText()).contains(step.substring(5)))
				{
					return c;
				}
				// Disabled buttons are skipped, so a step waits until its button is enabled.
				// "buttons" finds Cancel to locate the buttons panel.
				if (c instanceof AbstractButton && c.isEnabled()
					&& (step.equals(((AbstractButton)c).getText())
						|| step.equals("buttons") && "Cancel".equals(((AbstractButton)c).getText())))
				{
					return c;
				}
				if (c instanceof Container)
				{
					Component found = find((Container)c, step);
					if (found != null)
					{
						return found;
					}
				}
			}
		}
		return null;
	}
}
