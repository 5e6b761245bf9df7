package com.brameto.common.frameclient.connection;

import org.jboss.netty.channel.Channel;

/**
 * Receives what happens on a client's connection.
 */
public interface NettyEventHandler {

	/**
	 * @param message one frame, a byte[] or a String
	 */
	void messageReceived(Channel channel, Object message);

	/**
	 * These channel-level calls carry the channel; the connection-level ones below carry none.
	 */
	void onChannelClosed(Channel channel);

	void onChannelConnected(Channel channel);

	void onConnectFailed();

	void onConnectionClosed();

	void onConnectionOpen();
}
