package com.valbeza.ui;

import com.valbeza.lang.LangUtilities;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * The strings of the default locale's language, from the class path resource
 * <language><suffix>, else from English.
 */
public class LocaleTranslator
{
	Properties strings = new Properties();
	String language;

	/**
	 * Returns the key itself when it has no string.
	 */
	public String getString(String key)
	{
		return strings.getProperty(key, key);
	}

	public String getLanguage()
	{
		return language;
	}

	public static void setFont(JComponent component, Font font)
	{
		component.setFont(font);
	}

	public LocaleTranslator(String suffix)
	{
		// A code such as "de"; with a suffix ".txt" the resource read is "de.txt".
		language = Locale.getDefault().getLanguage();
		InputStream in = LangUtilities.getResourceAsStream(language + suffix);
		if (in == null)
		{
			// The language reports "en" after this, even when the English resource is missing too.
			language = "en";
			in = LangUtilities.getResourceAsStream(language + suffix);
		}
		// With neither resource, every getString returns its key.
		if (in != null)
		{
			try
			{
				strings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
