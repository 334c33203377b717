/*
 * Tests of the evaluation period, which Expiration measures from a stamp file in the bin folder of
 * java.home. The full runs give the updater a runtime of its own, built with jlink, so the stamp
 * lands in the program's jre folder and not in the JDK running the tests. expirationKeepsItsStamp
 * instead drives Expiration directly with java.home pointed at a temp folder, and restoreJavaHome
 * puts the real value back after each test.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.util.Expiration;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The evaluation period: its stamp is kept in the bin folder of java.home, here a scratch one.
 */
class EvaluationTest
{
	/**
	 * This is read once when the class loads, so it still names the real JDK after a test changes
	 * the property, for both jlink and the restore.
	 */
	static final String JavaHome = System.getProperty("java.home");

	@AfterEach
	void restoreJavaHome()
	{
		System.setProperty("java.home", JavaHome);
	}

	static Path stamp(Path javaHome, long daysAgo) throws Exception
	{
		Path stamp = Files.createDirectories(javaHome.resolve("bin")).resolve(".msxrvm");
		// A negative daysAgo only creates the bin folder and returns the path, leaving no stamp so
		// Expiration writes its own.
		if (daysAgo >= 0)
		{
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(stamp.toFile())))
			{
				// The stamp is a single long of 8 bytes: the current time in milliseconds moved
				// back by daysAgo whole days.
				out.writeLong(System.currentTimeMillis() - daysAgo * Expiration.OneDay);
			}
		}
		return stamp;
	}

	/**
	 * The updater runs on a Java runtime of its own, linked into the program folder.
	 */
	static Program evaluationCopy() throws Exception
	{
		// The before-update class named here is the one these runs expect to show the evaluation
		// notice.
		Program program = UpdateTest.plain().jexControl("customBeforeUpdate=com.valbeza.JExpress.Installer.JExpressCustomClass");
		Path jre = program.dir.resolve("jre");
		Process jlink = new ProcessBuilder(Path.of(JavaHome, "bin", "jlink").toString(), "--add-modules", "java.desktop",
			"--output", jre.toString(), "--no-header-files", "--no-man-pages").inheritIO().start();
		// If jlink fails, the updater has no java to run, so the test stops here.
		assertEquals(0, jlink.waitFor());
		program.java = jre.resolve("bin/java").toString();
		return program;
	}

	@Test
	void evaluationCopyWarnsFirst() throws Exception
	{
		Program program = evaluationCopy();
		program.run("text:in-house evaluation only", "Yes", "text:The update is complete.", "Finished").stop();
		assertEquals("a 2", program.read("data/a.txt"));
		assertTrue(program.exists("jre/bin/.msxrvm"));
	}

	@Test
	void expiredEvaluationCopyEnds() throws Exception
	{
		Program program = evaluationCopy();
		// A stamp 31 days old is expected to end the run at the notice, with no request to the
		// site and no files changed.
		stamp(program.dir.resolve("jre"), 31);
		program.run("text:may only be used for in-house evaluation", "OK").stop();
		assertEquals(0, program.exitCode, program.output);
		assertEquals("a 1", program.read("data/a.txt"));
		assertTrue(program.requests.isEmpty(), program.requests.toString());
	}

	@Test
	void expirationKeepsItsStamp() throws Exception
	{
		Path javaHome = Files.createTempDirectory("jre");
		Path stamp = stamp(javaHome, -1);
		System.setProperty("java.home", javaHome.toString());
		Expiration expiration = new Expiration();
		// With no stamp present, the first isExpired writes one, which is why the file then holds
		// 8 bytes and 9 days are left of the 10.
		expiration.setExpirationPeriod(10 * Expiration.OneDay);

		assertFalse(expiration.isExpired());
		assertTrue(Files.size(stamp) == 8);
		assertEquals(9, expiration.daysLeft());

		// Rewriting the stamp 11 days back changes the same object's answers, so Expiration reads
		// the file again instead of keeping the first time.
		stamp(javaHome, 11);
		assertTrue(expiration.isExpired());
		assertEquals(0, expiration.daysLeft());
	}
}
