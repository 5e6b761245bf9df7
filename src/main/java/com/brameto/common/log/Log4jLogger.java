package com.brameto.common.log;

import org.apache.log4j.Logger;

/**
 * The log4j logger a log task writes to.
 */
public class Log4jLogger {

	private final Logger logger;

	/**
	 * Each call logs at once on the calling thread; LogTask moves it to the logger thread.
	 */
	public Log4jLogger(Logger logger) {
		this.logger = logger;
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void info(String message) {
		logger.info(message);
	}
}
