package com.valbeza.ui;

import javax.swing.JOptionPane;

/**
 * Modal dialogs.
 */
public class UiPopups
{
	/**
	 * True when the answer is Yes.
	 */
	public static boolean ask(String question)
	{
		// Closing the dialog counts as No.
		return JOptionPane.showConfirmDialog(null, question, "Question", JOptionPane.YES_NO_OPTION)
			== JOptionPane.YES_OPTION;
	}

	/**
	 * True when the answer is the first choice.
	 */
	public static boolean ask(Object[] message, String title, String yes, String no)
	{
		Object[] choices = { yes, no };
		// No is the initial choice, so Enter alone answers No. Closing returns -1, also false.
		return JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE, null, choices, no) == 0;
	}

	public static void note(String message)
	{
		// Blocks until closed; the null parent centres it on the screen.
		JOptionPane.showMessageDialog(null, message);
	}

	public static void awtNoteError(String message)
	{
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
