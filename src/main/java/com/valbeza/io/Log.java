/*
 * Every write opens the log file in append mode and closes it again, so no handle stays open
 * between writes. The file's location is fixed when the Log is built.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends lines to the file <name>.log, in the temp directory once setUseTempDirectory(true)
 * is set.
 */
public class Log
{
	/**
	 * This is read only in the constructor, so it must be set before a Log is made for it to
	 * count.
	 */
	static boolean useTempDirectory = false;

	File file;
	boolean logging = true;

	public static void setUseTempDirectory(boolean use)
	{
		useTempDirectory = use;
	}

	public void setLogging(boolean logging)
	{
		this.logging = logging;
	}

	public synchronized void write(String s)
	{
		PrintWriter out = open();
		if (out != null)
		{
			out.println(s);
			out.close();
		}
	}

	/**
	 * Writes the throwable with its stack trace.
	 */
	public synchronized void write(Throwable t)
	{
		PrintWriter out = open();
		if (out != null)
		{
			if (t == null)
			{
				out.println("null");
			}
			else
			{
				t.printStackTrace(out);
			}
			out.close();
		}
	}

	private final PrintWriter open()
	{
		PrintWriter out = null;
		if (logging)
		{
			try
			{
				out = new PrintWriter(new FileWriter(file, true));
			}
			catch (IOException e)
			{
				// The line is dropped and the failure goes to standard error; open returns null,
				// as it also does when logging is off.
				System.err.println("Unable to write " + file);
			}
		}
		return out;
	}

	public Log(String name)
	{
		String filename = name + ".log";
		// Falls back to the working directory when TempFiles has no default directory.
		if (useTempDirectory && TempFiles.getDefaultDirectory() != null)
		{
			file = new File(TempFiles.getDefaultDirectory(), filename);
		}
		else
		{
			file = new File(filename);
		}
	}
}
