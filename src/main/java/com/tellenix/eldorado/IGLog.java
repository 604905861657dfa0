/*
 * Routes this program's log output through logback, configured in code instead of from a file.
 * configureLogbackDirectly should run first: it resets the logger context, builds three appenders
 * (a file on external storage, logcat and a SplunkAppender), attaches them to the root logger and
 * opens it to every level. After that, log writes one message at a numbered level and setLogLevel
 * raises the root threshold. The two use different numberings, so 6 means error to log but info to
 * setLogLevel.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.os.Environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IGLog {
	private static final Logger logger = LoggerFactory.getLogger(IGLog.class);
	private static final boolean VERBOSE_HTTP_LOGGING = false;

	/**
	 * Levels accepted by setLogLevel; any other number falls back to DEBUG there.
	 */
	private static final int IGLOG_Debug = 7;
	private static final int IGLOG_Info = 6;
	private static final int IGLOG_Warn = 4;
	private static final int IGLOG_Error = 3;
	private static final boolean enableLogging = true;
	private static String currentLogFile;

	// loglevel: 2 trace, 3 debug, 4 info, 5 warn, 6 error
	public static void log(int loglevel, String message) {
		// Unknown levels, such as 0 or 7, are logged at info.
		switch (loglevel) {
		case 2:
			logger.trace(message);
			break;
		case 3:
			logger.debug(message);
			break;
		case 4:
			logger.info(message);
			break;
		case 5:
			logger.warn(message);
			break;
		case 6:
			logger.error(message);
			break;
		default:
			logger.info(message);
			break;
		}
	}

	public static void configureLogbackDirectly(Activity activity) {
		// reset the default context (which may already have been initialized)
		// since we want to reconfigure it
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Resetting drops the appenders of any earlier configuration, so calling this again
		// replaces the outputs instead of duplicating them; when enableLogging is false the
		// context is left with none.
		lc.reset();

		if (!enableLogging) {
			return;
		}

		// setup FileAppender
		PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
		fileEncoder.setContext(lc);
		// Pads the thread name to 13 and the level to 5 characters, abbreviates the logger name
		// toward 20 characters and appends full stack traces.
		fileEncoder.setPattern("%d{HH:mm:ss.SSS} [%-13thread] %-5level %logger{20} - %msg%n%ex{full}");
		fileEncoder.start();

		FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
		fileAppender.setContext(lc);

		String packageName = activity.getPackageName();

		// Set the log file under the package directory on external storage
		currentLogFile = Environment.getExternalStorageDirectory() + "/" + packageName + "/eldorado.log";
		fileAppender.setFile(currentLogFile);
		// The file is truncated on each configuration, so it holds only the current run.
		fileAppender.setAppend(false);
		fileAppender.setEncoder(fileEncoder);
		fileAppender.start();

		// setup LogcatAppender
		PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
		logcatEncoder.setContext(lc);
		logcatEncoder.setPattern("[%thread] %msg%n%ex{full}");
		logcatEncoder.start();

		LogcatAppender logcatAppender = new LogcatAppender();
		logcatAppender.setContext(lc);
		logcatAppender.setEncoder(logcatEncoder);
		logcatAppender.start();

		// setup SplunkAppender
		PatternLayoutEncoder splunkEncoder = new PatternLayoutEncoder();
		splunkEncoder.setContext(lc);
		// Prefixes each message with the caller's source file and line, and adds a shortened stack
		// trace.
		splunkEncoder.setPattern("%file:%line, %msg%n%ex{short}");
		splunkEncoder.start();

		SplunkAppender splunkAppender = new SplunkAppender();
		splunkAppender.setContext(lc);
		splunkAppender.setEncoder(splunkEncoder);
		splunkAppender.start();

		// add the newly created appenders to the root logger;
		// qualify Logger to disambiguate from org.slf4j.Logger
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		root.addAppender(fileAppender);
		root.addAppender(logcatAppender);
		root.addAppender(splunkAppender);
		// ALL lets every event reach the appenders until setLogLevel narrows it.
		root.setLevel(Level.ALL);
	}

	public static void setLogLevel(int loglevel) {
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		Level level;
		switch (loglevel) {
		case IGLOG_Debug:
			level = Level.DEBUG;
			break;
		case IGLOG_Info:
			level = Level.INFO;
			break;
		case IGLOG_Warn:
			level = Level.WARN;
			break;
		case IGLOG_Error:
			level = Level.ERROR;
			break;
		default:
			level = Level.DEBUG;
			break;
		}
		root.setLevel(level);
	}

	public static String getCurrentLogFile() {
		// Null until configureLogbackDirectly has run.
		return currentLogFile;
	}

	public static boolean VERBOSE_HTTP_LOGGING() {
		return VERBOSE_HTTP_LOGGING;
	}
}
