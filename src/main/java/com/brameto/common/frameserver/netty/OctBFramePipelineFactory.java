package com.brameto.common.frameserver.netty;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelUpstreamHandler;

/**
 * Pipeline of the OctBFrameServer: each frame is preceded by an 8-byte big-endian count of the
 * bytes that follow.
 */
public class OctBFramePipelineFactory extends LengthFramePipelineFactory {

	/**
	 * The 1 MiB limit of the decoder, not the 8-byte count, bounds each frame.
	 */
	public OctBFramePipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		super(8, eventExecutor, handler);
	}
}
