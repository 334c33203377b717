/*
 * Updates an installed program from a web server or a local directory by comparing two manifests
 * of Name and SHA-Digest sections: the installed one, copied into a staging directory, and the
 * remote one, fetched as new.mf. Sections whose name is missing locally or whose digest differs
 * are downloaded into the staging directory, checked against their digest and recorded in the
 * staged manifest, which is then copied with the files into the program directory. The steps read
 * fields that earlier steps set, so they run in order: getManifestFiles, compareFiles,
 * downloadFiles, copyUpdatedFilesToProgramDir, then finishUpdate, which may launch the program and
 * exit. Progress goes to labels and bars that callers register through the panel setters, partly
 * through the WebFileProgress callbacks that WebFile calls during each download. New jar files are
 * also appended to the classpath of launch menus and of the saved user settings.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.lang.TimeSharer;
import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Implements WebFileProgress so that every WebFile created here reports back through setUrl,
 * setTotalBytes, setBytesReceived and setDone; the constructor also stores the instance in the
 * static updater field for getUpdater.
 */
public class JExpressUpdater implements JExpressConstants, UpdatePropertyNames, InstallPropertyNames, WebFileProgress {

	private static final String Quote = "\"";

	private static final String Space = " ";

	/**
	 * Loaded from the jex.control resource by loadUpdatePropertyList and also used to pass results
	 * such as totalNewFiles, fullUpdateOk and newUpdater between steps; static, so
	 * getUpdateProperty works only after a constructor has run.
	 */
	private static PropertyList updateProperties;

	/**
	 * Loaded from update.control in the program's JExpress directory; supplies the download URL,
	 * credentials, download timeout, menu list and classpath, and is written back by
	 * saveUserPropertyList.
	 */
	private static PropertyList userProperties;

	/**
	 * Set by each constructor, so it refers to the most recently built updater.
	 */
	private static JExpressUpdater updater;

	private static final boolean debug = false;

	private static final int Margin = 20;

	/**
	 * Label texts longer than this are cut to 40 characters and followed by "...", so a
	 * 45-character message is shown as 43 characters.
	 */
	private static final int MaxMessageWidth = 40;

	private static final String ClasspathSwitch = "-cp";

	/**
	 * Name of the updater jar both inside the staging tree and in the program's JExpress
	 * directory.
	 */
	private static final String updaterJarFilename = "JExpressUpdater.jar";

	/**
	 * Staged copy of a downloaded updater jar; copyUpdater writes it and updateUpdater moves it
	 * over the current jar.
	 */
	private static final String newUpdaterJarFilename = "NewJExpressUpdater.jar";

	private Log updateLog, errorLog;

	/**
	 * programDir is the working directory at start-up, updateDir its JExpress/updates staging
	 * tree, and updateUrl either a base URL or, in local mode, a directory path; hostName is only
	 * shown and logged.
	 */
	private String programDir, updateDir, updateUrl, hostName, filename, programClass;

	private String[] programArgs;

	private UpdateWizard updateWizard;

	/**
	 * fullUpdateOk is the overall result read by finishUpdate; filesUpdatedOk is cleared by any
	 * per-file exception and set back to true only by initFields, so after one such failure every
	 * later download also reports false.
	 */
	private boolean finishedUpdate, fullUpdateOk, filesUpdatedOk;

	/**
	 * The staged local manifest; downloadFile replaces its sections one by one as files arrive, so
	 * it names the installed files plus those downloaded so far.
	 */
	private JarManifest updatedManifest;

	private File updatedManifestFile;

	/**
	 * Parsed from new.mf by compareFiles; countNewFiles walks its sections.
	 */
	private JarManifest remoteManifest;

	private File remoteManifestFile;

	private LocaleTranslator locale;

	private JLabel action, hostLabel, fileStatus, status;

	private JProgressBar summaryProgressBar;

	/**
	 * While true, displaySummaryProgress also moves the bar to summaryProgressCount; each counting
	 * loop switches it on before and off after itself.
	 */
	private boolean summaryProgressCountUpdates;

	private int summaryProgressCount;

	private JProgressBar fileProgressBar;

	private boolean fileProgressCountUpdates;

	/**
	 * fileProgressCount is the byte count from setBytesReceived and totalBytes the size from
	 * setTotalBytes for the file being downloaded.
	 */
	private long fileProgressCount, totalBytes;

	private int totalNewFiles;

	private String webPageUsername, webPagePassword, proxyUsername, proxyPassword;

	private String updatePropertiesName, userPropertiesName;

	private File tempDirFile;

	private JPanel updaterPanel, logoPanel;

	/**
	 * filesToUpdate holds the remote manifest sections to download; newJarFiles holds names of jar
	 * files absent from the local manifest, later added to menu and user classpaths.
	 */
	private Vector filesToUpdate, newJarFiles;

	private boolean webUpdate, errorReported;

	private Container parent;

	/**
	 * Hands control to the wizard that createPanel built during the constructor.
	 */
	public void start() {
		log("Starting wizard");
		updateWizard.startWizard();
	}

	/**
	 * Deletes the registered temporary files, then ends the JVM, so this method never returns.
	 */
	public void exit() {
		TempFiles.delete();
		System.exit(0);
	}

	/**
	 * First step: copies or reuses the staged local manifest, then fetches the remote one; only
	 * when both succeed are their paths recorded as oldManifestFilename and newManifestFilename.
	 * getLocalManifest always returns true, so a failure here comes from the remote fetch.
	 */
	public boolean getManifestFiles() {
		boolean ok = false; // assume failure
		setStatusAndLog(getLocalizedString("PreparingToUpdate"));
		ok = getLocalManifest();
		if(ok) {
			ok = getRemoteManifest();
		}
		if(ok) {
			updateProperties.setProperty("oldManifestFilename", updatedManifestFile.getPath());
			updateProperties.setProperty("newManifestFilename", remoteManifestFile.getPath());
			clearStatusBars();
		}
		return ok;
	}

	public boolean getLocalManifest() {
		boolean ok = true; // assume success
		// The manifest path uses '/' separators and is converted to the platform separator before
		// it is joined to directories.
		String manifestPathname = JarManifest.getManifestPathname();
		manifestPathname = manifestPathname.replace('/',File.separatorChar);
		TimeSharer.yield();
		// The staged manifest lives at updateDir/JExpress/<manifest path>. An existing copy is
		// reused, so sections recorded by an earlier run that downloaded files but never reached
		// the copy step still count as current and those files are not fetched again.
		File updatedManifestDir = new File(updateDir, "JExpress");
		updatedManifestFile = new File(updatedManifestDir, manifestPathname);
		// A failed copy is only logged; if the file then cannot be parsed, the catch below starts
		// from an empty manifest.
		if(updatedManifestFile.exists() == false) {
			// copy the original manifest from the program directory
			File f = new File(updatedManifestDir, JarManifest.getManifestDirname());
			f.mkdirs();
			try {
				File manifestDir = new File(programDir, "JExpress");
				f = new File(manifestDir, manifestPathname);
				FileSystem.copyFile(f, updatedManifestFile);
			} catch(Throwable t) {
				log("Unable to copy the original manifest to " + updatedManifestFile);
			}
		} else {
			log("The temporary manifest file (" + updatedManifestFile + ") exists");
		}
		// The bar animates on its own while the local manifest is parsed and is then set to 100.
		AutoProgressBar autoProgress = new AutoProgressBar(summaryProgressBar);
		autoProgress.start();
		setStatusAndLog(getLocalizedString("LookAtLocalFiles"));
		try {
			updatedManifest = new JarManifest(updatedManifestFile);
		} catch(Throwable t) {
			updatedManifest = new JarManifest();
			log("The manifest file (" + updatedManifestFile + ") didn't exist.");
		}
		autoProgress.stop();
		UiLayoutUtilities.update(summaryProgressBar, 100);
		return ok;
	}

	public boolean getRemoteManifest() {
		boolean ok = true; // assume success
		AutoProgressBar autoProgress = new AutoProgressBar(summaryProgressBar);
		autoProgress.start();
		// webUpdate was decided from the URL prefix in configUpdaterProperties.
		if(webUpdate) {
			ok = getRemoteManifestFromWeb();
		} else {
			ok = getRemoteManifestFromNetwork();
		}
		autoProgress.stop();
		return ok;
	}

	public boolean getRemoteManifestFromWeb() {
		boolean ok = true; // assume success
		// Reads the values saved by configUpdaterProperties, keeping the fields as defaults when a
		// key is absent.
		updateUrl = updateProperties.getProperty("updateUrl", updateUrl);
		hostName = updateProperties.getProperty("hostName", hostName);
		String	remoteJExpressDir = extendUrl(updateUrl, "JExpress");
		String remoteManifestUrlDir = extendUrl(remoteJExpressDir, "JEX-INF");
		String	remoteManifestUrlName = extendUrl(remoteManifestUrlDir, "JEX-MANIFEST.MF");
		try {
			String message = getLocalizedString("ConnectingTo") + ' ' + hostName;
			setStatusAndLog(message);
			// Built to check the URL syntax; a MalformedURLException is reported below as
			// NoProtocol.
			URL url = new URL(remoteManifestUrlName);
			setStatusAndLog(getLocalizedString("GettingUpdateList"));
			// establish authorization, if any
			getWebPageNameAndPassword();
			getProxyNameAndPassword();
			WebFile webFile = new WebFile(errorLog);
			webFile.setWebFileProgress(this);
			// set proxy authorization, if necessary
			if(proxyAuthenticating()) {
				webFile.setProxyUsername(proxyUsername);
				webFile.setProxyPassword(proxyPassword);
				log("set proxy authorization with " + proxyUsername);
			}
			// set web server authorization, if necessary
			if(webPageAuthenticating()) {
				webFile.setUsername(webPageUsername);
				webFile.setPassword(webPagePassword);
				log("set web server authorization with " + webPageUsername);
			}
			// The downloaded manifest is written as new.mf beside the staged manifest;
			// cleanUpManifestFiles deletes it later.
			remoteManifestFile = new File(updatedManifestFile.getParent(), "new.mf");
			webFile.getFile(url.toString(), remoteManifestFile);
			// WebFile reports an HTTP or network failure through isOk and a status string instead
			// of an exception; setWebStatusAndLog turns that string into a localized message.
			if(!webFile.isOk()) {
				ok = false;
				setWebStatusAndLog(webFile.getStatus());
			}
		} catch(MalformedURLException mue) {
			setError(getLocalizedString("NoProtocol") + ' ' + remoteManifestUrlName);
			ok = false;
		} catch(Throwable t) {
			setError(getLocalizedString("BadNewManifest") + ' ' + remoteManifestUrlName);
			log(t);
			ok = false;
		}
		return ok;
	}

