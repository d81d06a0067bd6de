/*
 * Static logging facade that sends each message to Android's logcat, gated by per-level flags, and
 * also to a log4j file once initLogger has run. The flags are computed once from logLevel when the
 * class loads, while the file copy is filtered only by log4j's own DEBUG root level. Each level
 * has overloads with an explicit tag or the default tag, and some take a Throwable.
 */
package com.mibetro.midrive.base.util;

import android.content.Context;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogUtil {
	/**
	 * Null until initLogger runs; every log method checks it, so calls made before init reach
	 * logcat only.
	 */
	public static Logger logger;

	public static String defaultTag = "MDApp";
	/**
	 * Drives the flags below: at 5 every flag is true, and at 3 info and warn stay on while
	 * verbose (3 > 4) and debug (3 > 3) are off. Changing logLevel later does not recompute them.
	 */
	public static int logLevel = 5;

	public static boolean verboseEnabled = logLevel > 4;
	public static boolean debugEnabled = logLevel > 3;
	public static boolean infoEnabled = logLevel > 2;
	public static boolean warnEnabled = logLevel > 1;
	public static boolean errorEnabled = true;

	/**
	 * Only the first call configures anything. The file sits in a MiDriveMijiaApp cache directory
	 * from NetworkUtils, rolls over at 1 MiB and keeps 3 backups, and the logcat appender is off
	 * so file output does not repeat the direct Log calls.
	 */
	public static void initLogger(Context context) {
		if (logger == null) {
			LogConfigurator logConfigurator = new LogConfigurator();
			new Date();
			File logDir = NetworkUtils.getDiskCacheDir(context, "MiDriveMijiaApp");
			logConfigurator.setFileName(new File(logDir, "midrive.log").getAbsolutePath());
			logConfigurator.setRootLevel(Level.DEBUG);
			logConfigurator.setLevel("org.apache", Level.DEBUG);
			logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
			logConfigurator.setLogCatPattern("%m%n");
			logConfigurator.setMaxFileSize(1024 * 1024);
			logConfigurator.setMaxBackupSize(3);
			logConfigurator.setImmediateFlush(true);
			logConfigurator.setUseLogCatAppender(false);
			logConfigurator.setUseFileAppender(true);
			logConfigurator.setResetConfiguration(true);
			logConfigurator.setInternalDebugging(false);
			logConfigurator.configure();
			logger = Logger.getLogger(LogUtil.class);
		}
	}

	public static void verbose(String tag, String msg) {
		if (verboseEnabled) {
			// Logcat gets an empty string for a null message, while the file line is built by
			// concatenation and so reads as tag--null.
			Log.v(tag, msg == null ? "" : msg);
		}
		if (logger != null) {
			// The file copy is written at info level and does not depend on verboseEnabled.
			logger.info(tag + "--" + msg);
		}
	}

	public static void verbose(String msg) {
		if (verboseEnabled) {
			Log.v(defaultTag, msg == null ? "" : msg);
		}
		if (logger != null) {
			logger.info(msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (debugEnabled) {
			Log.d(tag, msg == null ? "" : msg);
		}
		if (logger != null) {
			logger.debug(tag + "--" + msg);
		}
	}

	public static void debug(String tag, String msg, Throwable tr) {
		if (debugEnabled) {
			Log.d(tag, msg == null ? "" : msg, tr);
		}
		if (logger != null) {
			logger.debug(tag + "--" + msg, tr);
		}
	}

	public static void debug(String msg) {
		if (debugEnabled) {
			Log.d(defaultTag, msg == null ? "" : msg);
		}
		if (logger != null) {
			logger.debug(msg);
		}
	}

	public static void debug(String msg, Throwable tr) {
		if (debugEnabled) {
			Log.d(defaultTag, msg == null ? "" : msg, tr);
		}
		if (logger != null) {
			logger.debug(msg, tr);
		}
	}

	public static void error(String tag, String msg) {
		if (errorEnabled) {
			Log.e(tag, msg == null ? "" : msg);
		}
		if (logger != null) {
			logger.error(tag + "--" + msg);
		}
	}

	public static void error(String tag, String msg, Throwable tr) {
		if (errorEnabled) {
			Log.e(tag, msg == null ? "" : msg, tr);
		}
		if (logger != null) {
			logger.error(tag + "--" + msg, tr);
		}
	}

	public static void error(String msg, Throwable tr) {
		if (errorEnabled) {
			Log.e(defaultTag, msg == null ? "" : msg, tr);
		}
		if (logger != null) {
			logger.error(msg, tr);
		}
	}

	public static void warn(String tag, String msg) {
		if (warnEnabled) {
			Log.w(tag, msg == null ? "" : msg);
		}
		if (logger != null) {
			logger.warn(tag + "--" + msg);
		}
	}

	public static void warn(String msg) {
		if (warnEnabled) {
			Log.w(defaultTag, msg == null ? "" : msg);
		}
		if (logger != null) {
			logger.warn(msg);
		}
	}

}
