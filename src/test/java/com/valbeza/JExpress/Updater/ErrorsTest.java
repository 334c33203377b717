/*
 * Tests that drive the updater into failed updates and check each one through assertFailed. Each
 * test builds the standard installation from UpdateTest.plain and breaks one thing: the remote
 * manifest is removed, the port is closed, the local folder is missing, a manifest name climbs out
 * of the update folder, a file's content does not match its digest, or a copy is blocked. The last
 * test then removes the blocker and checks that a second run finishes the update from what the
 * first run left behind.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A failed update says it cannot update, the logs say why, and the program is left as it was.
 */
class ErrorsTest
{
	static Program program(String... settings) throws Exception
	{
		return UpdateTest.plain(settings);
	}

	static void assertFailed(Program program, String log, String reason) throws Exception
	{
		// stop shuts down the test server before the checks, so every failure case must reach the
		// Finished button.
		program.run("text:Unable to update.", "Finished").stop();
		// A failed update still exits with 0, so the failure shows only in the dialog text and the
		// logs.
		assertEquals(0, program.exitCode, program.output);
		// The installed a.txt keeps "a 1", and b.txt, which only the update adds, must not appear.
		assertEquals("a 1", program.read("data/a.txt"));
		assertFalse(program.exists("data/b.txt"));
		// read returns null for a log that was never written, which is why the null check comes
		// before contains.
		String text = program.read("JExpress/" + log);
		assertTrue(text != null && text.contains(reason), log + ": " + text);
	}

	@Test
	void missingRemoteManifest() throws Exception
	{
		Program program = program();
		Files.delete(program.site.resolve("updates/JExpress/JEX-INF/JEX-MANIFEST.MF"));
		assertFailed(program, "errors.log", "Bad HTTP return code: 404");
	}

	@Test
	void unreachableHost() throws Exception
	{
		int port;
		// Port 0 asks for any free port, and closing the socket before the run leaves nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		assertFailed(program("downloadUrl=http://127.0.0.1:" + port + "/"), "errors.log", "Unable to create socket");
	}

	@Test
	void missingLocalFolder() throws Exception
	{
		Program program = program("downloadUrl=local:///no/such/folder/");
		assertFailed(program, "jupdate.log", "Unable to get the list of updated files");
	}

	@Test
	void fileNameLeavingTheUpdateFolder() throws Exception
	{
		Program program = program();
		// Resolved against the update folder, "../../b.txt" points two levels above it, into the
		// program folder.
		Program.write(program.site, "updates/JExpress/JEX-INF/JEX-MANIFEST.MF", Program.manifest("../../b.txt", "b 1"));
		assertFailed(program, "jupdate.log", "File is outside of the update directory");
		assertFalse(program.exists("b.txt"));
	}

	@Test
	void fileWithAnotherDigest() throws Exception
	{
		Program program = program();
		// The site's a.txt changes but its manifest still lists the digest of "a 2", so the
		// downloaded "a 3" fails the check.
		Program.write(program.site, "updates/data/a.txt", "a 3");
		assertFailed(program, "jupdate.log", "The digest of data/a.txt does not match the update list");
		// The download that does not match is not kept in the staging folder.
		assertFalse(program.exists("JExpress/updates/data/a.txt"));
	}

	@Test
	void failedCopyIsRetriedByTheNextRun() throws Exception
	{
		Program program = program();
		// a folder that is not empty stands where the new file goes
		Files.createDirectories(program.dir.resolve("data/b.txt/c"));
		// The first run fails because the new b.txt cannot replace a folder that is not empty, and
		// what it staged must survive for the next run.
		program.run("text:Unable to update.", "Finished");
		assertEquals(0, program.exitCode, program.output);
		Files.delete(program.dir.resolve("data/b.txt/c"));
		Files.delete(program.dir.resolve("data/b.txt"));
		program.run("text:The update is complete.", "Finished").stop();
		UpdateTest.assertUpdated(program);
	}
}
