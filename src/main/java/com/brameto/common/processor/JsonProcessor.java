/*
 * Connect and disconnect events first update the channel manager, then log, then reach the request
 * handler. The handler therefore sees a channel that is already registered on connect and already
 * removed on disconnect. Received messages are logged by length and passed on unchanged. Idle
 * events and exceptions are only logged, IO exceptions at debug level, and write completion does
 * nothing.
 */
package com.brameto.common.processor;

import com.brameto.common.ChannelManager;
import com.brameto.common.RequestHandler;

import java.io.IOException;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Keeps the channels of the JSON server in its channel manager and hands every request and
 * connection change to its request handler.
 */
public class JsonProcessor extends BaseProcessor {

	private final ChannelManager channelManager;

	private final RequestHandler requestHandler;

	public JsonProcessor(RequestHandler requestHandler, ChannelManager channelManager) {
		this.requestHandler = requestHandler;
		this.channelManager = channelManager;
	}

	@Override
	public void onChannelConnected(Channel channel) throws Exception {
		addChannel(channel);
		logOnChannelConnected(channel);
		requestHandler.onChannelConnected(channel);
	}

	@Override
	public void onChannelDisconnected(Channel channel) throws Exception {
		removeChannel(channel);
		logOnChannelDisconnected(channel);
		requestHandler.onChannelDisconnected(channel);
	}

	@Override
	public void onChannelIdle(Channel channel, IdleStateEvent e) throws Exception {
		logOnChannelIdel(channel, e);
	}

	@Override
	public void onExceptionCaught(Channel channel, Throwable cause) throws Exception {
		if (cause instanceof IOException) {
			logOnIOExceptionCaught(channel, cause);
		} else {
			logOnExceptionCaught(channel, cause);
		}
	}

	@Override
	public void onMessageReceived(Channel channel, Object message) throws Exception {
		logOnMessageReceived(channel, message);
		requestHandler.handleRequest(channel, message);
	}

	@Override
	public void onWriteComplete(Channel channel) throws Exception {
	}

	@Override
	protected void addChannel(Channel channel) {
		channelManager.addChannel(channel);
	}

	@Override
	protected void removeChannel(Channel channel) {
		// The channel is added as an object but removed by its id in decimal text: id 42 is
		// removed as "42".
		channelManager.removeChannel(String.valueOf(channel.getId()));
	}
}
