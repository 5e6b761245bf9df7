package com.brameto.common.frameclient.connection;

/**
 * Called when a write has failed.
 */
public interface OperationFailureHandler {

	/**
	 * May be passed as null to Commands.execute, which then skips it.
	 */
	void onOperationFailure();
}
