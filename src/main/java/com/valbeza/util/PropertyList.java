/*
 * Stores ints and booleans as strings in Properties and reads them back leniently.
 */
package com.valbeza.util;

import java.util.Properties;

/**
 * Properties with int and boolean values.
 */
public class PropertyList extends Properties
{
	public void setProperty(String key, int value)
	{
		setProperty(key, String.valueOf(value));
	}

	/**
	 * A missing or unreadable value counts as 0.
	 */
	public int getIntProperty(String key)
	{
		int value = 0;
		try
		{
			// Spaces are trimmed, so " 42 " reads as 42, while "4.2" or "abc" fails to parse and
			// gives 0.
			value = Integer.parseInt(getProperty(key, "0").trim());
		}
		catch (NumberFormatException e)
		{
		}
		return value;
	}

	public boolean getBooleanProperty(String key)
	{
		return getBooleanProperty(key, false);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
		{
			return defaultValue;
		}
		// Any value that is present but not "true" in some case, even an empty one, reads as false
		// rather than as defaultValue.
		return value.trim().equalsIgnoreCase("true");
	}

	public void setBooleanProperty(String key, boolean value)
	{
		setProperty(key, String.valueOf(value));
	}
}
