package com.brameto.common.log;

/**
 * One message to log, written when the logger executor runs it.
 */
public class LogTask implements Runnable {

	/** Level of an information message */
	public static final int INFO = 1;

	/** Level of an error message */
	public static final int ERROR = 2;

	/** Level of a debug message */
	public static final int DEBUG = 3;

	private final Log4jLogger logger;

	private final String message;

	private final int level;

	/**
	 * @param level 1 info, 2 error, 3 debug
	 */
	public LogTask(Log4jLogger logger, String message, int level) {
		this.logger = logger;
		this.message = message;
		this.level = level;
	}

	@Override
	public void run() {
		// The log4j level check runs here, on the logger thread, so a message of a disabled level
		// still costs a queued task.
		switch (level) {
		case INFO:
			logger.info(message);
			break;
		case ERROR:
			logger.error(message);
			break;
		// Any level other than 1 or 2, not only 3, is logged as debug.
		default:
			logger.debug(message);
			break;
		}
	}
}
