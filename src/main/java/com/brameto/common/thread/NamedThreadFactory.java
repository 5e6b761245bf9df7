package com.brameto.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes with its prefix and a running number, e.g. "worker thread 1".
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;

	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// No separator is added: prefix "worker" gives "worker1". Threads inherit daemon status
		// from the creating thread.
		return new Thread(runnable, prefix + threadNumber.getAndIncrement());
	}
}
