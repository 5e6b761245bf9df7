package com.brameto.server;

/**
 * Starts the sorter server from the directory that holds etc/. The first argument is the run
 * mode: "debug", or anything else (or nothing) for verbose.
 */
public class ServerMain {

	public static void main(String[] args) {
		// Arguments after the first are ignored; the run mode is set before init runs.
		ServerManager.getInstance().setRunMode(args.length > 0 ? args[0] : "verbose");
		ServerManager.getInstance().init();
	}

}
