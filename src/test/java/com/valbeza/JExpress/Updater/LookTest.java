/*
 * Turns on the custom look and feel from a minimal theme pack zip and puts the install buttons at
 * the top and the image at the bottom. It then checks the values that the Driver's "laf" and
 * "buttons" steps print.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * jex.control sets the look and feel and where the buttons go.
 */
class LookTest
{
	@Test
	void themePackAndButtonsPosition() throws Exception
	{
		Program program = UpdateTest.plain().jexControl("customLookAndFeel=true", "themePackFilename=theme.zip",
			"installButtonsPosition=North", "installImagePosition=South");
		// the plainest theme pack: a KDE theme without images
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(program.dir.resolve("theme.zip").toFile())))
		{
			// The themepack XML refers to the themerc by its url, so both entries have to be in
			// the same zip.
			zip.putNextEntry(new ZipEntry("skinlf-themepack.xml"));
			zip.write("<skinlf-themepack><skin url=\"plain.themerc\"/></skinlf-themepack>".getBytes());
			zip.putNextEntry(new ZipEntry("plain.themerc"));
			zip.write("[Misc]\nName=plain\n".getBytes());
		}
		program.run("laf", "buttons", "text:The update is complete.", "Finished").stop();
		assertEquals(0, program.exitCode, program.output);
		// The two answers must sit on consecutive lines in the order the steps asked for them, and
		// the look and feel must be the skin class that loads the pack.
		assertTrue(program.output.contains("laf=com.l2fprod.gui.plaf.skin.SkinLookAndFeel\nbuttons=North"), program.output);
	}
}
