/*
 * The basic update paths and the shared fixture. plain gives an installation with a.txt "a 1" and
 * same.txt, and a site where a.txt is "a 2", same.txt is unchanged and b.txt is new. assertUpdated
 * is the success check that the other test classes reuse. The tests cover HTTP, HTTPS, a local
 * folder, a site with nothing new, resuming after a failed run, and basic authentication through a
 * proxy.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.io.JarManifest;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Updates on demand from a web server and from a folder, and with nothing new.
 */
class UpdateTest
{
	static final String[] Installed = Program.files("data/a.txt", "a 1", "data/same.txt", "same");
	static final String[] Updates = Program.files("data/a.txt", "a 2", "data/same.txt", "same", "data/b.txt", "b 1");

	static Program plain(String... settings) throws Exception
	{
		return new Program(Installed, Updates, settings).jexControl();
	}

	static void assertUpdated(Program program) throws Exception
	{
		assertEquals(0, program.exitCode, program.output);
		assertEquals("a 2", program.read("data/a.txt"));
		assertEquals("b 1", program.read("data/b.txt"));
		// The installed manifest must match, item for item, one built from the update pairs;
		// comparing parsed items ignores layout.
		assertEquals(new JarManifest(new ByteArrayInputStream(Program.manifest(Updates).getBytes())).getItems(),
			new JarManifest(program.dir.resolve("JExpress/JEX-INF/JEX-MANIFEST.MF").toFile()).getItems());
		// The staging folder is removed after a successful update.
		assertFalse(program.exists("JExpress/updates"));
	}

	@Test
	void updatesFromWebServer() throws Exception
	{
		Program program = plain().run("text:The update is complete.", "Finished");
		program.stop();
		assertUpdated(program);
		// the unchanged file is not fetched
		assertFalse(program.requests.toString().contains("same.txt"), program.requests.toString());
	}

	@Test
	void updatesFromSecureWebServer() throws Exception
	{
		Program program = plain().https().run("text:The update is complete.", "Finished");
		program.stop();
		assertUpdated(program);
		assertTrue(program.requests.toString().contains("/updates/data/b.txt"), program.requests.toString());
	}

	@Test
	void updatesFromLocalFolder() throws Exception
	{
		Program program = plain();
		// the folder's name has a space in it
		Path site = Files.move(program.site, program.site.resolveSibling("update " + program.site.getFileName()));
		// Backslashes become slashes so that a Windows path still forms a local: URL.
		program.control("downloadUrl=local://" + site.toString().replace('\\', '/') + "/");
		assertUpdated(program.run("text:The update is complete.", "Finished"));
	}

	@Test
	void nothingNew() throws Exception
	{
		// Both sides hold the same files, so nothing differs and the manifest is all that gets
		// requested.
		Program program = new Program(Updates, Updates).jexControl().run("text:There are no new files.", "Finished");
		program.stop();
		assertEquals(0, program.exitCode, program.output);
		assertFalse(program.exists("JExpress/updates"));
		assertTrue(program.requests.toString().contains("JEX-MANIFEST.MF"));
	}
	@Test
	void interruptedUpdateResumes() throws Exception
	{
		Program program = plain();
		// With b.txt off the site, its download returns 404 and the first run fails after staging
		// a.txt.
		Files.move(program.site.resolve("updates/data/b.txt"), program.dir.resolve("b.txt"));
		program.run("text:Unable to update.", "Finished");
		// The staging folder keeps the site manifest, with the digest of "a 2", for the next run.
		assertTrue(program.read("JExpress/updates/JExpress/JEX-INF/JEX-MANIFEST.MF").contains(Program.digest("a 2")));

		Files.move(program.dir.resolve("b.txt"), program.site.resolve("updates/data/b.txt"));
		// Clearing the list means only the second run's requests are checked, and a.txt must not
		// be fetched again.
		program.requests.clear();
		program.run("text:The update is complete.", "Finished").stop();
		assertUpdated(program);
		assertFalse(program.requests.toString().contains("a.txt"), program.requests.toString());
	}

	@Test
	void webServerAndProxyAuthentication() throws Exception
	{
		Program program = plain("userName=ann", "password=secret", "proxyUserName=bob", "proxyPassword=pass",
			"downloadUrl=http://updates.invalid/");
		// the test server stands in for the proxy and the web server behind it
		String port = program.url().replaceAll(".*:|/", "");
		program.jvmArgs.addAll(List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port));
		program.run("text:The update is complete.", "Finished").stop();
		assertUpdated(program);
		String basic = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());
		String proxyBasic = "Basic " + Base64.getEncoder().encodeToString("bob:pass".getBytes());
		// Through a proxy the request URI is absolute, but getPath still gives
		// "/updates/data/b.txt", with both credentials sent.
		assertTrue(program.requests.contains("/updates/data/b.txt " + basic + " " + proxyBasic), program.requests.toString());
	}
}
