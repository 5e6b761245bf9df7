package com.brameto.common.frameclient;

/**
 * Keeps the clients read from a settings file.
 */
public interface IClientManager {

	void addClient(IClient client);

	/**
	 * Reconnects the clients that are down.
	 */
	void checkClientStatus();

	IClient getClient(String clientId);

	int getClientCount();

	IClient[] getClientList();

	/**
	 * Builds and starts the clients of etc/configFile.
	 */
	void init(String configFile);

	IClient removeClient(String clientId);
}
