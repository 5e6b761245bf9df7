/*
 * Handles "RenewTrashSlot" by asking the slot manager to reinitialise its trash slots and then
 * sending {"ServiceName":"AckRenewTrashSlot"} back to the requesting channel. The request content
 * is not read.
 */
package com.brameto.server.jsonservice.serivces;

import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.SlotManager;
import com.brameto.server.jsonservice.JsonServiceManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

public class RenewTrashSlotJsonService implements JsonService {
	public static final String NAME = "RenewTrashSlot";
	private static final Logger logger = Logger.getLogger(RenewTrashSlotJsonService.class);

	@Override
	public void handleRequest(final Channel channel, Object content) {
		try {
			SlotManager.getInstance().initTrashSlots();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JsonServiceManager.JSON_SERVICE_NAME, "AckRenewTrashSlot");
			// The acknowledgement is sent only after initTrashSlots returns; if it throws, no
			// acknowledgement goes out and only a generic message is logged.
			JsonChannelManager.getInstance().commitResponse(channel, jsonObject.toString().getBytes(), false);
			
		} catch (Exception e) {
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Renew Trash Slot Json Service Error : exception info : ",
                            LogTask.ERROR));
		}
	}
}
