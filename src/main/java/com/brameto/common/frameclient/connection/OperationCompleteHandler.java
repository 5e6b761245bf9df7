package com.brameto.common.frameclient.connection;

/**
 * Called when a write has completed.
 */
public interface OperationCompleteHandler {

	/**
	 * May be passed as null to Commands.execute, which then skips it.
	 */
	void onOperationComplete();
}
