package com.brameto.common.command;

/**
 * A unit of work that a command executor runs.
 */
public interface ICommand {

	/**
	 * run's object is null from the web executor, so check it before casting.
	 */
	String getName();

	/**
	 * @param object what the executor hands to the command: a DbOperator from the SQL executor,
	 *            null from the web executor
	 * @return whether the command succeeded
	 */
	Boolean run(Object object);
}
