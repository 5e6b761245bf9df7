package com.brameto.common.delimiterserver.netty;

import com.brameto.common.frameserver.netty.ByteArrayDecoder;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * Pipeline of the DelimiterServer: frames end with NUL, as frameclient.connection.Channels writes
 * them; the NUL is taken off each frame read, which the handler receives as a byte[]. Strings
 * written, as by Channels.write, are encoded; the writer adds the NUL.
 */
public class DelimiterPipelineFactory implements ChannelPipelineFactory {

	/**
	 * 1024 * 1024 = 1,048,576 bytes. A longer run without a NUL fails with TooLongFrameException.
	 */
	private static final int MAX_FRAME_LENGTH = 1024 * 1024;

	private final ExecutionHandler executionHandler;

	private final ChannelUpstreamHandler handler;

	/**
	 * @param eventExecutor executor of the handler's events; null runs them on the IO threads
	 */
	public DelimiterPipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		// One ExecutionHandler is shared by every pipeline, so all channels use the same executor.
		this.executionHandler = eventExecutor == null ? null : new ExecutionHandler(eventExecutor);
		this.handler = handler;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// Codecs are built anew on each call because the frame decoder keeps per-channel state;
		// the handler is shared by all.
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("frameDecoder", new DelimiterBasedFrameDecoder(MAX_FRAME_LENGTH, Delimiters.nulDelimiter()));
		pipeline.addLast("bytesDecoder", new ByteArrayDecoder());
		pipeline.addLast("stringEncoder", new StringEncoder());
		// Placed after the codecs, so framing and decoding stay on the IO threads and only the
		// handler runs on the executor.
		if (executionHandler != null) {
			pipeline.addLast("executor", executionHandler);
		}
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
