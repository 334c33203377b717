/*
 * Fetches one URL into a local file through HttpURLConnection, adding Basic credentials for the
 * server and for the proxy when they are set. The outcome is kept in status, which getFile resets
 * to Ok and then replaces with the first failure it meets. An optional WebFileProgress is told the
 * URL, the expected length, each running total and finally setDone, whether or not the download
 * worked. Failures are also written to the Log given to the constructor.
 */
package com.valbeza.net;

import com.valbeza.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Downloads a file over HTTP. The proxy is the one the JVM's http.proxyHost and
 * http.proxyPort name.
 */
public class WebFile
{
	Log log;
	WebFileProgress progress;
	String username, password, proxyUsername, proxyPassword;
	long maxWait = 0;
	/**
	 * Any text other than Ok means the last getFile failed.
	 */
	String status = "Ok";

	public void setWebFileProgress(WebFileProgress progress)
	{
		this.progress = progress;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setProxyUsername(String proxyUsername)
	{
		this.proxyUsername = proxyUsername;
	}

	public void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword;
	}

	/**
	 * The longest a download may take, in milliseconds; 0 waits as long as it takes.
	 */
	public void setMaxWait(long maxWait)
	{
		this.maxWait = maxWait;
	}

	public boolean isOk()
	{
		return status.equals("Ok");
	}

	public String getStatus()
	{
		return status;
	}

	/**
	 * Downloads the url to the file; isOk() and getStatus() tell how it went.
	 */
	public void getFile(String urlName, File to)
	{
		status = "Ok";
		long start = System.currentTimeMillis();
		try
		{
			URL url = new URL(urlName);
			if (progress != null)
			{
				progress.setUrl(url);
			}
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// The same value caps the connect and each read. 0 means no timeout to
			// HttpURLConnection, which matches maxWait 0. Values past Integer.MAX_VALUE are
			// clamped.
			int timeout = (int)Math.min(maxWait, Integer.MAX_VALUE);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (username != null)
			{
				connection.setRequestProperty("Authorization", basic(username, password));
			}
			if (proxyUsername != null)
			{
				connection.setRequestProperty("Proxy-Authorization", basic(proxyUsername, proxyPassword));
			}
			// getResponseCode sends the request; any code other than 200 counts as a failure.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				status = "Bad HTTP return code: " + code;
			}
			else
			{
				// This is -1 when the server sends no length, which skips the completeness check
				// after the loop.
				long totalBytes = connection.getContentLengthLong();
				if (progress != null)
				{
					progress.setTotalBytes(totalBytes);
				}
				long received = 0;
				byte[] buffer = new byte[50000];
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(to);
				try
				{
					int n = in.read(buffer);
					// The loop ends at end of stream or once status leaves Ok, which the time-out
					// check below does.
					while (n > 0 && status.equals("Ok"))
					{
						out.write(buffer, 0, n);
						received += n;
						if (progress != null)
						{
							progress.setBytesReceived(received);
						}
						// This bounds the whole download, measured from start, not a single read.
						// With 5000, a transfer still running after 5 seconds ends as Timed out
						// once the current chunk is written.
						if (maxWait > 0 && System.currentTimeMillis() - start > maxWait)
						{
							status = "Timed out";
						}
						n = in.read(buffer);
					}
				}
				finally
				{
					// Both streams are closed on every path; whatever was written so far stays in
					// the file.
					out.close();
					in.close();
				}
				// Receiving fewer bytes than Content-Length, such as 900 of 1000, marks the data
				// as incomplete.
				if (isOk() && totalBytes >= 0 && received < totalBytes)
				{
					status = "Data incomplete";
				}
			}
		}
		catch (UnknownHostException e)
		{
			status = "Unknown host " + e.getMessage();
		}
		catch (SocketTimeoutException e)
		{
			status = "Timed out";
		}
		catch (ConnectException e)
		{
			status = "Unable to create socket: " + e.getMessage();
		}
		catch (IOException e)
		{
			// This catch comes last because the three exceptions above are subclasses of
			// IOException.
			status = "Error receiving data: " + e;
		}
		if (progress != null)
		{
			progress.setDone(true);
		}
		if (!isOk())
		{
			log.write(status + " for " + urlName);
		}
	}

	private static final String basic(String user, String password)
	{
		// A null password is sent as empty, so the encoded text is the user followed by a colon.
		String credentials = user + ':' + (password == null ? "" : password);
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public WebFile(Log log)
	{
		this.log = log;
	}
}
