/*
 * Handles "RegisterNewCode". The client's clock must be within a few minutes of the server's; if
 * it is, the client code is compared against MD5 values of upcoming dates. A match is stored
 * through two SQL commands. The requester always gets an "ExpireStatus" JSON reply with status,
 * expiry date and message, unless an exception occurs.
 */
package com.brameto.server.jsonservice.serivces;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.SorterProtocolCreator;
import com.brameto.server.jsonservice.JsonServiceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

public class RenewCodeJsonService implements JsonService {
	public static final String NAME = "RegisterNewCode";
	private static final Logger logger = Logger.getLogger(RenewCodeJsonService.class);

	@Override
	public void handleRequest(final Channel channel, Object content) {

		try {
			JSONObject LoginObj = (JSONObject) content;

			String CurrentDate = LoginObj.getString("CurrentDate");
			String md5Code = LoginObj.getString("Data");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			Date dClient = null;

			dClient = sdf.parse(CurrentDate);

			boolean isCodeValid = false;

			boolean isClientTimeRight = true;

			String msg = "";
			Date dNow = new Date();

			// The difference is in whole seconds, positive when the client is behind the server.
			long seconds = (dNow.getTime() - dClient.getTime()) / 1000;

			// Integer division truncates the minutes, so only a gap of four full minutes or more
			// in either direction fails. For example, 239 s gives 3 and is accepted, while 240 s
			// gives 4 and is rejected.
			if (Math.abs(seconds / 60) > 3) {
				msg = "client time not valid";
				isClientTimeRight = false;
			}

			String endDate = "";
			if (isClientTimeRight) {
				int countTime = 1;
				// Tries every date from tomorrow (countTime 1) to 9999 days ahead. Each date is
				// hashed as "yyyy-MM-dd" text with getMd5Val and compared without regard to case,
				// and the first match becomes the expiry date.
				while (countTime < 10000) {
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

					// A fresh Calendar is taken each pass, so each offset counts from the current
					// day and does not build on the previous one.
					Calendar c = Calendar.getInstance();

					c.add(Calendar.DATE, countTime);

					countTime++;

					String md5Val = SorterProtocolCreator.getInstance().getMd5Val(sf.format(c.getTime()));

					if (md5Code.equalsIgnoreCase(md5Val)) {
						endDate = sf.format(c.getTime());
						isCodeValid = true;
						msg = "success";
						break;
					}
				}
				if (!isCodeValid) {
					msg = "invalid code";
				}
			}
			int status = 0;
			if (isCodeValid) {
				// On a match, the code is stored first and the registration-code query runs after
				// it, in that order.
				ICommand command = CommandCreator.getInstance().createCommand("RenewRegCode", md5Code);
				SQLCommandExecutor.getInstance().executeCmd(command);
				SQLCommandExecutor.getInstance().executeCmd(CommandCreator.getInstance().createCommand("QueryRegCode", null));
				msg = "success";
				status = 1;
			}

			JSONObject contentObj = new JSONObject();

			contentObj.put(JsonServiceManager.JSON_SERVICE_NAME, "ExpireStatus");
			contentObj.put("Status", status);
			// If no code matched, endDate stays empty, so ExpireDate is " 00:00:00" and Status is
			// 0.
			contentObj.put("ExpireDate", endDate + " 00:00:00");
			contentObj.put("Message", msg);

			String requestContent = contentObj.toString();

			JsonChannelManager.getInstance().commitResponse(channel, requestContent.getBytes(), false);


		} catch (Exception e) {
            // Any failure, such as a CurrentDate not in the expected format or a missing field, is
            // logged and no reply is sent.
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "[RegisterNewCode.handleRequest] error : " + e.getMessage(),
                            LogTask.ERROR));
		}
	}
}