	/**
	 * Local-mode counterpart: copies JExpress/JEX-INF/JEX-MANIFEST.MF from the update directory to
	 * new.mf; any copy error fails the step.
	 */
	public boolean getRemoteManifestFromNetwork() {
		boolean ok = true; // assume success
		String manifestPathname = JarManifest.getManifestPathname();
		manifestPathname = manifestPathname.replace('/',File.separatorChar);
		File networkJExpressDir = new File(updateUrl, "JExpress");
		File networkManifestDir = new File(networkJExpressDir, "JEX-INF");
		File networkManifestFile = new File(networkManifestDir, "JEX-MANIFEST.MF");
		remoteManifestFile = new File(updatedManifestFile.getParent(), "new.mf");
		try {
			FileSystem.copyFile(networkManifestFile, remoteManifestFile);
		} catch(Throwable t) {
			setError(getLocalizedString("BadNewManifest") + ' ' + networkManifestFile.getPath());
			log(t);
			ok = false;
		}
		return ok;
	}

	/**
	 * Re-reads both manifests from disk and, through countNewFiles and isNewFile, fills
	 * filesToUpdate and newJarFiles. totalNewFiles is stored in the update properties even when
	 * this step fails.
	 */
	public boolean compareFiles() {
		boolean ok = true; // assume success
		totalNewFiles = 0;
		// Both lists are rebuilt from scratch, so running this step twice does not queue sections
		// twice.
		filesToUpdate = new Vector();
		newJarFiles = new Vector();
		try {
			updatedManifest = new JarManifest(updatedManifestFile);
			remoteManifest = new JarManifest(remoteManifestFile);
			Enumeration manifestEnum = remoteManifest.getItems().elements();
			// An empty remote manifest leaves totalNewFiles at 0, which sends control to the
			// clean-up branch below.
			if(manifestEnum.hasMoreElements()) {
				totalNewFiles = countNewFiles();
			}
		} catch(Throwable t) {
			setError(getLocalizedString("UnknownError"));
			log(t);
			ok = false;
		}
		updateProperties.setProperty("totalNewFiles", totalNewFiles);
		if(ok == true) {
			if(totalNewFiles > 0) {
				clearStatusBars();
			} else {
				// Nothing to download: new.mf and the whole staging tree, including the staged
				// manifest, are removed, so the next run starts again from the installed manifest.
				cleanUpManifestFiles();
				removeUpdateDir();
			}
		}
		return ok;
	}

	/**
	 * Does nothing and returns true when no file is new. Otherwise downloads through getFiles and
	 * then writes the staged manifest back to disk even if a download failed, so the sections of
	 * files that did arrive are kept for a later run; new.mf is removed in every case.
	 */
	public boolean downloadFiles() {
		boolean ok = true; // assume success
		if(totalNewFiles > 0) {
			try {
				// download the files
				log("downloading " + totalNewFiles + " files");
				ok = getFiles();
				try {
					FileOutputStream localOutStream = new FileOutputStream(updatedManifestFile);
					updatedManifest.write(localOutStream);
					localOutStream.close();
				} catch(Throwable t) {
					ok = false;
					setError(getLocalizedString("BadLocalManifest") + ' ' + updatedManifestFile.getPath());
				}
			} catch(Throwable t) {
				setError(getLocalizedString("UnknownError"));
				log(t);
				ok = false;
			}
			cleanUpManifestFiles();
			if(ok) {
				clearStatusBars();
			}
		}
		return ok;
	}

	/**
	 * fullUpdateOk enters holding the download result. A staged updater jar is moved aside by
	 * copyUpdater, then every file named in the staged manifest that exists in the staging tree is
	 * copied to the same relative path under programDir. A failed copy marks the update as failed
	 * but the loop goes on with the remaining files. The staged manifest is installed and menus
	 * updated only when everything succeeded, and the staging tree is removed either way.
	 */
	public boolean copyUpdatedFilesToProgramDir() {
		if(totalNewFiles > 0) {
			copyUpdater();
			// the updated manifest names the files fetched by this run and by any run it resumes
			Vector files = new Vector();
			Enumeration manifestEnum = updatedManifest.getItems().elements();
			while(manifestEnum.hasMoreElements()) {
				String fname = ((Properties)manifestEnum.nextElement()).getProperty("Name").replace('/',File.separatorChar);
				// Most names in the staged manifest came from the installed manifest and have no
				// file in the staging tree, so this test keeps only downloaded ones; 50 sections
				// with 3 downloaded files give a list of 3.
				if(new File(updateDir, fname).isFile()) {
					files.addElement(fname);
				}
			}
			// The bar's maximum is the number of files copied, which can exceed totalNewFiles when
			// an earlier run's downloads are copied too.
			summaryProgressBar.setMaximum(files.size());
			summaryProgressCount = 0;
			summaryProgressCountUpdates = true;
			Enumeration filesEnum = files.elements();
			while(filesEnum.hasMoreElements()) {
				String fname = (String)filesEnum.nextElement();
				summaryProgressCount++;
				displaySummaryProgress(getLocalizedString("Updating") + ' ' + String.valueOf(summaryProgressCount) + ' ' + getLocalizedString("Of") + ' ' + files.size() + ' ' + getLocalizedString("Files") + '.');
				try {
					FileSystem.copyFile(new File(updateDir, fname), new File(programDir, fname));
				} catch(Throwable t) {
					fullUpdateOk = false;
					setError(getLocalizedString("UnableToUpdate") + ' ' + fname);
					log(t);
				}
				TimeSharer.yield();
			}
			summaryProgressCountUpdates = false;
			if(fullUpdateOk) {
				// Installing the staged manifest makes the next comparison use the new digests; it
				// is skipped after any failure so changed files are compared again.
				try {
					File manifestDir = new File(programDir, "JExpress");
					FileSystem.copyFile(updatedManifestFile, new File(manifestDir, JarManifest.getManifestPathname().replace('/',File.separatorChar)));
				} catch(Throwable t) {
					fullUpdateOk = false;
					setError(getLocalizedString("BadLocalManifest") + ' ' + updatedManifestFile.getPath());
					log(t);
				}
			}
			if(fullUpdateOk) {
				updateMenus();
			}
			// after a failed copy the next run compares against the installed manifest again
			removeUpdateDir();
		}
		// Saved even when nothing was new; countNewFiles then set fullUpdateOk to true.
		updateProperties.setBooleanProperty("fullUpdateOk", fullUpdateOk);
		return fullUpdateOk;
	}

	/**
	 * Repeated calls do nothing after the first, because the field is set to null.
	 */
	public void cleanUpManifestFiles() {
		// clean up the downloaded manifest file
		if(remoteManifestFile != null) {
			remoteManifestFile.delete();
			remoteManifestFile = null;
			log("cleaned up manifests");
		}
	}

	/**
	 * Reports the outcome. With a program class the program is started unless a new updater jar
	 * was installed, in which case the labels ask for a restart; a failed update still starts the
	 * program after showing the error, and startProgram ends the JVM. Without a program class only
	 * the labels change.
	 */
	public void finishUpdate()
	{
		// if there was a full update then mark it as complete
		finishedUpdate = true;
		// newUpdater was set by copyUpdater during the copy step.
		boolean newUpdate = updateProperties.getBooleanProperty("newUpdater", false);
		if(programClass != null) {
			boolean okToStartApp = true;
			if(fullUpdateOk) {
				log("Program updated");
				// a new updater was installed, so ask the user to restart instead of starting the program
				if(newUpdate == true) {
					okToStartApp = false;
					setAction(getLocalizedString("ClickFinished"));
					setHostLabel(getLocalizedString("Restart"));
					log(getLocalizedString("UpdateComplete"));
					setSummaryStatus(" ");
					setFileStatus(getLocalizedString("UpdateComplete"));

				}
			} else {
				String msg = getLocalizedString("UnableToUpdate");
				setAction(msg);
				// When errorReported is set, setError has already logged the specific cause, so
				// the generic message is not logged again.
				if(!errorReported) {
					setError(msg);
				}
			}
			if(okToStartApp) {
				// start the program with its main class
				startProgram();
			}
		} else {
			// update on demand
			if(fullUpdateOk) {
				setAction(getLocalizedString("Done"));
				if(totalNewFiles > 0) {
					log(getLocalizedString("UpdateComplete"));
					setSummaryStatus(" ");
					setFileStatus(getLocalizedString("UpdateComplete"));
				} else {
					setStatusAndLog(getLocalizedString("NoNewFiles"));
				}
			} else {
				log("Unable to update");
				String msg = getLocalizedString("UnableToUpdate");
				setAction(msg);
				if(!errorReported) {
					setError(msg);
				}
			}
		}
	}

	/**
	 * Replaces the updater jar with the staged NewJExpressUpdater.jar: the current jar is first
	 * copied to OldJExpressUpdater.jar, then overwritten, and the staged jar deleted. Errors are
	 * only logged; a failure while making the backup stops before the current jar is touched.
	 */
	public void updateUpdater() {
		// copy the updater file to its final destination
		File newUpdaterJarDir = new File(programDir, "JExpress");
		File newUpdaterJarFile = new File(newUpdaterJarDir, newUpdaterJarFilename);
		if(newUpdaterJarFile.exists()) {
			String updaterJarDirname = newUpdaterJarFile.getParent();
			File tempUpdaterJarFile = new File(updaterJarDirname, "OldJExpressUpdater.jar");
			File updaterJarFile = new File(updaterJarDirname, updaterJarFilename);
			// Registered temporary files are deleted before the jar files are replaced.
			TempFiles.delete();
			try {
				// Any earlier backup is removed so the copy below writes a fresh file.
				tempUpdaterJarFile.delete();
				FileSystem.copyFile(updaterJarFile, tempUpdaterJarFile); // make a copy of the old updater
				FileSystem.copyFile(newUpdaterJarFile, updaterJarFile);
				newUpdaterJarFile.delete();
			} catch(Throwable t) {
				log(t);
			}
		}
	}

