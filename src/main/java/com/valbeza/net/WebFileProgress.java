package com.valbeza.net;

import java.net.URL;

/**
 * Told how a WebFile download goes.
 */
public interface WebFileProgress
{
	/**
	 * Called from the thread that runs WebFile.getFile; setDone comes once at the end, even on
	 * failure.
	 */
	public void setUrl(URL url);

	public void setTotalBytes(long totalBytes);

	public void setBytesReceived(long bytesReceived);

	public void setDone(boolean done);
}
