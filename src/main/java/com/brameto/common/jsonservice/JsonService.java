package com.brameto.common.jsonservice;

import org.jboss.netty.channel.Channel;

/**
 * Handles the JSON requests naming one service.
 */
public interface JsonService {

	/**
	 * @param content the parsed request, a JSONObject
	 */
	void handleRequest(Channel channel, Object content);
}