	public Vector getFilesToUpdateList() {
		return filesToUpdate;
	}

	/**
	 * Returns "" for a missing attribute; both overloads need updateProperties, which exists only
	 * after a constructor has run.
	 */
	public static String getUpdateProperty(String attribute) {
		return getUpdateProperty(attribute, "");
	}

	public static String getUpdateProperty(String attribute, String defaultValue) {
		return updateProperties.getProperty(attribute, defaultValue);
	}

	public static JExpressUpdater getUpdater() {
		return updater;
	}

	/**
	 * Returns the parent of the directory TempFiles reports as its default, or "" when it reports
	 * none.
	 */
	public String getTempDirectory() {
		String tempDirectory = "";
		File tempFile = TempFiles.getDefaultDirectory();
		if(tempFile != null) {
			tempDirectory = tempFile.getParent();
		}
		return tempDirectory;
	}

	/**
	 * Reuses an already extracted temporary file; otherwise copies the named resource to the path
	 * TempFiles gives for that name.
	 */
	public boolean extractFile(String fname) {
		File f = TempFiles.getFile(fname);
		boolean ok = f.exists();
		if(!ok) {
			ok = getResourceAsFile(fname, f.getPath());
		}
		return ok;
	}

	public boolean getResourceAsFile(String fname) {
		return getResourceAsFile(fname, null);
	}

	/**
	 * Looks the resource up with getResourceAsStream and writes it to pathname, or to fname itself
	 * relative to the working directory when pathname is null. Returns false when the resource is
	 * missing or the write fails; the stream is closed here as well.
	 */
	public boolean getResourceAsFile(String fname, String pathname) {
		boolean ok;
		if(pathname == null) {
			pathname = fname;
		}
		InputStream in = getResourceAsStream(fname);
		boolean fileWritten = false;
		if(in != null) {
			if(getFile(pathname, in)) {
				fileWritten = true;
			}
		}
		ok = fileWritten;
		if(in != null) {
			try {
				in.close();
			} catch(IOException e) {
				log(e);
			}
		}
		return ok;
	}

	/**
	 * DataFinder is tried first and the classpath through LangUtilities second; when both miss,
	 * the last exception LangUtilities recorded is logged and null is returned.
	 */
	public InputStream getResourceAsStream(String name) {
		InputStream in = DataFinder.getStream(name);
		if(in == null) {
			// look for resource in jar file
			in = LangUtilities.getResourceAsStream(name);
		}
		if(in == null) {
			log(LangUtilities.getLastException());
		}
		return in;
	}

	/**
	 * Writes the named resource, read through getFileStream, to a file of the same name; any error
	 * is logged and gives false.
	 */
	public boolean getFile(String fname) {
		boolean ok = false;
		try {
			InputStream in = getFileStream(fname);
			if(in != null) {
				ok = getFile(fname, in);
				in.close();
			}
		} catch(Throwable e) {
			log(e);
		}
		return ok;
	}

