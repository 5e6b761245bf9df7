package com.brameto.common.jsonserver.netty;

import com.brameto.common.frameserver.netty.ByteArrayDecoder;

import java.util.concurrent.Executor;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * Pipeline of the JsonServer: one JSON text per line in, handed to the handler as a byte[] without
 * its line end; each message written out is followed by a line end ("\n").
 */
public class JsonPipelineFactory implements ChannelPipelineFactory {

	/**
	 * A line of over 1 MiB without a line end makes the decoder raise TooLongFrameException.
	 */
	private static final int MAX_FRAME_LENGTH = 1024 * 1024;

	/**
	 * Input lines may end in "\n" or "\r\n"; output always gets "\n" only.
	 */
	private static final byte[] LINE_END = { '\n' };

	private final ExecutionHandler executionHandler;

	private final ChannelUpstreamHandler handler;

	/**
	 * @param eventExecutor executor of the handler's events; null runs them on the IO threads
	 */
	public JsonPipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		this.executionHandler = eventExecutor == null ? null : new ExecutionHandler(eventExecutor);
		this.handler = handler;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		// The line end is stripped, so the handler gets only the JSON text.
		pipeline.addLast("frameDecoder", new DelimiterBasedFrameDecoder(MAX_FRAME_LENGTH, Delimiters.lineDelimiter()));
		pipeline.addLast("bytesDecoder", new ByteArrayDecoder());
		pipeline.addLast("lineEncoder", new OneToOneEncoder() {
			@Override
			protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
				// Messages other than ChannelBuffers pass through unchanged and get no line end.
				if (!(msg instanceof ChannelBuffer)) {
					return msg;
				}
				// The line end follows the message as a second buffer: a 10-byte message goes out
				// as 11 bytes.
				return ChannelBuffers.wrappedBuffer((ChannelBuffer) msg, ChannelBuffers.wrappedBuffer(LINE_END));
			}
		});
		if (executionHandler != null) {
			pipeline.addLast("executor", executionHandler);
		}
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
