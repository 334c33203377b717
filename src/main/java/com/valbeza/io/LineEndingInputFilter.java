/*
 * Turns CR LF and a lone CR into one LF as bytes are read, keeping one byte of look-ahead in
 * pending between calls.
 */
package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads CR LF and a lone CR as LF.
 */
public class LineEndingInputFilter extends FilterInputStream
{
	/**
	 * -2 marks an empty look-ahead because it cannot clash with a byte value or the -1 of end of
	 * stream.
	 */
	static final int None = -2;

	int pending = None;

	public int read() throws IOException
	{
		int c = pending;
		if (c == None)
		{
			c = in.read();
		}
		pending = None;
		if (c == '\r')
		{
			int next = in.read();
			if (next != '\n')
			{
				// With CR followed by 'A', this call returns LF and the next returns 'A'; a CR at
				// end of stream leaves -1 pending.
				pending = next;
			}
			c = '\n';
		}
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int count = 0;
		while (count < len)
		{
			int c = read();
			if (c == -1)
			{
				break;
			}
			b[off + count++] = (byte)c;
		}
		// Returns -1 only when no byte at all was read.
		if (count == 0 && len > 0)
		{
			count = -1;
		}
		return count;
	}

	public LineEndingInputFilter(String name, InputStream in)
	{
		super(in);
	}
}
