/*
 * Wraps a java.util.jar.Manifest whose named sections each describe one file. It either starts
 * empty with Manifest-Version 1.0 or is read from a stream or file. Sections then go in through
 * addSection, come out as Properties through getItems, and are saved with write. The main
 * attributes never pass through getItems or addSection; only the per-file sections do.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The file manifest, in jar manifest form: one section per file, with its Name and SHA-Digest.
 */
public class JarManifest
{
	Manifest manifest;

	public static String getManifestDirname()
	{
		return "JEX-INF";
	}

	public static String getManifestPathname()
	{
		return "JEX-INF/JEX-MANIFEST.MF";
	}

	/**
	 * Returns one Properties per named section, holding Name and the section's attributes,
	 * in name order.
	 */
	public Vector getItems()
	{
		Vector items = new Vector();
		// Copying the entries into a TreeMap sorts the sections by name, so the order does not
		// follow the manifest's own map order.
		Iterator sections = new TreeMap(manifest.getEntries()).entrySet().iterator();
		while (sections.hasNext())
		{
			Map.Entry section = (Map.Entry)sections.next();
			Properties item = new Properties();
			item.setProperty("Name", (String)section.getKey());
			Iterator attributes = ((Attributes)section.getValue()).entrySet().iterator();
			while (attributes.hasNext())
			{
				Map.Entry attribute = (Map.Entry)attributes.next();
				// Attribute keys are Attributes.Name objects, so toString gives the header text
				// used as the property key.
				item.setProperty(attribute.getKey().toString(), (String)attribute.getValue());
			}
			items.addElement(item);
		}
		return items;
	}

	/**
	 * Adds or replaces the section named by the Name property.
	 */
	public void addSection(Properties section)
	{
		Attributes attributes = new Attributes();
		Iterator keys = section.stringPropertyNames().iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			// Name becomes the key of the section, not one of its attributes.
			if (!key.equals("Name"))
			{
				attributes.putValue(key, section.getProperty(key));
			}
		}
		// An existing section of the same name is replaced whole; its old attributes are not
		// merged in.
		manifest.getEntries().put(section.getProperty("Name"), attributes);
	}

	public void write(OutputStream out) throws IOException
	{
		manifest.write(out);
	}

	public JarManifest()
	{
		manifest = new Manifest();
		// A new manifest carries Manifest-Version 1.0 in its main attributes, as the jar manifest
		// form expects.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
	}

	public JarManifest(InputStream in) throws IOException
	{
		manifest = new Manifest(in);
	}

	public JarManifest(File f) throws IOException
	{
		InputStream in = new FileInputStream(f);
		try
		{
			manifest = new Manifest(in);
		}
		finally
		{
			// The file is closed even when the manifest fails to parse.
			in.close();
		}
	}
}
