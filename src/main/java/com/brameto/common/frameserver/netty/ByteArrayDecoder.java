/*
 * Netty decoder that copies each ChannelBuffer frame into a new byte array, so handlers get plain
 * bytes.
 */
package com.brameto.common.frameserver.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Turns each frame into the byte[] the handlers receive.
 */
public class ByteArrayDecoder extends OneToOneDecoder {

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof ChannelBuffer)) {
			// Messages that aren't buffers pass through unchanged.
			return msg;
		}
		ChannelBuffer buffer = (ChannelBuffer) msg;
		byte[] content = new byte[buffer.readableBytes()];
		// Reading moves the reader index past the whole frame; an empty frame yields a zero-length
		// array.
		buffer.readBytes(content);
		return content;
	}
}
