package com.valbeza.JExpress.Updater;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A program folder and an update site for the tests, and the updater run in that folder.
 */
public class Program
{
	/**
	 * The program folder, which is also the child process's working folder.
	 */
	final Path dir;
	/**
	 * The site root: update files sit under its updates folder, so a URL path such as
	 * /updates/data/a.txt maps to site/updates/data/a.txt.
	 */
	final Path site;
	/**
	 * Each entry is the path, the Authorization value and the Proxy-Authorization value, separated
	 * by spaces; a missing header shows as "null".
	 */
	final List<String> requests = new ArrayList<>();
	/**
	 * These go before -cp, so system properties such as the proxy and the trust store reach the
	 * updater's JVM.
	 */
	final List<String> jvmArgs = new ArrayList<>();
	/**
	 * EvaluationTest replaces this with the java of a runtime built by jlink.
	 */
	String java = new File(System.getProperty("java.home"), "bin/java").getPath();
	HttpServer server;
	int exitCode;
	String output;

	/**
	 * Files are given as path, content pairs. The program folder holds the installed ones and
	 * their manifest, and an update.control pointing at the site with the extra settings.
	 */
	Program(String[] installed, String[] updates, String... settings) throws IOException
	{
		dir = Files.createTempDirectory("program");
		site = Files.createTempDirectory("site");
		write(dir, installed);
		// The installed manifest holds digests of the installed content, and comparing it with the
		// site's is how only changed files get fetched.
		write(dir, "JExpress/JEX-INF/JEX-MANIFEST.MF", manifest(installed));
		write(site.resolve("updates"), updates);
		write(site, "updates/JExpress/JEX-INF/JEX-MANIFEST.MF", manifest(updates));
		control(settings);
	}

	static String[] files(String... pathsAndContents)
	{
		return pathsAndContents;
	}

	/**
	 * Writes JExpress/update.control; downloadUrl is the web site unless a setting names it.
	 */
	void control(String... settings) throws IOException
	{
		StringBuilder control = new StringBuilder();
		for (String setting : settings)
		{
			control.append(setting).append('\n');
		}
		// The check is on the text, so a setting that names downloadUrl, such as local: or a
		// closed port, wins; otherwise url() starts the server.
		if (control.indexOf("downloadUrl=") < 0)
		{
			control.append("downloadUrl=").append(url()).append('\n');
		}
		write(dir, "JExpress/update.control", control.toString());
	}

	/**
	 * A jex.control in the program folder, read instead of the one in the jar.
	 */
	Program jexControl(String... settings) throws IOException
	{
		// packageName=Test always comes first; with no settings the file holds just that line and
		// an empty one.
		write(dir, "jex.control", "packageName=Test\n" + String.join("\n", settings) + "\n");
		return this;
	}

	String url() throws IOException
	{
		if (server == null)
		{
			// Port 0 takes a free port, and a backlog of 0 leaves the system default.
			serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		}
		// The scheme follows the server type, so after https() the URL written to update.control
		// is an https one.
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Serves the site over HTTPS instead, with a new certificate for 127.0.0.1 that the updater trusts.
	 */
	Program https() throws Exception
	{
		Path keys = site.resolve("keys.p12");
		new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
			"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
			"-keystore", keys.toString(), "-storepass", "secret").inheritIO().start().waitFor();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(keys.toFile(), "secret".toCharArray()), "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The server only presents its own key, so default trust managers and randomness are
		// enough.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// The HTTP server is shut down before being replaced.
		stop();
		serve(https);
		// The updater's JVM trusts the same store that holds the server's key.
		jvmArgs.addAll(List.of("-Djavax.net.ssl.trustStore=" + keys, "-Djavax.net.ssl.trustStorePassword=secret"));
		// This rewrites update.control with only the https URL, so settings given to the
		// constructor are not kept.
		control();
		return this;
	}

	void serve(HttpServer server)
	{
		this.server = server;
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// Each request is logged before the answer, so 404s appear too.
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization")
				+ " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			File f = new File(site.toFile(), path);
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			// A length of -1 means the 404 has no body, and writing the empty array then adds
			// nothing.
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	/**
	 * Starts the updater in the program folder with the Driver's steps, then "--" and the
	 * updater's arguments, and waits for it to end.
	 */
	Program run(String... stepsAndArgs) throws Exception
	{
		List<String> command = new ArrayList<>();
		command.add(java);
		command.addAll(jvmArgs);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Driver.class.getName());
		command.addAll(List.of(stepsAndArgs));
		// "--" ends the Driver's steps; it is added when a test passes no updater arguments.
		if (!command.contains("--"))
		{
			command.add("--");
		}
		File log = dir.resolve("run.out").toFile();
		Process process = new ProcessBuilder(command).directory(dir.toFile())
			.redirectErrorStream(true).redirectOutput(log).start();
		// A run that hangs is killed after 60 seconds, and its exit value is then not 0.
		if (!process.waitFor(60, TimeUnit.SECONDS))
		{
			process.destroyForcibly().waitFor();
		}
		exitCode = process.exitValue();
		output = Files.readString(log.toPath());
		return this;
	}

	String read(String path) throws IOException
	{
		Path f = dir.resolve(path);
		return Files.exists(f) ? Files.readString(f) : null;
	}

	boolean exists(String path)
	{
		return Files.exists(dir.resolve(path));
	}

	void stop()
	{
		if (server != null)
		{
			// stop(0) ends the server at once, and with no server started it does nothing.
			server.stop(0);
		}
	}

	static void write(Path root, String... pathsAndContents) throws IOException
	{
		// The arguments come in pairs; an odd count throws on the last, unpaired path.
		for (int i = 0; i < pathsAndContents.length; i += 2)
		{
			Path f = root.resolve(pathsAndContents[i]);
			Files.createDirectories(f.getParent());
			Files.writeString(f, pathsAndContents[i + 1]);
		}
	}

	static String manifest(String... pathsAndContents) throws IOException
	{
		// The text is in JAR manifest form: a main section with the version and a blank line, then
		// a Name and SHA-Digest section per file, each ended by a blank line.
		StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\n\n");
		for (int i = 0; i < pathsAndContents.length; i += 2)
		{
			manifest.append("Name: ").append(pathsAndContents[i]).append('\n')
				.append("SHA-Digest: ").append(digest(pathsAndContents[i + 1])).append("\n\n");
		}
		return manifest.toString();
	}

	static String digest(String content)
	{
		try
		{
			// The digest is taken over the UTF-8 bytes; interruptedUpdateResumes looks for
			// digest("a 2") in the staged manifest.
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		}
		catch (Exception e)
		{
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
