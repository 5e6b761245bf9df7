package com.brameto.common.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs log tasks one after another on its own thread, so that callers never wait for the log
 * files.
 */
public class LoggerExecutor {

	/**
	 * The executor and its thread are created on the first getInstance call, once, by class
	 * initialization.
	 */
	private static class LoggerExecutorHolder {
		private static final LoggerExecutor INSTANCE = new LoggerExecutor();
	}

	public static LoggerExecutor getInstance() {
		return LoggerExecutorHolder.INSTANCE;
	}

	/**
	 * A daemon thread, so that logging never keeps the process alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Logger Thread");
		thread.setDaemon(true);
		return thread;
	});

	private LoggerExecutor() {
	}

	/**
	 * Tasks run in submission order. The queue is unbounded, so slow logging grows memory rather
	 * than blocking callers; tasks still queued at exit are lost.
	 */
	public void execute(Runnable task) {
		executor.execute(task);
	}
}
