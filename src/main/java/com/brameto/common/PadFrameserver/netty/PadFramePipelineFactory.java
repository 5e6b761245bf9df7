package com.brameto.common.PadFrameserver.netty;

import com.brameto.common.frameserver.netty.TwoBFramePipelineFactory;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelUpstreamHandler;

/**
 * Pipeline of the PadFrameServer, framed as the TwoBFrameServer: each frame is preceded by a
 * 2-byte big-endian count of the bytes that follow.
 */
public class PadFramePipelineFactory extends TwoBFramePipelineFactory {

	/**
	 * Adds nothing of its own, so a framing change there changes this server too. For example, a
	 * 300-byte frame is preceded by 0x01 0x2C.
	 */
	public PadFramePipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		super(eventExecutor, handler);
	}
}
