package com.valbeza.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copies and directory removal.
 */
public class FileSystem
{
	/**
	 * Copies the file, making the parent folders of the target and replacing it.
	 */
	public static void copyFile(File from, File to) throws IOException
	{
		// getAbsoluteFile gives a bare name such as "a.txt" a parent folder, so the target's
		// folders are made even for a relative name.
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the directory and all in it.
	 */
	public static void removeDirectory(File dir)
	{
		// listFiles returns null when dir is not a readable directory; then only dir itself is
		// deleted.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					removeDirectory(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}
		}
		// Deleted last, because File.delete fails on a directory that still has entries.
		dir.delete();
	}
}
