package com.brameto.common.frameclient.connection;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.timeout.IdleState;

/**
 * The end of a client connection that the client's channel handler reports to.
 */
public interface NettyEndPoint {

	void channelExceptionCaught(Channel channel, Throwable cause);

	/**
	 * idleState tells which side went idle: READER_IDLE, WRITER_IDLE or ALL_IDLE.
	 */
	void channelIdleState(Channel channel, IdleState idleState);

	/**
	 * @param state "0" connected, "1" disconnected
	 */
	void channelStateChanged(String state, Channel channel);

	void messageRecived(Channel channel, Object message);

	void onChannelClosed(Channel channel);

	void onChannelConnected(Channel channel);
}
