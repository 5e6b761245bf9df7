package com.brameto.common.frameclient.connection;

import com.brameto.common.frameserver.netty.ByteArrayDecoder;

import java.util.concurrent.Executor;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * Pipeline of a client whose frames end with ETX (0x03): the ETX is taken off each frame read,
 * which the handler receives as a byte[]; frames written go out as they are, the client adding
 * its own STX and ETX.
 */
public class EnderPipelineFactory implements ChannelPipelineFactory {

	/**
	 * 1,048,576 bytes. A longer run without an ETX is rejected as too long.
	 */
	private static final int MAX_FRAME_LENGTH = 1024 * 1024;

	private static final byte[] ENDER = { 0x03 };

	private final ExecutionHandler executionHandler;

	private final ChannelUpstreamHandler handler;

	/**
	 * @param eventExecutor executor of the handler's events; null runs them on the IO threads
	 */
	public EnderPipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		this.executionHandler = eventExecutor == null ? null : new ExecutionHandler(eventExecutor);
		this.handler = handler;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		// Built per pipeline because it buffers each channel's partial frame.
		pipeline.addLast("frameDecoder", new DelimiterBasedFrameDecoder(MAX_FRAME_LENGTH,
				ChannelBuffers.wrappedBuffer(ENDER)));
		// No encoder is added, so only ChannelBuffers can be written on these channels.
		pipeline.addLast("bytesDecoder", new ByteArrayDecoder());
		// Placed after the decoders, so only the handler runs on the executor and decoding stays
		// on the IO threads.
		if (executionHandler != null) {
			pipeline.addLast("executor", executionHandler);
		}
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
