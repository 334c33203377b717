/*
 * Tests of what the update does around the files. They check that the updater starts the program
 * afterwards, replaces its own jar, and rewrites a menu script and userClasspath when new jars
 * arrive. Started stands in for the program and writes started.txt in its working folder; waitFor
 * polls for that file because Started runs in a process of its own.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * What the update does to the program: starts it, updates the updater, extends its menus.
 */
class ProgramTest
{
	/**
	 * This is the folder or jar holding the compiled test classes, given as userClasspath so the
	 * started JVM can find Started.
	 */
	static final String TestClasses = new File(Started.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

	static String waitFor(Program program, String path) throws Exception
	{
		// It polls up to 100 times at 100 ms, about 10 seconds, then waits 200 ms more so the
		// write can finish; it returns null if the file never appears.
		for (int i = 0; i < 100 && !program.exists(path); i++)
		{
			Thread.sleep(100);
		}
		Thread.sleep(200);
		return program.read(path);
	}

	@Test
	void autoUpdateStartsTheProgram() throws Exception
	{
		Program program = UpdateTest.plain("userClasspath=" + TestClasses, "jvmParameters=-Dmarker=yes");
		// After "--" come the program folder, the main class and its arguments; "two words" stays
		// a single argument.
		program.run("--", program.dir.toString(), Started.class.getName(), "one", "two words").stop();
		assertEquals(0, program.exitCode, program.output);
		assertEquals("a 2", program.read("data/a.txt"));
		// The first line is the arguments joined by "|", then the working folder, then the marker
		// value that jvmParameters set.
		assertEquals("one|two words\n" + program.dir + "\nyes", waitFor(program, "started.txt"));
	}

	@Test
	void updaterUpdatesItself() throws Exception
	{
		Program program = new Program(Program.files("JExpress/JExpressUpdater.jar", "old"),
			Program.files("JExpress/JExpressUpdater.jar", "new"), "userClasspath=" + TestClasses).jexControl();
		// After replacing itself, the updater asks for a restart and does not start the program,
		// which is why started.txt stays absent.
		program.run("text:Then restart the program.", "Finished", "--", Started.class.getName()).stop();
		assertEquals(0, program.exitCode, program.output);
		assertEquals("new", program.read("JExpress/JExpressUpdater.jar"));
		// The old jar is kept as OldJExpressUpdater.jar, and the staged NewJExpressUpdater.jar is
		// gone.
		assertEquals("old", program.read("JExpress/OldJExpressUpdater.jar"));
		assertFalse(program.exists("JExpress/NewJExpressUpdater.jar"));
		assertEquals(null, waitFor(program, "started.txt"));
	}

	@Test
	void menusFollowNewJarFiles() throws Exception
	{
		Program program = new Program(Program.files("lib/a.jar", "A", "run.sh", "java -cp lib/a.jar Main \"$@\"\n"),
			Program.files("lib/a.jar", "A", "lib/b.jar", "B"), "javaMenus=run.sh", "userClasspath=lib/a.jar").jexControl();
		program.run("text:The update is complete.", "Finished").stop();
		// The new jar is joined with ':' in run.sh, and update.control stores the colon escaped,
		// as a properties file writes it.
		assertEquals("java -cp lib/a.jar:lib/b.jar Main \"$@\"\n", program.read("run.sh"));
		assertTrue(program.read("JExpress/update.control").contains("userClasspath=lib/a.jar\\:lib/b.jar"));
	}
}
