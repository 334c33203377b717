/*
 * Decides whether a fixed period, 30 days unless changed, has passed since a start time kept as
 * one long of epoch milliseconds in a small file. isExpired picks one file location by platform
 * and directory checks. fileExpired then either reads the stored time or, when the file is absent,
 * writes the current time, so the first check starts the period. Each read or write also stores
 * that time in timeThen, which daysLeft uses to turn the remaining milliseconds into whole days.
 */
package com.valbeza.util;

import com.valbeza.runtime.OS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class Expiration {
    /**
     * Durations are in milliseconds; for example OneDay is 24 × 3,600,000 = 86,400,000.
     */
    public final static long OneSecond = 1000L;
    public final static long OneMinute = 60000L;
    public final static long OneHour = 3600000L;
    public final static long OneDay = 86400000L;

    final static String WindowsExpiryFilename = "msxrvm.drv";
    final static String UnixExpiryFilename = ".msxrvm";
    /**
     * 30 × 86,400,000 gives 2,592,000,000 milliseconds.
     */
    final static long DefaultExpirationPeriod = 30L * OneDay;

    long expirationPeriod;
    /**
     * Start time from the most recent file read or write; it stays zero until a check has reached
     * the file.
     */
    long timeThen;

    /**
     * Takes milliseconds and affects only later checks, because the stored start time is left
     * unchanged.
     */
    public void setExpirationPeriod(long newPeriod) {
        expirationPeriod = newPeriod;
    }

    // Check if the expiration period has passed since the time stored in the expiry file.
    public boolean isExpired() {
        boolean expired = false;

        // The canonical form is tried first, and if that throws, the absolute path is used, so a
        // path string is always available.
        File f = new File(System.getProperty("java.home", ""), "bin");
        String javaHomeBin;
        try {
            javaHomeBin = f.getCanonicalPath();
        } catch (Throwable t) {
            javaHomeBin = f.getAbsolutePath();
        }

        f = new File(System.getProperty("user.home", ""));
        String userHome;
        try {
            userHome = f.getCanonicalPath();
        } catch (Throwable t) {
            userHome = f.getAbsolutePath();
        }

        // C:\Windows is tried first, then C:\WINNT, each only if that directory exists. A later
        // location is consulted only when the earlier one neither reported expiry nor already
        // holds the file. After those come java.home/bin, user.home and finally the working
        // directory, and the first one that passes dirOk is used.
        if (OS.isWindows()) {
            if (fileExists(getWin95Directory())) {
                expired = fileExpired(getWin95Directory()+File.separator+WindowsExpiryFilename);
            }
            if (!expired && !fileExists(getWin95Directory()+File.separator+WindowsExpiryFilename)) {
                if (fileExists(getWinNTDirectory())) {
                    expired = fileExpired(getWinNTDirectory()+File.separator+WindowsExpiryFilename);
                }
                if (!expired && !fileExists(getWinNTDirectory()+File.separator+WindowsExpiryFilename)) {
                    if (dirOk(javaHomeBin)) {
                        expired = fileExpired(javaHomeBin+File.separator+WindowsExpiryFilename);
                    } else if (dirOk(userHome)) {
                        expired = fileExpired(userHome+File.separator+WindowsExpiryFilename);
                    } else {
                        expired = fileExpired(WindowsExpiryFilename);
                    }
                }
            }
        } else {
            // Other systems skip the fixed Windows directories and use the same fallback order
            // with a dot-prefixed name.
            if (dirOk(javaHomeBin)) {
                expired = fileExpired(javaHomeBin+File.separator+UnixExpiryFilename);
            } else if (dirOk(userHome)) {
                expired = fileExpired(userHome+File.separator+UnixExpiryFilename);
            } else {
                expired = fileExpired(UnixExpiryFilename);
            }
        }
        return expired;
    }

    public int daysLeft() {
        long days = 0L;
        long now = (new Date()).getTime();
        // isExpired refreshes timeThen before it is used. For example, with 30 days and a start
        // 10.5 days ago, 19.5 days remain and integer division gives 19; once expired, 0 is
        // returned.
        if (!isExpired()) {
            long timeSince = now-timeThen;
            long timeLeft = expirationPeriod - timeSince;
            days = timeLeft/OneDay;
        }
        return (int)days;
    }

    // Check if the expiration period has passed since the time stored in the file;
    // if the file doesn't exist, create it with the current time.
    private final boolean fileExpired(String pathname) {
        boolean expired = false;

        // Any failure before the comparison, such as a file shorter than eight bytes, is swallowed
        // and leaves the result false.
        try {
            Date dateNow = new Date();
            if (fileExists(pathname)) {
                FileInputStream fis = new FileInputStream(pathname);
                DataInputStream dis = new DataInputStream(fis);
                timeThen = dis.readLong();

                // Expiry needs now to be strictly after start plus period, so the exact boundary
                // instant still counts as valid.
                Date expirationDate = new Date(timeThen+expirationPeriod);
                expired = dateNow.after(expirationDate);

                dis.close();
                fis.close();
            } else {
                // A missing file is created here, so this branch starts the period at the current
                // time.
                FileOutputStream fos = new FileOutputStream(pathname);
                DataOutputStream dos = new DataOutputStream(fos);

                long now = dateNow.getTime();
                dos.writeLong(now);
                timeThen = now;

                dos.close();
                fos.close();
            }
        } catch (Throwable t) {
        }
        return expired;
    }

    private final boolean fileExists(String filename) {
        return new File(filename).exists();
    }

    // Check if the directory exists and is writable by us
    private final boolean dirOk(String dirname) {
        boolean ok = false;
        if (fileExists(dirname)) {
            try {
                // Writability is probed by creating and then deleting an empty file in the
                // directory, and any exception counts as not usable.
                File f = new File(dirname, "zos.zos");
                FileOutputStream fos = new FileOutputStream(f.getPath());
                DataOutputStream dos = new DataOutputStream(fos);
                dos.close();
                fos.close();
                f.delete();
                ok = true;
            } catch (Throwable t) {
            }
        }
        return ok;
    }

    /**
     * Return the Win95 "%windir%" directory where this file should be written
     */
    private final String getWin95Directory() {
        // The path is built with File.separator, so it reads C:\Windows only where the separator
        // is a backslash.
        return new StringBuffer("C:").append(File.separator).append("Windows").toString();
    }

    /**
     * Return the WinNT "%winnt%" directory where it should be written
     */
    private final String getWinNTDirectory() {
        return new StringBuffer("C:").append(File.separator).append("WINNT").toString();
    }

    /**
     * Called from the constructor, so every instance starts with the 30-day default until
     * setExpirationPeriod changes it.
     */
    private final void initDefaults() {
        expirationPeriod = DefaultExpirationPeriod;
    }

    public Expiration() {
        initDefaults();
    }
}
