/*
 * Answers an "Echo" request by logging the requested service name and asking JsonServiceManager to
 * send an echo message to every connected JSON client. The requester gets one only as one of those
 * clients; the request's channel is not used directly.
 */
package com.brameto.server.jsonservice.serivces;

import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.jsonservice.JsonServiceManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONException;
import org.json.JSONObject;

public class EchoJsonService implements JsonService {
	public static final String NAME = "Echo";
	private static final Logger logger = Logger
			.getLogger(EchoJsonService.class);

	@Override
	public void handleRequest(final Channel channel, Object content) {
		try {
			JSONObject request = (JSONObject) content;
			// getString throws JSONException when ServiceName is missing; the catch below logs it,
			// and then no echo is sent.
			String name = request
					.getString(JsonServiceManager.JSON_SERVICE_NAME);
			LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Echo Json Service request name : " + name,
                            LogTask.DEBUG));
			JsonServiceManager.getInstance().sendEchoDataToRemoteLogger();
		} catch (JSONException ex) {
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Dummy Json Service Error : exception info : ",
                            LogTask.ERROR));
		}
	}

}
