package com.brameto;

import java.io.File;

/**
 * Settings shared by the server and its framework.
 */
public class GlobalParam {

	/**
	 * The platform's path separator, used to build the paths under etc/ and the log paths.
	 */
	public static final String PATH_SEP = File.separator;

	/**
	 * Log mode; 3 turns off the logging of every frame sent and received.
	 */
	public static int LOG_MODE = 1;
}
