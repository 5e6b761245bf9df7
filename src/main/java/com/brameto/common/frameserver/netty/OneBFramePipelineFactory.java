package com.brameto.common.frameserver.netty;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelUpstreamHandler;

/**
 * Pipeline of the OneBFrameServer: each frame is preceded by a 1-byte big-endian count of the
 * bytes that follow.
 */
public class OneBFramePipelineFactory extends LengthFramePipelineFactory {

	/**
	 * One byte counts at most 255, so no longer frame can be read or written.
	 */
	public OneBFramePipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		super(1, eventExecutor, handler);
	}
}
