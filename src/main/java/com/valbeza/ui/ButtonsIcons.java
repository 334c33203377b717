package com.valbeza.ui;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Images from the class path.
 */
public class ButtonsIcons
{
	/**
	 * Returns the image of that name, or null.
	 */
	public ImageIcon getIcon(String name)
	{
		// The name is taken from the class path root; a missing image gives null, not an empty
		// icon.
		URL url = ButtonsIcons.class.getClassLoader().getResource(name);
		return url == null ? null : new ImageIcon(url);
	}
}
