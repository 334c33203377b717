package com.valbeza.lang;

/**
 * Lets other threads run during long loops.
 */
public class TimeSharer
{
	public static void yield()
	{
		// Only a hint; the scheduler may return at once.
		Thread.yield();
	}
}
