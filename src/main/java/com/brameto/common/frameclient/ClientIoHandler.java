/*
 * Client-side Netty handler that turns channel events into calls on the NettyConnection stored as
 * the channel's attachment. Each callback reads the attachment, returns quietly when none is set,
 * and forwards the channel together with the event data: connect, disconnect, idle state,
 * exception cause or received message. Exceptions thrown while forwarding, including a failed cast
 * when the attachment is another type, are caught so they do not propagate up the pipeline; only
 * messageReceived logs them. The connection must be attached to the channel before events arrive,
 * otherwise those events are dropped.
 */
package com.brameto.common.frameclient;

import com.brameto.common.frameclient.connection.NettyConnection;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Client Io Handler
 * 
 */
public class ClientIoHandler extends IdleStateAwareChannelHandler {

	/** Event:Connected */
	public static final String CHANNEL_CONNECT = "0";

	/** Event:Disconnected */
	public static final String CHANNEL_DISCONNECT = "1";

	/** Logger */
	protected static final Logger logger = Logger.getLogger(ClientIoHandler.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.netty.channel.SimpleChannelHandler#channelConnected(org.jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Channel channel = ctx.getChannel();
		try {
			// A channel without an attachment, for example one that connects before the attachment
			// is set, is ignored.
			NettyConnection connection = (NettyConnection) channel.getAttachment();
			if (connection == null) {
				return;
			}
			// The connection first receives the channel itself, then the CHANNEL_CONNECT state
			// code "0".
			connection.onChannelConnected(channel);
			connection.channelStateChanged(CHANNEL_CONNECT, channel);
		} catch (Exception ex) {
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.netty.channel.SimpleChannelHandler#channelDisconnected(org.jboss.netty.channel.ChannelHandlerContext
	 * , org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Channel channel = ctx.getChannel();
		try {
			NettyConnection connection = (NettyConnection) channel.getAttachment();
			if (connection == null) {
				return;
			}
			// Disconnect only reports the CHANNEL_DISCONNECT code "1"; there is no counterpart to
			// the onChannelConnected call.
			connection.channelStateChanged(CHANNEL_DISCONNECT, channel);
		} catch (Exception ex) {
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler#channelIdle(org.jboss.netty.channel.
	 * ChannelHandlerContext, org.jboss.netty.handler.timeout.IdleStateEvent)
	 */
	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {

		// The idle state (reader, writer or all idle) is passed through unchanged; which states
		// occur depends on the idle handler configured in the pipeline.
		IdleState state = e.getState();
		Channel channel = ctx.getChannel();
		try {
			NettyConnection connection = (NettyConnection) channel.getAttachment();
			if (connection == null) {
				return;
			}
			connection.channelIdleState(channel, state);
		} catch (Exception ex) {
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.netty.channel.SimpleChannelHandler#exceptionCaught(org.jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ExceptionEvent)
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Throwable cause = e.getCause();
		Channel channel = ctx.getChannel();
		try {
			NettyConnection connection = (NettyConnection) channel.getAttachment();
			if (connection == null) {
				return;
			}
			// The cause goes to the connection, and any exception from that call is swallowed
			// silently, so this handler does not close the channel itself.
			connection.channelExceptionCaught(channel, cause);
		} catch (Exception ex) {
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.netty.channel.SimpleChannelHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.MessageEvent)
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		try {
			Object message = e.getMessage();
			Channel ch = ctx.getChannel();
			NettyConnection connection = (NettyConnection) ch.getAttachment();
			if (connection == null) {
				return;
			}
			// Unlike the other handlers, failures here are logged as errors rather than swallowed
			// silently.
			connection.messageRecived(ch, message);
		} catch (Exception ex) {
			// Logging is queued on LoggerExecutor as an ERROR task, and only the exception message
			// is recorded, not the stack trace.
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jboss.netty.channel.SimpleChannelHandler#writeComplete(org.jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.WriteCompletionEvent)
	 */
	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) throws Exception {
	}
}
