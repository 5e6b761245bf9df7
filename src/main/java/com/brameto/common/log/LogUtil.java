/*
 * Each helper wraps the given log4j logger in a Log4jLogger and queues a LogTask at the matching
 * level on the single logger thread, so the caller does not wait for the write.
 */
package com.brameto.common.log;

import org.apache.log4j.Logger;

/**
 * Short forms of the log tasks for a logger.
 */
public class LogUtil {

	public static void LogDebug(Logger logger, String message) {
		LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), message, LogTask.DEBUG));
	}

	public static void LogError(Logger logger, String message) {
		LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), message, LogTask.ERROR));
	}

	public static void LogInfo(Logger logger, String message) {
		LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), message, LogTask.INFO));
	}
}
