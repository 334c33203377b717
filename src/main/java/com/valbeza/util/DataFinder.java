package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds data files in the working directory, so that a file beside the program wins over
 * the one packed in the jar.
 */
public class DataFinder
{
	/**
	 * Returns the file of that name in the working directory, or null.
	 */
	public static InputStream getStream(String name)
	{
		InputStream in = null;
		// user.dir is the working directory, or "." when unset. A file that cannot be opened gives
		// null, as a missing one does. The caller closes the stream.
		File f = new File(System.getProperty("user.dir", "."), name);
		if (f.isFile())
		{
			try
			{
				in = new FileInputStream(f);
			}
			catch (IOException e)
			{
			}
		}
		return in;
	}
}
