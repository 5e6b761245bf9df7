/*
 * Lazy singleton through a holder class: the instance is created when getInstance first loads the
 * holder. init prepares the SQL executor before the web executor.
 */
package com.brameto.common.command;

/**
 * Prepares the command executors before any command runs.
 */
public class CommandParams {

	private static class CommandParamsHolder {
		private static final CommandParams INSTANCE = new CommandParams();
	}

	public static CommandParams getInstance() {
		return CommandParamsHolder.INSTANCE;
	}

	private CommandParams() {
	}

	public void init() {
		SQLCommandExecutor.getInstance().init();
		WebCommandExecutor.getInstance().init();
	}
}
