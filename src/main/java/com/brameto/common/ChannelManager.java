package com.brameto.common;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

/**
 * Keeps the open channels of one server, keyed by the decimal string of the channel id, and writes
 * responses to them.
 */
public interface ChannelManager {

	void addChannel(Channel channel);

	void clearChannelList();

	/**
	 * Writes a response to the channel, closing it after the write when asked to.
	 * 
	 * @return the write future, or null when nothing was written
	 */
	ChannelFuture commitResponse(Channel channel, Object response, boolean close);

	/**
	 * Keys are the decimal string of the channel id: for example, id 42 is "42".
	 */
	boolean containsChannel(String key);

	Channel getChannel(String key);

	int getChannelCount();

	Channel[] getChannelList();

	boolean isNeedClose(Object response, boolean close);

	Channel removeChannel(String key);
}
