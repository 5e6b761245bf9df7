package com.brameto.common.processor;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Receives every event of a server's channels from its channel handler.
 */
public interface MessageProcessor {

	void onChannelConnected(Channel channel) throws Exception;

	void onChannelDisconnected(Channel channel) throws Exception;

	/**
	 * e carries the idle state reached: reader, writer or all idle.
	 */
	void onChannelIdle(Channel channel, IdleStateEvent e) throws Exception;

	void onExceptionCaught(Channel channel, Throwable cause) throws Exception;

	/**
	 * @param message one frame, a byte[]
	 */
	void onMessageReceived(Channel channel, Object message) throws Exception;

	void onWriteComplete(Channel channel) throws Exception;
}
