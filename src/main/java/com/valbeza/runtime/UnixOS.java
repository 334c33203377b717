/*
 * Runs the chmod command with the given mode and path, and waits until it ends.
 */
package com.valbeza.runtime;

import java.io.IOException;

/**
 * Unix file modes.
 */
public class UnixOS
{
	public void chmod(String mode, String pathname) throws IOException, InterruptedException
	{
		new ProcessBuilder("chmod", mode, pathname).start().waitFor();
	}
}
