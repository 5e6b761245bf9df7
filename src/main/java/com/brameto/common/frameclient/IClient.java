package com.brameto.common.frameclient;

/**
 * A client of a remote server.
 */
public interface IClient {

	void disconnect();

	/**
	 * Connects again when the connection is down.
	 */
	void doReconnected();

	String getId();

	Boolean isConnected();

	void send(byte[] content);

	void start(String clientId, String serverHost, int serverPort, String clientName,
			IBootstrapManager bootstrapManager);
}
