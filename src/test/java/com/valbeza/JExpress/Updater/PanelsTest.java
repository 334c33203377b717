/*
 * Tests of wizard panels named in jex.control. They cover the shipped ErrorPrecheck, SkipUpdate
 * and UpdatePrompt panels, the jar's full sequence, and custom panels such as Probe. Each test
 * writes one panel key, steps the Driver through the dialogs that panel should show, and checks
 * one of two outcomes: either data/a.txt changed, or no update file was fetched. Several tests
 * also check the serverErr value that the panels leave in update.control.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/**
 * The wizard's own and custom panels, as jex.control joins them.
 */
class PanelsTest
{
	static final String Probe = "com.valbeza.JExpress.Updater.Probe";

	static void assertNotUpdated(Program program)
	{
		assertEquals(0, program.exitCode, program.output);
		// "Not updated" is judged from the site's request log: nothing under /updates/data was
		// asked for.
		assertTrue(program.requests.stream().noneMatch(r -> r.startsWith("/updates/data")), program.requests.toString());
	}

	static void assertUpdated(Program program) throws Exception
	{
		assertEquals(0, program.exitCode, program.output);
		assertEquals("a 2", program.read("data/a.txt"));
	}

	@Test
	void cancelAsksFirst() throws Exception
	{
		Program program = UpdateTest.plain().jexControl("customBeforeUpdate=ErrorPrecheck");
		// Closing the window and each Cancel ask first; the two No answers keep the wizard going
		// and only the last Yes ends it.
		program.run("text:PreChecking", "close", "No", "showing", "Cancel", "No", "showing", "Cancel", "Yes").stop();
		assertNotUpdated(program);
		// The run ended before even the manifest was requested.
		assertTrue(program.requests.isEmpty(), program.requests.toString());
	}

	@Test
	void customPanelsJoinAtTheirPlace() throws Exception
	{
		// One key can list several classes: the name that cannot be loaded is logged and skipped,
		// and Probe still runs in its place.
		Program program = UpdateTest.plain().jexControl("customAfterGetFileList=NoSuchPanel " + Probe);
		program.run("text:The update is complete.", "Finished").stop();
		assertUpdated(program);
		// At the after-file-list point, totalNewFiles and the list of files to update are both
		// still null.
		assertTrue(program.read("probe.txt").startsWith("null\nnull\n"));
		assertTrue(program.read("JExpress/errors.log").contains("Could not load custom class \"NoSuchPanel\""));
	}

	@Test
	void customPanelCallsTheUpdater() throws Exception
	{
		Program program = UpdateTest.plain().jexControl("customAfterFilesCompared=" + Probe);
		program.run("text:The update is complete.", "Finished").stop();
		String[] note = program.read("probe.txt").split("\n");
		// After the comparison, two files are new: a.txt changed and b.txt added, while the
		// unchanged same.txt is left out.
		assertEquals("2", note[0]);
		assertTrue(note[1].contains("Name=data/a.txt") && note[1].contains("Name=data/b.txt") && !note[1].contains("same"), note[1]);
		// The five lines cover the Probe outputs in order: the logo panel exists, the temp
		// directory is the program folder, en.resources is found and extracted, and the language
		// with its localized "Yes".
		assertEquals("true|" + program.dir + "|true|true|en Yes", String.join("|", Arrays.copyOfRange(note, 2, 7)));
		assertTrue(program.read("JExpress/jupdate.log").contains("probe log"));
		assertTrue(program.read("JExpress/errors.log").contains("probe error"));
	}

	/**
	 * The jex.control in the jar: ErrorPrecheck, SkipUpdate and BackupProperties first,
	 * UpdatePrompt after the comparison, RestoreProperties, SuccessPrompt and myFinal last.
	 */
	@Test
	void shippedPanelsRunAFullUpdate() throws Exception
	{
		// The update brings port=2, but the backup and restore panels must leave the installed
		// port=1 in place, with a .bak copy of it.
		Program program = new Program(Program.files("data/a.txt", "a 1", "platforms/demo/platform.properties", "port=1"),
			Program.files("data/a.txt", "a 2", "platforms/demo/platform.properties", "port=2"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Started.class.getName());
		// The controller jar that the last panel starts is built from Started, so a started.txt
		// shows that the controller ran.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(program.dir.resolve("HdConnectLeController.jar").toFile()), manifest))
		{
			String entry = Started.class.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(entry));
			jar.write(Started.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
		}
		program.run("text:PreChecking", "prop:programArg0=boo", "Next >", "Yes", "text:Download was successful.", "OK").stop();
		assertUpdated(program);
		assertTrue(program.read("JExpress/update.control").contains("serverErr=0"));
		assertEquals("port=1", program.read("platforms/demo/platform.properties.bak"));
		assertEquals("port=1", program.read("platforms/demo/platform.properties"));
		// The controller is a process of its own and may write after the updater has ended, hence
		// the wait.
		assertTrue(ProgramTest.waitFor(program, "started.txt") != null, "the controller was not started");
	}

	@Test
	void skipUpdateWhenAutoCheckIsOff() throws Exception
	{
		Program program = UpdateTest.plain("doAutoCheck=false").jexControl("customBeforeUpdate=SkipUpdate");
		// With doAutoCheck=false, SkipUpdate ends the wizard at once, so Finished is the only
		// step.
		program.run("Finished").stop();
		assertNotUpdated(program);
	}

	@Test
	void skipUpdateNotesCurrentVersion() throws Exception
	{
		Program program = UpdateTest.plain("getVersion=current").jexControl("customBeforeUpdate=SkipUpdate");
		program.run("text:The update is complete.", "Finished").stop();
		assertUpdated(program);
		// getVersion=current lets the update go on, and SkipUpdate leaves serverErr=3.
		assertTrue(program.read("JExpress/update.control").contains("serverErr=3"));
	}

	@Test
	void updatePromptYesDownloads() throws Exception
	{
		Program program = UpdateTest.plain().jexControl("customAfterFilesCompared=UpdatePrompt");
		program.run("Yes", "text:The update is complete.", "Finished").stop();
		assertUpdated(program);
		// Yes on UpdatePrompt records serverErr=2, while No in the next test records 0 and fetches
		// nothing.
		assertTrue(program.read("JExpress/update.control").contains("serverErr=2"));
	}

	@Test
	void updatePromptNoSkipsTheDownload() throws Exception
	{
		Program program = UpdateTest.plain().jexControl("customAfterFilesCompared=UpdatePrompt");
		program.run("No", "Finished").stop();
		assertNotUpdated(program);
		assertTrue(program.read("JExpress/update.control").contains("serverErr=0"));
	}
}
