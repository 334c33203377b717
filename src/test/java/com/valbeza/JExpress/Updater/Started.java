package com.valbeza.JExpress.Updater;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The program the updater starts: notes its arguments, its folder and the marker property in
 * started.txt.
 */
public class Started
{
	public static void main(String[] args) throws Exception
	{
		// The updater starts it in the program folder, so user.dir shows that and started.txt
		// lands there.
		String note = String.join("|", args) + "\n" + System.getProperty("user.dir") + "\n" + System.getProperty("marker");
		Files.writeString(Path.of("started.txt"), note);
	}
}
