/*
 * Contract for running one ICommand and reporting its success as a Boolean.
 */
package com.brameto.common.command;

/**
 * Runs commands.
 */
public interface ICommandExecutor {

	Boolean executeCmd(ICommand command);
}
