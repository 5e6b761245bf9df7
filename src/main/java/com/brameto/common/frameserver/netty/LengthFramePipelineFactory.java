package com.brameto.common.frameserver.netty;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * Pipeline of a server whose frames are each preceded by a big-endian count of the bytes that
 * follow: the count is taken off each frame read and put on each frame written, and the handler
 * receives the frame as a byte[], in the event executor when there is one.
 */
public class LengthFramePipelineFactory implements ChannelPipelineFactory {

	/**
	 * Frames over 1 MiB (1024 * 1024 bytes) make the decoder raise TooLongFrameException instead
	 * of passing them on.
	 */
	private static final int MAX_FRAME_LENGTH = 1024 * 1024;

	private final ExecutionHandler executionHandler;

	private final ChannelUpstreamHandler handler;

	private final int lengthFieldLength;

	/**
	 * @param lengthFieldLength bytes of the count: 1, 2, 3, 4 or 8
	 * @param eventExecutor executor of the handler's events; null runs them on the IO threads
	 */
	public LengthFramePipelineFactory(int lengthFieldLength, Executor eventExecutor, ChannelUpstreamHandler handler) {
		this.lengthFieldLength = lengthFieldLength;
		// One ExecutionHandler, and so one executor, is shared by every pipeline this factory
		// builds.
		this.executionHandler = eventExecutor == null ? null : new ExecutionHandler(eventExecutor);
		this.handler = handler;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		// Stripping lengthFieldLength bytes removes the count, so ByteArrayDecoder sees only the
		// payload; adjustment 0 means the count excludes itself.
		pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, lengthFieldLength, 0,
				lengthFieldLength));
		pipeline.addLast("bytesDecoder", new ByteArrayDecoder());
		// A width other than 1, 2, 3, 4 or 8 makes the decoder and prepender throw when the
		// pipeline is built.
		pipeline.addLast("frameEncoder", new LengthFieldPrepender(lengthFieldLength));
		// Placed after the codecs, so framing stays on the IO threads and only the handler's
		// events go to the executor.
		if (executionHandler != null) {
			pipeline.addLast("executor", executionHandler);
		}
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
