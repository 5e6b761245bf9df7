package com.brameto.common.decoder;

import org.jboss.netty.channel.Channel;

/**
 * Decodes and handles one kind of frame.
 */
public interface Decoder {

	/**
	 * connection is the channel the frame came in on.
	 */
	void doDecode(Channel connection, Object message);

	String getName();
}
