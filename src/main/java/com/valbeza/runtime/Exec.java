package com.valbeza.runtime;

import java.io.IOException;
import java.util.Vector;

/**
 * Command lines: split and started.
 */
public class Exec
{
	/**
	 * Splits the command line at spaces; a double-quoted part stays one item, quotes and all.
	 */
	public static String[] getCommandArray(String command)
	{
		Vector items = new Vector();
		StringBuffer item = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < command.length(); i++)
		{
			char c = command.charAt(i);
			if (c == '"')
			{
				// The quote flips the state but is still appended, so it stays in the item.
				quoted = !quoted;
			}
			// Example: a  "b c" d gives a, "b c" and d. Repeated spaces add no empty items. An
			// unclosed quote runs to the end.
			if (c == ' ' && !quoted)
			{
				if (item.length() > 0)
				{
					items.addElement(item.toString());
					item.setLength(0);
				}
			}
			else
			{
				item.append(c);
			}
		}
		if (item.length() > 0)
		{
			items.addElement(item.toString());
		}
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}

	/**
	 * Starts the command and returns at once.
	 */
	public static void startAppWithoutWaiting(String command) throws IOException
	{
		Vector items = new Vector();
		addArguments(items, command);
		// No shell reads the arguments, so quotes would reach the program; they are stripped.
		// inheritIO shares this console.
		new ProcessBuilder(items).inheritIO().start();
	}

	/**
	 * Adds the items of the command line, without their quotes.
	 */
	static void addArguments(Vector items, String command)
	{
		String[] array = getCommandArray(command);
		for (int i = 0; i < array.length; i++)
		{
			// Example: "C:\My Dir\x.exe" becomes C:\My Dir\x.exe, one argument.
			items.addElement(array[i].replace("\"", ""));
		}
	}
}
