/*
 * Unit tests of three library helpers the updater relies on: LineEndingInputFilter's line-ending
 * rules, Exec.getCommandArray's splitting of a command line, and a JarManifest write and read
 * round trip.
 */
package com.valbeza.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valbeza.runtime.Exec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The rules the updater's reading and menus rest on.
 */
class LibraryTest
{
	@Test
	void lineEndingsReadAsLineFeeds() throws Exception
	{
		LineEndingInputFilter in = new LineEndingInputFilter("jex.control",
			new ByteArrayInputStream("a=1\r\nb=2\rc=3\r".getBytes()));
		// CRLF and a lone CR both become LF, including a CR at the very end.
		assertEquals("a=1\nb=2\nc=3\n", new String(in.readAllBytes()));
	}

	@Test
	void commandLineKeepsQuotedParts()
	{
		// The double space yields no empty element, and the quotes stay inside the argument they
		// group.
		assertArrayEquals(new String[] { "java", "-cp", "\"my lib/a.jar\"", "Main", "x" },
			Exec.getCommandArray("java  -cp \"my lib/a.jar\" Main x"));
	}

	@Test
	void manifestSectionsSurviveWriting() throws Exception
	{
		JarManifest manifest = new JarManifest();
		Properties section = new Properties();
		section.setProperty("Name", "lib/a.jar");
		section.setProperty("SHA-Digest", "old");
		manifest.addSection(section);
		section.setProperty("SHA-Digest", "new");
		// The same Properties object is added twice with different digests; after writing and
		// reading back, one item remains, equal to its final values.
		manifest.addSection(section);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		manifest.write(out);
		JarManifest read = new JarManifest(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(1, read.getItems().size());
		assertEquals(section, read.getItems().firstElement());
	}
}
