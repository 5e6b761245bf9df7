/*
 * Netty 3 channel handler that forwards each connect, disconnect, idle, exception, message and
 * write-complete event to one MessageProcessor. It passes along the channel and the event's
 * payload. It adds no logic of its own, so how frames are handled depends wholly on the processor.
 */
package com.brameto.common.frameserver;

import com.brameto.common.processor.MessageProcessor;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Hands every event of the server's channels to its message processor. One handler serves all
 * channels, so it keeps no state of its own.
 */
public class FrameChannelHandler extends IdleStateAwareChannelHandler {

	/**
	 * Shared by every channel of the server, so the processor may be called from several IO
	 * threads at once.
	 */
	private final MessageProcessor processor;

	public FrameChannelHandler(MessageProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		processor.onChannelConnected(ctx.getChannel());
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		processor.onChannelDisconnected(ctx.getChannel());
	}

	/**
	 * Netty calls this only when an IdleStateHandler earlier in the pipeline fires idle events.
	 */
	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
		processor.onChannelIdle(ctx.getChannel(), e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Only the cause is passed on; the channel stays open unless the processor closes it.
		processor.onExceptionCaught(ctx.getChannel(), e.getCause());
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		processor.onMessageReceived(ctx.getChannel(), e.getMessage());
	}

	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) throws Exception {
		processor.onWriteComplete(ctx.getChannel());
	}
}
