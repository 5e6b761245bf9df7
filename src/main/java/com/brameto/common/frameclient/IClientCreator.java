package com.brameto.common.frameclient;

/**
 * Builds clients by name.
 */
public interface IClientCreator {

	/**
	 * @return the client, or null when none can be built under that name
	 */
	IClient createClient(String clientName);
}
