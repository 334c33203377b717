package com.valbeza.io;

import java.io.File;
import java.util.Vector;

/**
 * Remembers the temporary files so that delete() can remove them; the logs are not among them.
 */
public class TempFiles
{
	/**
	 * Null until setDefaultDirectory is called.
	 */
	static File defaultDirectory;
	static Vector files = new Vector();

	/**
	 * The directory is made when it is missing.
	 */
	public static void setDefaultDirectory(File dir)
	{
		dir.mkdirs();
		defaultDirectory = dir;
	}

	public static File getDefaultDirectory()
	{
		return defaultDirectory;
	}

	/**
	 * Returns a file of that name in the default directory and remembers it.
	 */
	public static File getFile(String name)
	{
		// With no default directory the name is taken relative to the working directory.
		File f = new File(defaultDirectory, name);
		add(f.getPath());
		return f;
	}

	public static synchronized void add(String pathname)
	{
		files.addElement(pathname);
	}

	/**
	 * Files that fail to delete are forgotten all the same.
	 */
	public static synchronized void delete()
	{
		for (int i = 0; i < files.size(); i++)
		{
			new File((String)files.elementAt(i)).delete();
		}
		files.removeAllElements();
	}
}
