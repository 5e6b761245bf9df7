package com.brameto.common.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds the task pools of the server.
 */
public class CommonExecutorFactory {

	/**
	 * A pool of size threads taking its tasks from the given queue.
	 */
	public static ExecutorService newFixedThreadPool(int size, ThreadFactory factory, BlockingQueue<Runnable> queue) {
		// Core and maximum are both size, so the pool never grows; when a bounded queue is full,
		// execute throws RejectedExecutionException.
		return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, queue, factory);
	}
}
