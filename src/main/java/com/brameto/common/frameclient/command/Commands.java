package com.brameto.common.frameclient.command;

import com.brameto.common.frameclient.connection.OperationCompleteHandler;
import com.brameto.common.frameclient.connection.OperationFailureHandler;

/**
 * Runs the handlers given for the end of a write; a null handler is skipped.
 */
public class Commands {

	/**
	 * The null checks let callers pass a handler only where they need one.
	 */
	public static void execute(OperationCompleteHandler handler) {
		if (handler != null) {
			handler.onOperationComplete();
		}
	}

	public static void execute(OperationFailureHandler handler) {
		if (handler != null) {
			handler.onOperationFailure();
		}
	}
}