	/**
	 * Copies the stream to fname in 50,000-byte chunks and calls Thread.yield after every tenth
	 * chunk, so a 1,000,000-byte stream is written as 20 chunks with two yields. The input is
	 * closed on success, and a null stream throws NullPointerException instead of returning false.
	 */
	public boolean getFile(String fname, InputStream in) {
		boolean ok = false;
		if(in != null) {
			try {
				int maxBytes = 50000;
				int multiplier = 10;
				byte[] buffer = new byte[maxBytes];
				try(FileOutputStream out = new FileOutputStream(fname)) {
					int i = 0;
					int bytesRead = in.read(buffer);
					while(bytesRead > 0) {
						out.write(buffer, 0, bytesRead);
						bytesRead = in.read(buffer);
						i++; // yield to other threads every few loops
						if(i % multiplier == 0) {
							Thread.yield();
						}
					}
				}
				in.close();
				ok = true;
			} catch(Throwable e) {
				log(e);
			}
			if(!ok) {
				String msg = "Unable to load " + fname;
				log(msg);
			}
			return ok;
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * Wraps the found resource in a LineEndingInputFilter built with the file name and returns
	 * null when the resource is missing; errors are logged rather than thrown despite the throws
	 * clause.
	 */
	public InputStream getFileStream(String fname) throws Exception {
		InputStream in = null;
		try {
			InputStream fIn = getResourceAsStream(fname);
			if(fIn != null) {
				in = new LineEndingInputFilter(fname, fIn);
			}
		} catch(Throwable t) {
			log(t);
		}
		return in;
	}

	/**
	 * Sets the overall result directly and logs it.
	 */
	public void setUpdaterStatus(boolean ok) {
		fullUpdateOk = ok;
		log("fullUpdateOk " + String.valueOf(fullUpdateOk));
	}

	/**
	 * True when a main class was given, which is the case where finishUpdate starts the program.
	 */
	public boolean autoUpdater() {
		boolean result = false;
		if (programClass != null)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Hides the parent window, launches the program and then calls exit, so the JVM ends whether
	 * or not the launch worked. fullUpdateOk is set to true first and cleared on any launch
	 * failure.
	 */
	public void startProgram() {
		try {
			parent.setVisible(false);
			fullUpdateOk = true;
			setAction(getLocalizedString("StartingProgram"));
			String mainClassName = getMainClassName();
			if(mainClassName != null) {
				runProgram(mainClassName);
				log("Program launched");
			} else {
				setError("Main Class  null");
				fullUpdateOk = false;
			}
		} catch(Throwable e) {
			log(e);
			fullUpdateOk = false;
			setError(getLocalizedString("UnableToStartProgram"));
			setStatusAndLog(getLocalizedString("UnableToStartProgram"));
		}
		exit();
	}

	/**
	 * Cuts text over 40 characters to 40 plus "..." before updating the status label; does nothing
	 * until setStatusPanel has supplied the label.
	 */
	public void setSummaryStatus(String msg) {
		if(status != null) {
			if(msg.length() > MaxMessageWidth) {
				msg = msg.substring(0, MaxMessageWidth) + "...";
			}
			UiLayoutUtilities.update(status, msg);
		}
	}

	public void setFileStatus(String text) {
		if(fileStatus != null) {
			if(text.length() > MaxMessageWidth) {
				text = text.substring(0, MaxMessageWidth) + "...";
			}
			UiLayoutUtilities.update(fileStatus, text);
		}
	}

	public LocaleTranslator getCurrentLocale() {
		return locale;
	}

	public String getLanguage() {
		return locale.getLanguage();
	}

	public PropertyList getUpdatePropertyList() {
		return updateProperties;
	}

	public PropertyList getUserPropertyList() {
		return userProperties;
	}

	/**
	 * Writes the user properties back to update.control in the program's JExpress directory; logs
	 * and returns false on failure. updateMenus calls it after changing userClasspath.
	 */
	public boolean	saveUserPropertyList() {
		boolean	ok;
		try {
			FileOutputStream out = new FileOutputStream(userPropertiesFilename());
			userProperties.save(out, "JExpress Update Properties");
			out.close();
			ok = true;
		} catch(Throwable t) {
			log("Unable to save options to " + userPropertiesFilename());
			log(t);
			ok = false;
		}
		return ok;
	}

	/**
	 * Returns the answer to a Yes/No warning that the update is incomplete.
	 */
	public boolean	cancelUpdate() {
		Object[] warnings = {getLocalizedString("IncompleteUpdate"), getLocalizedString("WantToStopUpdate")};
		boolean cancel = UiPopups.ask(warnings, getLocalizedString("Warning"), getLocalizedString("Yes"), getLocalizedString("No"));
		return cancel;
	}

	private final void configUpdaterProperties() {
		updateUrl = userProperties.getProperty("downloadUrl", "");
		// A slash is added only when missing, so "app" and "app/" both give "app/updates".
		if(updateUrl.endsWith("/") == false) {
			updateUrl += '/';
		}
		updateUrl = updateUrl + "updates";
		// display the hostname only
		hostName = updateUrl;
		if(hostName.lastIndexOf("/") != -1) {
			int firstIndex = hostName.indexOf("//");
			int lastIndex = hostName.lastIndexOf("/");
			// The loop ends when the last slash is the second one of "//" (firstIndex + 1 ==
			// lastIndex) or when either marker is absent.
			while((firstIndex + 1 < lastIndex) && (firstIndex != -1) && (lastIndex > 0)) {
				String url = hostName.substring(0, lastIndex);
				hostName = url;
				firstIndex = hostName.indexOf("//");
				lastIndex = hostName.lastIndexOf("/");
			}
		}
		// look for 'local' prefix
		String localPrefix = "local://";
		int index = updateUrl.indexOf(localPrefix);
		if(index != -1) {
			webUpdate = false;
			// parse the dir
			String networkManifestDir = updateUrl.substring(index + localPrefix.length());
			// change '/' to the file separator and '|' to ':'
			networkManifestDir = networkManifestDir.replace('/',File.separatorChar);
			networkManifestDir = networkManifestDir.replace('|',':');
			updateUrl = networkManifestDir;
			// keep only the part of the host name before the protocol separator
			index = hostName.indexOf("://");
			if(index != -1) {
				hostName = hostName.substring(0, index);
			}
		}
		// save properties
		updateProperties.setProperty("hostName", hostName);
		updateProperties.setProperty("updateUrl", updateUrl);
		updateProperties.setProperty("updateDir", updateDir);
		updateProperties.setProperty("programDir", programDir);
		if(programClass != null) {
			updateProperties.setProperty("programClass", programClass);
		}
	}

	/**
	 * Removes one pair of surrounding quotes, so a quoted "a b" becomes a b; a string quoted on
	 * only one side is returned unchanged.
	 */
	private final String stripDoubleQuotes(String s) {
		if(s.startsWith(Quote) && s.endsWith(Quote)) {
			// remove the quotes
			s = s.substring(1);
			int index = s.lastIndexOf(Quote);
			s = s.substring(0, index);
		}
		return s;
	}

	/**
	 * Points TempFiles at programDir/JExpress and sets updateDir to its updates subdirectory; if
	 * TempFiles rejects the directory an AWT error note is shown and the constructor skips all
	 * further setup.
	 */
	private final boolean	configTempDir() {
		boolean ok = true;
		// get the temp directory
		tempDirFile = new File(programDir, "JExpress");
		try {
			TempFiles.setDefaultDirectory(tempDirFile);
			File updateFile = new File(tempDirFile, "updates");
			updateDir = updateFile.getPath();
		} catch(Exception fileError) {
			ok = false;
			UiPopups.awtNoteError("Bad program directory name: " + programDir);
		}
		return ok;
	}

	/**
	 * Update properties come first; both lists must be loaded before the look and feel, the panels
	 * and the URL configuration read them.
	 */
	private final void	loadUpdaterProperties() {
		// load update settings
		loadUpdatePropertyList();
		// load user settings
		loadUserPropertyList();
	}

	/**
	 * Tries a skin theme pack when customLookAndFeel is set, then the cross-platform look and feel
	 * when metalLookAndFeel is set, and otherwise leaves the choice to UiLayoutUtilities.
	 */
	private final void setLookAndFeel() {
		// set custom look and feel
		boolean lookAndFeelConfigured = false;
		boolean customLookAndFeel = updateProperties.getBooleanProperty("customLookAndFeel", false);
		if(customLookAndFeel) {
			lookAndFeelConfigured = setCustomLookAndFeel();
		}
		// fall back to the metal look and feel if requested
		if(!lookAndFeelConfigured) {
			boolean metalLookAndFeel = updateProperties.getBooleanProperty("metalLookAndFeel", false);
			if(metalLookAndFeel) {
				try {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					lookAndFeelConfigured = true;
				} catch(Throwable e) {
					log("Unable to set metal UI");
				}
			}
		}
		if(!lookAndFeelConfigured) {
			UiLayoutUtilities.setLookAndFeel();
		}
	}

	/**
	 * Succeeds only when getThemePack extracted an existing file and the skin look and feel
	 * accepted it; every failure is logged and yields false so the caller falls back.
	 */
	private final boolean	setCustomLookAndFeel() {
		boolean lookAndFeelConfigured = false;
		String themePackFilename = getThemePack();
		if(themePackFilename != null && themePackFilename.length() > 0) {
			File themePackFile = new File(themePackFilename);
			if(themePackFile.exists()) {
				try {
					SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(themePackFile.getPath()));
					UIManager.setLookAndFeel("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
					lookAndFeelConfigured = true;
				} catch(Throwable e) {
					log("Unable to use custom UI");
					log("Error: " + e);
				}
			} else {
				log("Unable to extract themePackFile");
			}
		}
		return lookAndFeelConfigured;
	}

	/**
	 * Extracts the resource named by themePackFilename into the JExpress temp directory and
	 * registers it with TempFiles for deletion; returns null when it cannot be extracted.
	 */
	private final String	getThemePack() {
		String themePackPathname = null;
		try {
			String themePackFilename = updateProperties.getProperty("themePackFilename", "");
			// attempt to extract the file from the updater resources
			log("about to extract themePack: " + themePackFilename);
			File themePackFile = new File(tempDirFile, themePackFilename);
			if(getResourceAsFile(themePackFilename, themePackFile.getPath()) && themePackFile.exists()) {
				themePackPathname = themePackFile.getPath();
				TempFiles.add(themePackPathname);
				log("successfully extracted themePack: " + themePackPathname);
			} else {
				log("unable to extract themePack: " + themePackFilename);
			}
		} catch(Throwable e) {
			log("exception while trying to get themePackFile");
		}
		return themePackPathname;
	}

	/**
	 * Builds the updater panel: installImagePosition places the logo beside the wizard for West
	 * and East with a blank cell between, or above or below it for North and South with a blank
	 * row between, and the result is wrapped in an empty border of the default margin.
	 */
	private final void	createPanel() {
		int margin = UiLayoutUtilities.getDefaultMargin();
		Border emptyBorder = new EmptyBorder(margin, margin, margin, margin);
		log("Creating panels");
		updaterPanel.setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		GridBagControl gc = new GridBagControl(mainPanel);
		GridBagConstraints wizConstraints = gc.getConstraints();
		// The wizard box is added with fill BOTH and full weights, so it takes the extra space
		// when the window grows.
		wizConstraints.fill = GridBagConstraints.BOTH;
		wizConstraints.weightx = 1.0;
		wizConstraints.weighty = 1.0;
		String imagePosition = updateProperties.getProperty("installImagePosition", "West");
		if (imagePosition.equals("West")) {
			gc.add(createLogoPanel());
			gc.addBlankCell();
			gc.add(wizConstraints, createWizardBox());
		} else if (imagePosition.equals("North")) {
			gc.add(createLogoPanel());
			gc.addBlankRow();
			gc.add(wizConstraints, createWizardBox());
		} else if (imagePosition.equals("East")) {
			gc.add(wizConstraints, createWizardBox());
			gc.addBlankCell();
			gc.add(createLogoPanel());
		} else if (imagePosition.equals("South")) {
			gc.add(wizConstraints, createWizardBox());
			gc.addBlankRow();
			gc.add(createLogoPanel());
		}
		JPanel borderedPanel = new JPanel();
		borderedPanel.setLayout(new BorderLayout());
		borderedPanel.setBorder(emptyBorder);
		borderedPanel.add(mainPanel);
		updaterPanel.add(borderedPanel);
	}

	/**
	 * UpdateWizard is created inside the constructor's createPanel call, so it is built before
	 * configUpdaterProperties has set updateUrl and hostName.
	 */
	private final Box createWizardBox() {
		Box wizardBox = Box.createVerticalBox();
		JPanel wizardPanel = new JPanel();
		wizardPanel.setLayout(new BorderLayout());
		wizardPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		// instantiate the wizard
		log("Instantiating wizard panel");
		updateWizard = new UpdateWizard(this, errorLog);
		log("Done instantiating wizard panel");
		wizardPanel.add(updateWizard, BorderLayout.CENTER);
		wizardBox.add(wizardPanel);
		return wizardBox;
	}

	/**
	 * Strips any directory from installImageFilename, after turning both '\\' and '/' into the
	 * platform separator so either style works, then loads the bare name through ButtonsIcons;
	 * jexupd.jpg is the default.
	 */
	private final JPanel createLogoPanel() {
		logoPanel = new JPanel();
		logoPanel.setLayout(new BorderLayout());
		String imageIconFilename = updateProperties.getProperty("installImageFilename", "jexupd.jpg");
		if (imageIconFilename != null && imageIconFilename.length() > 0) {
			// remove any path information
			imageIconFilename = imageIconFilename.trim();
			imageIconFilename = imageIconFilename.replace('\\', File.separatorChar);
			imageIconFilename = imageIconFilename.replace('/', File.separatorChar);
			File f = new File(imageIconFilename);
			imageIconFilename = f.getName();
		} else {
			imageIconFilename = "jexupd.jpg";
		}
		ButtonsIcons buttonsIcons = new ButtonsIcons();
		ImageIcon	logoIcon = buttonsIcons.getIcon(imageIconFilename);
		if(logoIcon != null) {
			JLabel logo = new JLabel(logoIcon);
			logoPanel.add(logo, BorderLayout.CENTER);
			// A strut as wide as the image on top and one as tall as it on the left keep the panel
			// at least the image's size.
			logoPanel.add(Box.createHorizontalStrut(logoIcon.getIconWidth()), BorderLayout.NORTH);
			logoPanel.add(Box.createVerticalStrut(logoIcon.getIconHeight()), BorderLayout.WEST);
			log("Image width is " + logoIcon.getIconWidth());
			log("Image height is " + logoIcon.getIconHeight());
		}
		return UiLayoutUtilities.addDoubleBevel(logoPanel, 1);
	}

	/**
	 * Either value may be null when its key is missing; webPageAuthenticating then leaves
	 * authentication off.
	 */
	private final void	getWebPageNameAndPassword() {
		webPageUsername = userProperties.getProperty("userName");
		webPagePassword = userProperties.getProperty("password");
	}

	private final void	getProxyNameAndPassword() {
		proxyUsername = userProperties.getProperty("proxyUserName");
		proxyPassword = userProperties.getProperty("proxyPassword");
	}

	/**
	 * When the download brought an updater jar into the staging tree, it is copied to
	 * NewJExpressUpdater.jar in the program's JExpress directory and newUpdater is set; otherwise
	 * any leftover staged jar is deleted and newUpdater cleared. A failed copy marks the whole
	 * update as failed.
	 */
	private final void	copyUpdater() {
		// get the updater jar
		File updaterJarDir = new File(updateDir, "JExpress");
		File updaterJarFile = new File(updaterJarDir, updaterJarFilename);
		File newUpdaterJarDir = new File(programDir, "JExpress");
		File newUpdaterJarFile = new File(newUpdaterJarDir, newUpdaterJarFilename);
		if(updaterJarFile.exists() == true) {
			log("copying " + updaterJarFilename);
			try {
				FileSystem.copyFile(updaterJarFile, newUpdaterJarFile);
				updateProperties.setBooleanProperty("newUpdater", true);
				updaterJarFile.delete();
			} catch(Throwable t) {
				fullUpdateOk = false;
				setError("DiskFull");
				log(t);
			}
		} else {
			newUpdaterJarFile.delete();
			updateProperties.setBooleanProperty("newUpdater", false);
		}
	}

	/**
	 * Removes the staging tree, including the staged manifest, through FileSystem.removeDirectory.
	 */
	private final void removeUpdateDir() {
		// clean up files
		log("deleting temporary directory " + updateDir);
		File d = new File(updateDir);
		FileSystem.removeDirectory(d);
		log("temporary directory deleted");
	}

	/**
	 * Runs isNewFile on every remote section, counting the ones to download and moving the summary
	 * bar one step per section. When none are new it sets fullUpdateOk so that finishUpdate
	 * reports success.
	 */
	private final int countNewFiles() {
		int newFiles = 0;
		Enumeration manifestEnum = remoteManifest.getItems().elements();
		if(manifestEnum.hasMoreElements()) {
			setStatusAndLog(getLocalizedString("ComparingFiles"));
			String comparingString = getLocalizedString("Comparing");
			String ofString = getLocalizedString("Of");
			int maxFiles = remoteManifest.getItems().size();
			int count = 0;
			summaryProgressBar.setMaximum(maxFiles);
			summaryProgressCount = 0;
			summaryProgressCountUpdates = true;
			while(manifestEnum.hasMoreElements()) {
				Properties newSection = (Properties)manifestEnum.nextElement();
				// see if this file is new or needs to be replaced
				if(isNewFile(newSection)) {
					newFiles++;
				}
				count++;
				summaryProgressCount++;
				displaySummaryProgress(comparingString + ' ' + String.valueOf(count) + ' ' + ofString + ' ' + maxFiles);
				TimeSharer.yield();
			}
			summaryProgressCountUpdates = false;
			if(newFiles > 0) {
				String message = String.valueOf(newFiles) + ' ' + getLocalizedString("NewFiles");
				setStatusAndLog(message);
			} else {
				fullUpdateOk = true;
				setStatusAndLog(getLocalizedString("NoNewFiles"));
			}
		}
		return newFiles;
	}

	/**
	 * Looks the remote section's Name up in the staged manifest by a linear scan, one pass over
	 * the local sections per remote section. A differing SHA-Digest queues the section; a name not
	 * found queues it too and, when it ends in ".jar" in any letter case, also records it in
	 * newJarFiles. Changed jars already present locally do not enter newJarFiles. Returns false
	 * when no staged manifest is loaded.
	 */
	private final boolean isNewFile(Properties newSection) {
		boolean isNew = false;
		if(updatedManifest != null) {
			String newFilepath = newSection.getProperty("Name");
			String newHash = newSection.getProperty("SHA-Digest");
			boolean found = false;
			Enumeration manifestEnum = updatedManifest.getItems().elements();
			log("looking up " + newFilepath + " with hash" + newHash);
			while(manifestEnum.hasMoreElements() && (found == false)) {
				Properties localSection = (Properties)manifestEnum.nextElement();
				String localFilepath = localSection.getProperty("Name");
				String localHash = localSection.getProperty("SHA-Digest");
				if(newFilepath.equals(localFilepath)) {
					found = true;
					// a different hash means the file changed
					isNew = (!newHash.equals(localHash));
					if (isNew) {
						filesToUpdate.addElement(newSection);
					}
				}
				TimeSharer.yield();
			}
			if(!found) {
				// this is a new file
				isNew = true;
				filesToUpdate.addElement(newSection);
				String tempFilepath = newFilepath.toLowerCase();
				if(tempFilepath.endsWith(".jar")) {
					newJarFiles.addElement(newFilepath);
				}
			}
		}
		return isNew;
	}

	/**
	 * Downloads queued sections in order and stops at the first failure, because the loop tests
	 * fullUpdateOk, which each downloadFile result overwrites; fullUpdateOk is reset to true
	 * first.
	 */
	private final boolean getFiles() {
		if(totalNewFiles > 0) {
			summaryProgressBar.setMaximum(totalNewFiles);
			summaryProgressCount = 0;
			summaryProgressCountUpdates = true;
			Enumeration filesEnum = filesToUpdate.elements();
			fullUpdateOk = true;
			while(fullUpdateOk && filesEnum.hasMoreElements()) {
				Properties newSection = (Properties)filesEnum.nextElement();
				summaryProgressCount++;
				fullUpdateOk = downloadFile(updateUrl, newSection, summaryProgressCount, totalNewFiles);
				TimeSharer.yield();
			}
			summaryProgressCountUpdates = false;
		}
		return fullUpdateOk;
	}

	/**
	 * Downloads one section into the same relative path under updateDir, refusing names that
	 * resolve outside it, and keeps the file only when its SHA-1 digest matches the section's
	 * SHA-Digest; a kept file's section then replaces or joins the staged manifest. Any exception
	 * clears filesUpdatedOk; the result is true only when fullUpdateOk and filesUpdatedOk both
	 * hold.
	 */
	private final boolean downloadFile(String baseUrlName, Properties newSection, int count, int maxCount) {
		try {
			String filepath = newSection.getProperty("Name");
			// replace file separators
			String fname = filepath.replace('/',File.separatorChar);
			// For a Name of lib/a.jar the local file is lib\a.jar on Windows and the URL ends in
			// /updates/lib/a.jar.
			String urlPath = filepath.replace('\\','/');
			String countString = getLocalizedString("Updating") + ' ' + String.valueOf(count) + ' ' + getLocalizedString("Of") + ' ' + maxCount + ' ' + getLocalizedString("Files") + '.';
			// A count above zero shows "Updating n of m files."; a count of zero or less shows the
			// host being contacted instead.
			if(count > 0) {
				displaySummaryProgress(countString);
			}
			fileProgressCount = 0;
			fileProgressCountUpdates = true;
			// download the file to a temporary directory
			File localUpdatedFile = new File(updateDir, fname);
			// A Name such as ../x resolves outside the staging tree and throws before any
			// directory or file is created.
			if(!isInsideDir(new File(updateDir), localUpdatedFile)) {
				throw new IOException("File is outside of the update directory: " + fname);
			}
			// make sure the directory exists
			String parentPath = localUpdatedFile.getParent();
			if(parentPath != null) {
				File dir = new File(parentPath);
				dir.mkdirs();
			}
			boolean ok;
			if(webUpdate) {
				URL url = new URL(extendUrl(baseUrlName, urlPath));
				if(count <= 0) {
					displaySummaryProgress(getLocalizedString("ConnectingTo") + ' ' + url.getHost());
				}
				ok = downloadWebFile(url, localUpdatedFile, fname);
			} else {
				ok = downloadNetworkFile(localUpdatedFile, fname);
			}
			// keep the file only when it has the digest the update list names
			if(ok && !newSection.getProperty("SHA-Digest").equals(getDigest(localUpdatedFile))) {
				localUpdatedFile.delete();
				throw new IOException("The digest of " + fname + " does not match the update list");
			}
			// Recording the section only after verification lets a later run treat this file as
			// current.
			if(ok) {
				updateUpdatedManifest(newSection);
			}
			fileProgressCountUpdates = false;
		} catch(Throwable t) {
			setError(getLocalizedString("UnknownError"));
			log(t);
			filesUpdatedOk = false;
		}
		boolean result = false;
		if(fullUpdateOk && filesUpdatedOk) {
			result = true;
		}
		return result;
	}

	/**
	 * Compares canonical paths, which resolve "..", with a separator appended to the base, so
	 * /p/updates2/x does not pass as inside /p/updates.
	 */
	private final boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Streams the whole file through SHA-1 and returns the 20-byte digest in standard Base64, 28
	 * characters with padding, the form compared against the manifest's SHA-Digest values.
	 */
	private final String getDigest(File f) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		try(InputStream in = new DigestInputStream(new FileInputStream(f), sha)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return Base64.getEncoder().encodeToString(sha.digest());
	}

	/**
	 * Fetches one URL into the staging file with the credentials gathered while fetching the
	 * remote manifest. A failure reported by WebFile clears fullUpdateOk and an exception clears
	 * filesUpdatedOk; either makes the result false.
	 */
	private final boolean downloadWebFile(URL url, File localUpdatedFile, String fname) {
		try {
			WebFile webFile = new WebFile(errorLog);
			webFile.setWebFileProgress(this);
			// A positive maxMinsToDownloadFile becomes a wait limit in milliseconds: 5 minutes
			// gives 5 * 1000 * 60 = 300000; the factors are long, so the product does not overflow
			// int.
			int maxMins = userProperties.getIntProperty("maxMinsToDownloadFile");
			if(maxMins > 0) {
				long oneSecond = 1000;
				long oneMinute = 60;
				webFile.setMaxWait(maxMins * oneSecond * oneMinute);
				log("Max mins to wait for file to download: " + userProperties.getProperty("maxMinsToDownloadFile"));
			}
			// set proxy authorization, if necessary
			if(proxyAuthenticating()) {
				webFile.setProxyUsername(proxyUsername);
				webFile.setProxyPassword(proxyPassword);
			}
			// set web server authorization, if necessary
			if(webPageAuthenticating()) {
				webFile.setUsername(webPageUsername);
				webFile.setPassword(webPagePassword);
			}

			webFile.getFile(url.toString(), localUpdatedFile);
			if(webFile.isOk() == false) {
				setWebStatusAndLog(webFile.getStatus());
				fullUpdateOk = false;
			}
		} catch(Throwable t) {
			setError(getLocalizedString("UnknownError"));
			log(t);
			filesUpdatedOk = false;
		}
		boolean result = false;
		if(fullUpdateOk && filesUpdatedOk) {
			result = true;
		}
		return result;
	}

	/**
	 * Local-mode counterpart: copies the same relative path from the update directory; a copy
	 * error clears filesUpdatedOk.
	 */
	private final boolean downloadNetworkFile(File localUpdatedFile, String fname) {
		try {
			File networkFile = new File(updateUrl, fname);
			FileSystem.copyFile(networkFile, localUpdatedFile);
		} catch(Throwable t) {
			setError(getLocalizedString("UnableToUpdate") + fname);
			log(t);
			filesUpdatedOk = false;
		}
		boolean result = false;
		if(fullUpdateOk && filesUpdatedOk) {
			result = true;
		}
		return result;
	}

	/**
	 * Builds a fresh manifest with the staged sections in their order, swapping in newSection for
	 * every section with the same Name, or appending it when none matches; the result becomes the
	 * staged manifest that downloadFiles writes to disk.
	 */
	private final void updateUpdatedManifest(Properties newSection) {
		// create a new manifest
		String newFilepath = newSection.getProperty("Name");
		JarManifest tempUpdatedManifest = new JarManifest();
		// copy the already-updated files to the new manifest
		Enumeration manifestEnum = updatedManifest.getItems().elements();
		// now find the old file and replace it
		boolean matched = false;
		while(manifestEnum.hasMoreElements()) {
			Properties localSection = (Properties)manifestEnum.nextElement();
			String localFilepath = localSection.getProperty("Name");
			if(newFilepath.equals(localFilepath)) {
				// replace the old record with the new info
				tempUpdatedManifest.addSection(newSection);
				matched = true;
			} else {
				tempUpdatedManifest.addSection(localSection);
			}
			TimeSharer.yield();
		}
		if(matched == false) {
			// this was a new file not already in the updated manifest
			tempUpdatedManifest.addSection(newSection);
		}
		updatedManifest = tempUpdatedManifest;
	}

	/**
	 * Runs only when javaMenus lists menu files and this run found new jar files. It splits
	 * javaMenus at commas, builds a classpath suffix for the new jars, appends it to userClasspath
	 * and saves that, then rewrites each menu for the current operating system.
	 */
	private final void	updateMenus() {
		log("updating menus");
		String javaMenus = userProperties.getProperty("javaMenus", "");
		if(javaMenus.length() > 0) {
			// if any jar files were installed, build a list
			Enumeration jarEnum = newJarFiles.elements();
			if(jarEnum.hasMoreElements()) {
				setStatusAndLog(getLocalizedString("SettingUpMenus"));
				// create an array of menu filenames
				Vector menuFilenames = new Vector();
				// For "a,b" the loop adds a and keeps b, which the line after the loop adds.
				int index = javaMenus.indexOf(",");
				while(index != -1) {
					menuFilenames.addElement(javaMenus.substring(0, index));
					if((index + 1) < javaMenus.length()) {
						javaMenus = javaMenus.substring(index + 1);
						index = javaMenus.indexOf(",");
					} else {
						javaMenus = "";
						index = -1;
					}
				}
				menuFilenames.addElement(javaMenus);
				// add quote marks around any path with a space in it
				String newJarFileList = "";
				while(jarEnum.hasMoreElements()) {
					String jarFilename = (String)jarEnum.nextElement();
					if(jarFilename.indexOf(Space) != -1) {
						jarFilename = Quote + jarFilename + '"';
					}
					newJarFileList += File.pathSeparator;
					newJarFileList += jarFilename;
				}
				// add the new jar files to the userClasspath string in user properties
				String userClasspath = userProperties.getProperty("userClasspath", "");
				// An empty userClasspath is left as is and not saved; the menus are still
				// rewritten.
				if(userClasspath.length() > 0) {
					// Quotes around the whole list are dropped, then each element containing a
					// space is quoted on its own, so a quoted list x y.jar:z.jar is rebuilt as "x
					// y.jar":z.jar before the new jars are appended.
					if(userClasspath.startsWith(Quote) && userClasspath.endsWith(Quote)) {
						// remove the quotes
						int endIndex = userClasspath.lastIndexOf(Quote);
						userClasspath = userClasspath.substring(1, endIndex);
					}
					// parse the classpath string and add quotes where needed
					String newClasspath = "";
					index = userClasspath.indexOf(File.pathSeparator);
					while(index != -1) {
						String classpathElement = userClasspath.substring(0, index);
						if(classpathElement.indexOf(Space) != -1) {
							classpathElement = Quote + classpathElement + '"';
						}
						if(newClasspath.length() > 0) {
							newClasspath += File.pathSeparator;
						}
						newClasspath += classpathElement;
						userClasspath = userClasspath.substring(index + 1);
						index = userClasspath.indexOf(File.pathSeparator);
					}
					if(newClasspath.length() > 0) {
						newClasspath += File.pathSeparator;
					}
					newClasspath += userClasspath;
					// add the new jars to the classpath
					userClasspath = newClasspath + newJarFileList;
					// update the user properties object
					userProperties.setProperty("userClasspath", userClasspath);
					saveUserPropertyList();
					log("updated userClasspath for the auto-updated menus");
				}
				Enumeration menuEnum = menuFilenames.elements();
				while(menuEnum.hasMoreElements()) {
					String menuFilename = (String)menuEnum.nextElement();
					log("updating menu: " + menuFilename);
					updateMenu(menuFilename, newJarFileList);
				}
			}
		}
	}

	/**
	 * Windows and macOS are checked first; every other system is handled as Unix.
	 */
	private final void	updateMenu(String menuFilename, String newJarFileList) {
		if(OS.isWindows()) {
			updateWindowsMenu(menuFilename, newJarFileList);
		} else if(OS.isMac()) {
			updateMacMenu(menuFilename, newJarFileList);
		} else {
			updateUnixMenu(menuFilename, newJarFileList);
		}
	}

	/**
	 * The Windows menu is a property file whose args entry holds the java command; addJarFileList
	 * rewrites that command and the file is saved in place. Errors are logged and the remaining
	 * menus are still processed.
	 */
	private final void	updateWindowsMenu(String menuFilename, String newJarFileList) {
		try {
			File f = new File(programDir, menuFilename);
			FileInputStream in = new FileInputStream(f);
			if(in != null) {
				PropertyList menuProperties = new PropertyList();
				menuProperties.load(in);
				in.close();
				String args = menuProperties.getProperty("args", "");
				args = addJarFileList(args, newJarFileList);
				menuProperties.setProperty("args", args);
				FileOutputStream out = new FileOutputStream(f);
				menuProperties.save(out, "Menu for " + menuFilename);
				out.close();
			} else {
				log("unable to load menu properties from " + menuFilename);
			}
		} catch(Exception pe) {
			log("unable to update menu " + menuFilename);
			log(pe);
		}
	}

	/**
	 * A name ending in .command is rewritten like a Unix script; any other name is an application
	 * bundle whose Contents/Info.plist is copied to Info.plist.bak, read back from the backup and
	 * rewritten with new entries after the ClassPath key, the backup being deleted on success.
	 */
	private final void	updateMacMenu(String menuFilename, String newJarFileList) {
		if(menuFilename.endsWith(".command")) {
			File menuFile = new File(programDir, menuFilename);
			updateUnixMenu(menuFile.getPath(), newJarFileList);
		} else {
			File bundleDir = new File(programDir, menuFilename);
			File contentsDir = new File(bundleDir, "Contents");
			File infoPropertyFile = new File(contentsDir, "Info.plist");
			File oldInfoPropertyFile = new File(contentsDir, "Info.plist.bak");
			try {
				FileSystem.copyFile(infoPropertyFile, oldInfoPropertyFile);
				FileInputStream in = new FileInputStream(oldInfoPropertyFile);
				FileOutputStream out = new FileOutputStream(infoPropertyFile);
				PrintWriter pWriter = new PrintWriter(out);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				// find the classpath line
				String line = getLine(br);
				while(line != null) {
					// addJarFiles copies the array lines and returns the line that ended them,
					// which the println below then writes.
					if(line.indexOf("<key>ClassPath</key>") != -1) {
						// Write this line
						pWriter.println(line);
						// Add the new jar files
						line = addJarFiles(br, pWriter);
					}
					// Write this line
					pWriter.println(line);
					line = getLine(br);
				}
				pWriter.close();
				out.close();
				br.close();
				in.close();
				oldInfoPropertyFile.delete();
			} catch(Exception fe) {
				log("unable to update menu " + infoPropertyFile.getPath());
				log(fe);
			}
		}
	}

	/**
	 * Returns null, which ends the callers' loops, whenever the reader reports that it is not
	 * ready.
	 */
	private final String getLine(BufferedReader br) throws IOException {
		String line;
		if(br.ready()) {
			line = br.readLine();
		}
		else
		{
			line = null;
		}
		return line;
	}

	/**
	 * Copies the script to a .bak file, rewrites from the backup every line containing -cp through
	 * addJarFileList, sets mode 0754 (owner rwx, group r-x, others r--) and deletes the backup; on
	 * an exception the backup is left in place.
	 */
	private final void	updateUnixMenu(String menuFilename, String newJarFileList) {
		File menuFile = new File(programDir, menuFilename);
		File oldMenuFile = new File(programDir, menuFilename + ".bak");
		try {
			FileSystem.copyFile(menuFile, oldMenuFile);
			try(FileInputStream in = new FileInputStream(oldMenuFile); FileOutputStream out = new FileOutputStream(menuFile)) {
				PrintWriter pWriter = new PrintWriter(out);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line = getLine(br);
				while(line != null) {
					if(line.indexOf(ClasspathSwitch) != -1) {
						line = addJarFileList(line, newJarFileList);
					}
					pWriter.println(line);
					line = getLine(br);
				}
				pWriter.close();
			}
			// set unix permissions in the executable file
			UnixOS unixOS = new UnixOS();
			unixOS.chmod("0754", menuFile.getPath());
			oldMenuFile.delete();
		} catch(Exception fe) {
			log("unable to update menu " + menuFilename);
			log(fe);
		}
	}

	/**
	 * Splits the command with Exec.getCommandArray, takes the token after the first -cp as the
	 * classpath and the next one as the class name, and splices the classpath plus newJarFileList
	 * back into the text. For "java -cp a.jar Main x" and ":b.jar" the result is "java -cp
	 * a.jar:b.jar Main x". The updater's own JUpdate command, a missing switch or a missing
	 * classpath leaves the command unchanged.
	 */
	private final String	addJarFileList(String javaCommand, String newJarFileList) {
		String newCommand = javaCommand;
		// find the "-cp" classpath switch
		int index = newCommand.indexOf(ClasspathSwitch);
		if(index != -1) {
			// parse the command array and find the -cp classpath command
			String remainder = "";
			String classpath = "";
			String classname = "";
			try {
				String[] cmdArray = Exec.getCommandArray(newCommand);
				if(cmdArray != null && cmdArray.length > 0) {
					int i = 0;
					boolean found = false;
					while((i < cmdArray.length) && (found == false)) {
						if(cmdArray[i].equals(ClasspathSwitch)) {
							found = true;
						}
						i++;
					}
					if((found) && (i < cmdArray.length)) {
						classpath = cmdArray[i];
						i++;
						if(i < cmdArray.length) {
							classname = cmdArray[i];
						}
					}
				}
			} catch(Throwable e) {
				log(e);
			}
			if(classpath.length() > 0) {
				log("classpath " + classpath);
				if(classname.length() > 0 && classname.equals("com.valbeza.JExpress.Updater.JUpdate")) {
					// the updater's own menu keeps its classpath
					log("JExpress Updater menu -- don't modify classpath");
				} else {
					int classpathSwitchIndex = newCommand.indexOf(ClasspathSwitch);
					if(classpathSwitchIndex != -1) {
						// Searching from the switch onward avoids matching the same text earlier
						// in the command, such as inside the java path.
						int classpathIndex = newCommand.substring(classpathSwitchIndex).indexOf(classpath);
						if(classpathIndex != -1) {
							classpathIndex += classpathSwitchIndex;
							// leave everything else in the string intact
							index = classpathIndex + classpath.length();
							// extract the non-classpath portion of the command
							if(index < newCommand.length()) {
								// there are other arguments needing to be passed to the program
								remainder = newCommand.substring(index).trim();
								log("other arguments " + remainder);
							}
							if(classpath.startsWith(Quote) && classpath.endsWith(Quote)) {
								// remove the quotes
								int endIndex = classpath.lastIndexOf(Quote);
								classpath = classpath.substring(1, endIndex);
							}
							// update the classpath with the new jar file
							classpath += newJarFileList;
							log("classpath " + classpath);
							// construct the new command
							newCommand = newCommand.substring(0,classpathIndex);
							log("newCommand without classpath " + newCommand);
							if(newCommand.endsWith(Space) == false) {
								newCommand += ' ';
							}
							newCommand += classpath;
							log("newCommand with classpath " + newCommand);
							if(newCommand.endsWith(Space) == false) {
								newCommand += ' ';
							}
							newCommand += remainder;
							log("newCommand in full " + newCommand);
						}
					}
				}
			} else {
				log("no classpath found in command for menu: " + javaCommand);
			}
		}
		return newCommand;
	}

	/**
	 * Copies the lines after the ClassPath key until one containing <key>, </key>, </array> or
	 * </dict>, or the end of input. If an <array> line was copied and the stopping line is
	 * </array>, one <string> per new jar is written before it, with relative names anchored at
	 * $APP_PACKAGE/.. so lib/a.jar becomes $APP_PACKAGE/../lib/a.jar. The stopping line is
	 * returned for the caller to write.
	 */
	private final String	addJarFiles(BufferedReader inputReader, PrintWriter pWriter) {
		String inputLine = null;
		boolean startArrayFound = false;
		boolean done = false;
		while(!done) {
			try {
				inputLine = inputReader.readLine();
				if(inputLine != null && inputLine.indexOf("<key>") < 0 && inputLine.indexOf("</key>") < 0
						&& inputLine.indexOf("</array>") < 0 && inputLine.indexOf("</dict>") < 0) {
					pWriter.println(inputLine);
					// check for the start of the array definition
					if(inputLine.indexOf("<array>") >= 0) {
						startArrayFound = true;
					}
				}
				else
				{
					// this is either the last line or the end of a section, so quit
					done = true;
				}
			} catch(Throwable t) {
				done = true;
				inputLine = null;
				log("Unable to readLine of info.plist");
				log(t);
			}
		}
		// at the end of the array, add the jar files
		if(startArrayFound && inputLine.indexOf("</array>") >= 0) {
			Enumeration jarEnum = newJarFiles.elements();
			while(jarEnum.hasMoreElements()) {
				String jarFilename = (String)jarEnum.nextElement();
				// ./a.jar becomes $APP_PACKAGE/../a.jar, a bare "." becomes $APP_PACKAGE/.., and
				// names starting with the separator are kept as they are.
				if(jarFilename.startsWith(".")) {
					if(jarFilename.length() > 1) {
						if(jarFilename.startsWith("." + File.separator)) {
							jarFilename = "$APP_PACKAGE/.." + jarFilename.substring(1);
						} else {
							jarFilename = "$APP_PACKAGE/.." + File.separator + jarFilename;
						}
					} else {
						jarFilename = "$APP_PACKAGE/..";
					}
				} else if(!jarFilename.startsWith(File.separator)){
					jarFilename = "$APP_PACKAGE/.." + File.separator + jarFilename;
				}
				if(jarFilename.indexOf(Space) != -1) {
					jarFilename = Quote + jarFilename + '"';
				}
				pWriter.println("            <string>" + jarFilename + "</string>");
			}
		}
		else
		{
			log("unable to update the classpath: " + inputLine);
		}
		return inputLine;
	}

	/**
	 * Builds the launch line from the main class and the trimmed program arguments, quoting any
	 * with a space that is not already quoted and dropping empty ones, so Main with "a b", "" and
	 * c gives Main "a b" c. It then starts a JRE in programDir with userClasspath, jvmParameters
	 * and useJavaConsole from the user properties; errors are only logged.
	 */
	void runProgram(String mainClassName) {
		try {
			String cmd = mainClassName;
			for(int i = 0; i < programArgs.length; i++) {
				// trim the argument and quote it if it contains spaces
				String arg = programArgs[i].trim();
				if(arg.indexOf(Space) != -1 && arg.startsWith(Quote) == false) {
					arg = Quote + arg + '"';
				}
				// ignore empty arguments
				if(arg.length() > 0) {
					cmd += Space;
					cmd += arg;
				}
			}
			String classpath = userProperties.getProperty("userClasspath");
			String jvmParameters = userProperties.getProperty("jvmParameters");
			boolean useJavaConsole = userProperties.getBooleanProperty("useJavaConsole");

			log("Running: \"" + cmd + "\" in directory \"" + programDir + "\" with classpath of \"" + classpath + "\" using jvm parameters \"" + jvmParameters + "\"");
			// hide the updater panel so we can see the just-started program
			updaterPanel.setVisible(false);
			// clean up temp files
			TempFiles.delete();
			File dir = new File(programDir);
			log("Classname: " + cmd);
			if(classpath != null) {
				log("Local classpath: " + classpath);
			}
			boolean useSwing=true;
			JRE.execJRE(cmd, classpath, jvmParameters, dir, useJavaConsole, useSwing);
		} catch(Throwable e) {
			log(e);
			log(e.getMessage());
		}
	}

	/**
	 * Drops a trailing .class, so com.x.Main.class gives com.x.Main; a name without it is returned
	 * unchanged.
	 */
	String getMainClassName() {
		String mainClassName;
		mainClassName = programClass;
		if(mainClassName.endsWith(".class")) {
			// remove the .class
			int i = mainClassName.lastIndexOf('.');
			mainClassName = mainClassName.substring(0, i);
		}
		return mainClassName;
	}

	/**
	 * Centers by integer halves: on a 1920-pixel-wide screen a 600-pixel window is placed at x =
	 * 660; the container is then repainted at once.
	 */
	void centerOnScreen(Container c) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle bounds = c.getBounds();
		c.setLocation((screenSize.width - bounds.width) / 2, (screenSize.height - bounds.height) / 2);
		c.paintAll(c.getGraphics());
	}

	/**
	 * Empties both status labels; the bars also move to their current counts while counting is on.
	 */
	void clearStatusBars() {
		displaySummaryProgress("");
		displayFileProgress("");
	}

	void setAction(String msg) {
		if(action != null) {
			if(msg.length() > MaxMessageWidth) {
				msg = msg.substring(0, MaxMessageWidth) + "...";
			}
			UiLayoutUtilities.update(action, msg);
		}
	}

	void setHostLabel(String msg) {
		if(hostLabel != null) {
			if(msg.length() > MaxMessageWidth) {
				msg = msg.substring(0, MaxMessageWidth) + "...";
			}
			UiLayoutUtilities.update(hostLabel, msg);
		}
	}

	void setStatusAndLog(String msg) {
		setSummaryStatus(msg);
		log(msg);
	}

	/**
	 * The labels show the UnableToUpdate and SeeErrorsLog texts while msg itself goes only to the
	 * update log; errorReported keeps finishUpdate from adding a second message.
	 */
	void setError(String msg) {
		setSummaryStatus(getLocalizedString("UnableToUpdate"));
		setFileStatus(getLocalizedString("SeeErrorsLog"));
		log(msg);
		errorReported = true;
	}

	/**
	 * Maps WebFile status prefixes to localized texts. Order matters: "Unknown host (DNS error)"
	 * is tested before "Unknown host", and the 401 and 404 cases before the general "Bad HTTP
	 * return code: ". Those two show the text in the file label and write extra text to both logs;
	 * unmatched statuses are shown unchanged.
	 */
	void setWebStatusAndLog(String msg) {
		String statusMsg = msg;
		String extraInfo = "";
		boolean specialError = false;
		if(msg.startsWith("Ok")) {
			statusMsg = getLocalizedString("");
		} else if(msg.startsWith("Timed out")) {
			statusMsg = getLocalizedString("TimedOut");
		} else if(msg.startsWith("Data incomplete") || msg.startsWith("Error receiving data")) {
			statusMsg = getLocalizedString("ErrorGettingData");
		} else if(msg.startsWith("Unknown host (DNS error)")) {
			statusMsg = getLocalizedString("DnsError");
		} else if(msg.startsWith("Unknown host")) {
			statusMsg = getLocalizedString("UnknownHost");
		} else if(msg.startsWith("Unknown local host")) {
			statusMsg = getLocalizedString("UnknownLocalHost");
		} else if(msg.startsWith("Bad HTTP return code: ") && msg.indexOf("401") != -1) {
			statusMsg = getLocalizedString("NeedAuthorization");
			extraInfo = getLocalizedString("MissingControlFile");
			specialError = true;
		} else if(msg.startsWith("Bad HTTP return code: ") && msg.indexOf("404") != -1) {
			statusMsg = getLocalizedString("FileNotFound");
			extraInfo = getLocalizedString("GetTechSupport");
			specialError = true;
		} else if(msg.startsWith("Unable to create HTTP stream")
		|| msg.startsWith("HTTP server not available") || msg.startsWith("Bad HTTP return code: ")
		|| msg.startsWith("HTTP header incomplete") || msg.startsWith("Got invalid HTTP status: ")
		|| msg.startsWith("Bad HTTP header") || msg.startsWith("Unable to create socket")) {
			statusMsg = getLocalizedString("HttpError") + ' ' + hostName;
		}
		if(specialError) {
			// show special page instead of regular status
			setSummaryStatus(getLocalizedString("UnableToUpdate"));
			setFileStatus(statusMsg);
			logError(extraInfo);
		} else {
			setStatusAndLog(statusMsg);
		}
	}

	/**
	 * The bar moves only while the owning loop has its counting flag on; the text is shown either
	 * way.
	 */
	void displaySummaryProgress(String text) {
		if(summaryProgressBar != null) {
			if(summaryProgressCountUpdates) {
				UiLayoutUtilities.update(summaryProgressBar, summaryProgressCount);
			}
		}
		setSummaryStatus(text);
	}

	void displayFileProgress(String text) {
		if(fileProgressBar != null) {
			if(fileProgressCountUpdates) {
				UiLayoutUtilities.update(fileProgressBar, (int)fileProgressCount);
			}
		}
		setFileStatus(text);
	}

	String getLocalizedString(String key) {
		return locale.getString(key);
	}

	String extendUrl(String baseUrl, String extension) {
		String httpPrefix = "http://";
		String url = baseUrl;
		// keep the scheme the address names, such as https
		if(baseUrl.indexOf("://") == -1) {
			url = httpPrefix + baseUrl;
		}
		if(url.endsWith("/") == false) {
			url = url + '/';
		}
		url = url + extension;
		// replace spaces with %20
		int i = url.indexOf(Space);
		String replacement = "%20";
		while(i != -1) {
			String prefix = url.substring(0, i);
			String suffix = url.substring(i + 1);
			url = prefix + replacement + suffix;
			i = url.indexOf(Space);
		}
		return url;
	}

	/**
	 * Writes only to the jupdate log; the logError variants below also write to the errors log,
	 * which the constructor switched on.
	 */
	void log(String s) {
		updateLog.write(s);
	}

	void log(Throwable e) {
		updateLog.write(e);
	}

	void log(String s, Throwable e) {
		log(s);
		log(e);
	}

	void logError(String s) {
		updateLog.write(s);
		errorLog.write(s);
	}

	void logError(Throwable e) {
		updateLog.write(e);
		errorLog.write(e);
	}

	void logError(String message, Throwable e) {
		updateLog.write(message);
		updateLog.write(e);
		errorLog.write(message);
		errorLog.write(e);
	}

	/**
	 * Reads jex.control as a resource through getFileStream into a new list each time, so after
	 * any failure updateProperties is empty and every getProperty default applies. The status
	 * label is not yet set when the constructor calls this, so the status update does nothing
	 * then; loadUpdaterProperties ignores the return value.
	 */
	private final boolean loadUpdatePropertyList() {
		boolean ok = true; // assume success
		if(ok) {
			setSummaryStatus(getLocalizedString("LoadProperties"));
			updateProperties = new PropertyList();
			try {
				InputStream in = getFileStream(updatePropertiesFilename());
				if(in != null) {
					try {
						log("got properties stream");
						updateProperties.load(in);
						log("loaded properties stream");
						in.close();
						ok = true;
					} catch(Throwable t) {
						logError("Error loading update properties");
						log(t);
						ok = false;
					}
				} else {
					logError("Unable to load update properties");
					ok = false;
				}
			} catch(Exception pe) {
				log(pe);
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Reads update.control from the program's JExpress directory into a new list; a missing file
	 * leaves it empty, so downloadUrl defaults to "" and no credentials are used.
	 */
	private final boolean	loadUserPropertyList() {
		boolean ok = true;
		if(ok) {
			setSummaryStatus(getLocalizedString("LoadProperties"));
			userProperties = new PropertyList();
			try {
				FileInputStream in = new FileInputStream(userPropertiesFilename());
				if(in != null) {
					userProperties.load(in);
					in.close();
					ok = true;
				} else {
					ok = false;
					log("unable to load user properties");
				}
			} catch(Exception pe) {
				ok = false;
				log("unable to load user properties");
				log(pe);
			}
		}
		return ok;
	}

	private final String updatePropertiesFilename() {
		return "jex.control";
	}

	/**
	 * Computes the path once from tempDirFile, which configTempDir must have set, and reuses it
	 * afterwards.
	 */
	private final String userPropertiesFilename() {
		if(userPropertiesName == null || userPropertiesName.length() <= 0) {
			File f = new File(tempDirFile, "update.control");
			userPropertiesName = f.getPath();
			log("userPropertiesName " + userPropertiesName);
		}
		return userPropertiesName;
	}

	/**
	 * Authentication is used only when both values are non-empty; a name without a password leaves
	 * it off.
	 */
	boolean webPageAuthenticating() {
		boolean result = false;
		if(webPageUsername != null && webPageUsername.length() > 0 &&
				webPagePassword != null && webPagePassword.length() > 0) {
			result = true;
		}
		return result;
	}

	boolean proxyAuthenticating() {
		boolean result = false;
		if(proxyUsername != null && proxyUsername.length() > 0 &&
				proxyPassword != null && proxyPassword.length() > 0) {
			result = true;
		}
		return result;
	}

	/**
	 * WebFile callback; keeps the text after the last '/', so a URL ending in /lib/a.jar shows
	 * a.jar.
	 */
	public void setUrl(URL url) {
		filename = url.toString();
		// remove the folder path
		int i = filename.lastIndexOf("/");
		if(i >= 0) {
			filename = filename.substring(i + 1);
		}
	}

	/**
	 * Shows the percentage of a known size: 512 of 2048 bytes gives 25%; with no size yet only the
	 * file name is shown. The bar itself moves only while fileProgressCountUpdates is on.
	 */
	public void setBytesReceived(long bytesReceived) {
		fileProgressCount = bytesReceived;
		if(totalBytes > 0) {
			int percent = (int)(((float)bytesReceived / (float)totalBytes) * 100);
			String msg = filename + " (" + String.valueOf(percent) + "%,   " + String.valueOf((int)bytesReceived) + ' ' + getLocalizedString("Of") + ' ' + String.valueOf((int)totalBytes) + ')';
			displayFileProgress(msg);
		} else {
			displayFileProgress(filename);
		}
	}

	/**
	 * The bar maximum is cast to int, matching the int cast of the count in displayFileProgress.
	 */
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
		if(fileProgressBar != null) {
			fileProgressBar.setMaximum((int)totalBytes);
		}
	}

	/**
	 * Fills the bar to its maximum whatever the argument is.
	 */
	public void setDone(boolean done) {
		if(fileProgressBar != null) {
			int value = fileProgressBar.getMaximum();
			UiLayoutUtilities.update(fileProgressBar, value);
		}
	}

	public boolean getFullUpdateOk() {
		return fullUpdateOk;
	}

	public boolean updateDone() {
		return finishedUpdate;
	}

	/**
	 * Reports the newUpdater flag set by copyUpdater, which marks a staged updater jar for
	 * updateUpdater.
	 */
	public boolean needToUpdateUpdater() {
		return updateProperties.getBooleanProperty("newUpdater", false);
	}

	public JPanel getLogoPanel() {
		return logoPanel;
	}

	/**
	 * Callers hand over their labels and bars through these setters; until then every status
	 * method skips the missing component.
	 */
	public void setStatusPanel(JLabel panelStatus, JProgressBar panelSummaryProgressBar) {
		status = panelStatus;
		summaryProgressBar = panelSummaryProgressBar;
	}

	public void setFilePanel(JLabel panelFileStatus, JProgressBar panelFileProgressBar) {
		fileStatus = panelFileStatus;
		fileProgressBar = panelFileProgressBar;
	}

	public void setActionPanel(JLabel panelAction) {
		action = panelAction;
	}

	public void setHostLabel(JLabel hostLabel) {
		this.hostLabel = hostLabel;
	}

	public JPanel getUpdaterPanel() {
		return updaterPanel;
	}

	private final void initFields() {
		finishedUpdate = false;
		fullUpdateOk = false;
		filesUpdatedOk = true;
		updatedManifestFile = null;
		remoteManifestFile = null;
		summaryProgressBar = null;
		summaryProgressCountUpdates = false;
		summaryProgressCount = 0;
		fileProgressBar = null;
		fileProgressCountUpdates = false;
		fileProgressCount = 0;
		totalNewFiles = 0;
		updatePropertiesName = null;
		userPropertiesName = null;
		filesToUpdate = null;
		newJarFiles = null;
		webUpdate = true;
		errorReported = false;
	}

	/**
	 * Order matters: the temp directory and logs come first so logging works, the locale before
	 * property loading because that shows localized status, and the properties before the look and
	 * feel, panels and URL configuration that read them. When configTempDir fails, everything
	 * after it is skipped.
	 */
	public JExpressUpdater(Container container, String programClass, String[] programArgs) {
		initFields();
		boolean ok = true;
		parent = container;
		updater = this;
		// initialize updater properties
		updaterPanel = new JPanel();
		// get the program directory
		File dir = new File(System.getProperty("user.dir", "."));

		programDir = dir.getPath();
		File tempDir = new File(programDir, "JExpress");
		// Set before the two logs are created, since Log is told to use the temp directory;
		// configTempDir sets the same directory again.
		TempFiles.setDefaultDirectory(tempDir);
		Log.setUseTempDirectory(true); // write logs to the temp directory
		errorLog = new Log("errors");
		errorLog.setLogging(true);
		updateLog = new Log("jupdate");
		locale = new LocaleTranslator(".resources");
		// The array is kept by reference, so the quote stripping below also changes the caller's
		// array.
		this.programArgs = programArgs;
		// trim the class name and remove surrounding quotes
		if(programClass != null) {
			programClass = programClass.trim();
			programClass = stripDoubleQuotes(programClass);
			this.programClass = programClass;
		}
		ok = configTempDir();
		if(ok) {
			loadUpdaterProperties();
			setLookAndFeel();
			createPanel();
			configUpdaterProperties();
			log("Host name " + hostName);
			if(webUpdate) {
				log("Update URL " + updateUrl);
			} else {
				log("Update from " + updateUrl);
			}
			log("Update dir " + updateDir);
			log("Program dir " + programDir);
			if(this.programClass != null) {
				// auto-update
				log("Program main class: " + this.programClass);
			} else {
				// on-demand update
				log("Update on-demand");
			}
			log("about to parse program args");
			if(programArgs != null) {
				for(int i = 0; i < this.programArgs.length; ++i) {
					// Each argument loses one pair of surrounding quotes and is saved as
					// programArg0, programArg1 and so on in the update properties.
					this.programArgs[i] = stripDoubleQuotes(this.programArgs[i]);
					log("Arg [" + i + "] is " + this.programArgs[i]);
					updateProperties.setProperty("programArg" + String.valueOf(i), this.programArgs[i]);
				}
			}
		}
	}
}
