package com.brameto.common;

import org.jboss.netty.channel.Channel;

/**
 * Handles the messages a processor receives on its channels.
 */
public interface RequestHandler {

	/**
	 * message is whatever the channel's pipeline hands up.
	 */
	void handleRequest(Channel channel, Object message);

	void onChannelConnected(Channel channel);

	void onChannelDisconnected(Channel channel);
}
