package com.brameto.common.frameserver.netty;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelUpstreamHandler;

/**
 * Pipeline of the TwoBFrameServer: each frame is preceded by a 2-byte big-endian count of the
 * bytes that follow.
 */
public class TwoBFramePipelineFactory extends LengthFramePipelineFactory {

	/**
	 * Two bytes count at most 65535, so no longer frame can be read or written.
	 */
	public TwoBFramePipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		super(2, eventExecutor, handler);
	}
}
