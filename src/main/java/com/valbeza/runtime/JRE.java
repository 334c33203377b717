package com.valbeza.runtime;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Starts a class in a new JVM of the running JRE.
 */
public class JRE
{
	/**
	 * Starts java with the jvm parameters, the class path when set, then the class and its
	 * arguments, in dir, without waiting: the new JVM outlives this one.
	 */
	public static void execJRE(String classAndArgs, String classpath, String jvmParameters, File dir,
		boolean useJavaConsole, boolean useSwing) throws IOException
	{
		String java = "java";
		if (OS.isWindows() && !useJavaConsole)
		{
			// On Windows, javaw starts without a console window.
			java = "javaw";
		}
		// java.home is the JRE running now, so the new JVM is the same version.
		File bin = new File(System.getProperty("java.home"), "bin");

		Vector command = new Vector();
		command.addElement(new File(bin, java).getPath());
		if (jvmParameters != null)
		{
			// JVM parameters must come before -cp and the class, because java passes anything
			// after the class name to the program.
			Exec.addArguments(command, jvmParameters);
		}
		if (classpath != null && classpath.length() > 0)
		{
			command.addElement("-cp");
			// Passed as one argument, so spaces in the path need no quotes.
			command.addElement(classpath.replace("\"", ""));
		}
		Exec.addArguments(command, classAndArgs);
		new ProcessBuilder(command).directory(dir).inheritIO().start();
	}
}
