/*
 * Runs the QueryRegCode command through the SQL executor, then reads ServerParam's licence flag
 * and end date to build an ExpireStatus reply for the JSON caller. The reply therefore shows
 * whatever that command left in those shared fields. If anything throws, the error is logged and
 * nothing is sent.
 */
package com.brameto.server.jsonservice.serivces;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerParam;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.jsonservice.JsonServiceManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

/**
 * Checks the stored registration code again and replies with the licence state in the
 * ExpireStatus shape RegisterNewCode uses.
 */
public class QueryExpireStatusService implements JsonService {
	public static final String NAME = "QueryExpireStatus";
	private static final Logger logger = Logger.getLogger(QueryExpireStatusService.class);

	@Override
	public void handleRequest(final Channel channel, Object content) {
		try {
			ICommand command = CommandCreator.getInstance().createCommand("QueryRegCode", null);
			// This runs before ServerParam is read, so the reply reflects this run of the query
			// and not an earlier one.
			SQLCommandExecutor.getInstance().executeCmd(command);

			// The defaults describe an invalid code; status becomes 1 with "success" only when
			// isCodeValid is set.
			int status = 0;
			String msg = "invalid code";
			if (ServerParam.isCodeValid) {
				status = 1;
				msg = "success";
			}
			// A null end date gives an ExpireDate of " 00:00:00", with a leading space; a date
			// string gets the midnight time appended to it.
			String endDate = ServerParam.endDate == null ? "" : ServerParam.endDate;

			JSONObject contentObj = new JSONObject();
			contentObj.put(JsonServiceManager.JSON_SERVICE_NAME, "ExpireStatus");
			contentObj.put("Status", status);
			contentObj.put("ExpireDate", endDate + " 00:00:00");
			contentObj.put("Message", msg);

			JsonChannelManager.getInstance().commitResponse(channel, contentObj.toString().getBytes(), false);
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "[QueryExpireStatus.handleRequest] error : " + e.getMessage(),
							LogTask.ERROR));
		}
	}
}
