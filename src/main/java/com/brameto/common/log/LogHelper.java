package com.brameto.common.log;

import com.brameto.GlobalParam;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j from an XML file under etc/.
 */
public class LogHelper {

	private static final Logger logger = Logger.getLogger(LogHelper.class);

	/**
	 * Hands the three log paths to the configuration as the system properties simba.verbose.log,
	 * simba.access.log and simba.error.log, which the file names as ${simba.verbose.log} and so
	 * on, then reads etc/configFile.
	 */
	public static void configure(String configFile, String verbosePath, String accessPath, String errorPath) {
		// These must be set before the file is read, or its ${simba.*.log} placeholders have no
		// value.
		System.setProperty("simba.verbose.log", verbosePath);
		System.setProperty("simba.access.log", accessPath);
		System.setProperty("simba.error.log", errorPath);
		// The etc path is relative to the working directory.
		DOMConfigurator.configure("etc" + GlobalParam.PATH_SEP + configFile);
	}

	/**
	 * Queued to the logger thread, so it returns before the message is written.
	 */
	public static void error(String message) {
		LogUtil.LogError(logger, message);
	}
}
