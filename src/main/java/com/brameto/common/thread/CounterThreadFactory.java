package com.brameto.common.thread;

/**
 * Counts the threads of one task pool into their names, e.g. "Frame-Decode-Task1".
 */
public class CounterThreadFactory extends NamedThreadFactory {

	/**
	 * name is the thread name prefix; numbering starts at 1.
	 */
	public CounterThreadFactory(String name) {
		super(name);
	}
}
