/*
 * Checks os.name by its prefix, an unset value counting as empty; only the Mac test ignores case.
 */
package com.valbeza.runtime;

/**
 * Which operating system this is.
 */
public class OS
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isMac()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
