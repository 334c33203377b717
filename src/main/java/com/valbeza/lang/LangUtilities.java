package com.valbeza.lang;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Class path lookups.
 */
public class LangUtilities
{
	/**
	 * Shared by all callers. A later successful lookup leaves it unchanged.
	 */
	static Throwable lastException;

	/**
	 * Returns the resource of that name from the class path, or null.
	 */
	public static InputStream getResourceAsStream(String name)
	{
		// The class loader takes the name from the class path root, with no leading slash.
		InputStream in = LangUtilities.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
		{
			lastException = new FileNotFoundException(name + " is not on the class path");
		}
		return in;
	}

	/**
	 * The reason the last lookup failed.
	 */
	public static Throwable getLastException()
	{
		return lastException;
	}
}
