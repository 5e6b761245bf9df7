package com.brameto.common.frameclient;

import org.jboss.netty.bootstrap.ClientBootstrap;

/**
 * Holds the Netty bootstraps the clients connect with.
 */
public interface IBootstrapManager {

	/**
	 * @return the bootstrap for clients of that name, or null
	 */
	ClientBootstrap getClientBootstrap(String clientName);

	void init();
}
