/*
 * Builds a JSON error reply that names the service the caller asked for, and sends it back on the
 * channel the request came from. Any failure along the way is only logged, and then no reply is
 * sent.
 */
package com.brameto.server.jsonservice.serivces;

import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.jsonservice.JsonServiceManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

/**
 * Answers a request whose ServiceName no service has.
 */
public class ErrorJsonService implements JsonService {
	public static final String NAME = "Error";
	private static final Logger logger = Logger.getLogger(ErrorJsonService.class);

	@Override
	public void handleRequest(final Channel channel, Object content) {
		try {
			// The cast and getString throw when the content is not a JSONObject or has no
			// ServiceName, and the catch below then logs the error.
			JSONObject request = (JSONObject) content;
			String name = request.getString(JsonServiceManager.JSON_SERVICE_NAME);

			JSONObject errorObj = new JSONObject();
			errorObj.put(JsonServiceManager.JSON_SERVICE_NAME, NAME);
			// For example, a request for "Foo" gets ServiceName "Error" and the Message "unknown
			// service : Foo".
			errorObj.put("Message", "unknown service : " + name);
			// getBytes without a charset uses the platform default encoding.
			JsonChannelManager.getInstance().commitResponse(channel, errorObj.toString().getBytes(), false);
		} catch (Exception e) {
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Error Json Service Error : " + e.getMessage(),
                            LogTask.ERROR));
		}
	}

}
