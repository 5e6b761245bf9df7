/*
 * Plain holder of two address and port pairs, one for the frame server and one for the JSON
 * server, each read and written through a getter and setter pair.
 */
package com.brameto.common;

/**
 * Addresses and ports of the frame server and the JSON server.
 */
public class DefaultServerInfo {

	/**
	 * Null until set.
	 */
	private String defaultServerAddress;

	/**
	 * Defaults to 0 until set; nothing here checks the port range.
	 */
	private int defaultServerPort;

	private String jsonServerAddress;

	private int jsonServerPort;

	public String getDefaultServerAddress() {
		return defaultServerAddress;
	}

	public int getDefaultServerPort() {
		return defaultServerPort;
	}

	public String getJsonServerAddress() {
		return jsonServerAddress;
	}

	public int getJsonServerPort() {
		return jsonServerPort;
	}

	public void setDefaultServerAddress(String defaultServerAddress) {
		this.defaultServerAddress = defaultServerAddress;
	}

	public void setDefaultServerPort(int defaultServerPort) {
		this.defaultServerPort = defaultServerPort;
	}

	public void setJsonServerAddress(String jsonServerAddress) {
		this.jsonServerAddress = jsonServerAddress;
	}

	public void setJsonServerPort(int jsonServerPort) {
		this.jsonServerPort = jsonServerPort;
	}
}
