/*
 * Handles a parcel put onto the sorter. In intercept mode it first queues the parcel with
 * PacketOnInfoTask. If the data object carries no slots, it registers the parcel in the complement
 * list, which the packet-off handler later checks to choose its reason rules. It then queues the
 * record for the database and broadcasts a one-line JSON summary. A missing data object ends
 * handling after the intercept step, and exceptions are logged.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.components.task.PacketOnInfoTask;
import com.brameto.server.controllers.IPacketOnController;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class YundaPacketOnController implements IPacketOnController {

	private static final Logger logger = Logger.getLogger(YundaPacketOnController.class);

	@Override
	public void onPacketOnMessage(SortInfo sortInfo) {
		try {			
			if (SorterParameter.getInstance().isInterceptMode()) {
				//must before cp mode
				PacketOnInfoTask.getInstance().offerbillcodeQueue(sortInfo);
			}
			JSONObject dataObj = sortInfo.getDataObj();
			if(dataObj == null){

				LoggerExecutor.getInstance().execute(
                        new LogTask(new Log4jLogger(logger), "Yunda Packet On Request Object is NULL : "
                                + sortInfo.getBarcode(), LogTask.DEBUG));

				return ;
			}
			// Step ONE: Judge Complement Mode
			String slotsContent = dataObj.getString("slotsContent");

			
			// An empty string and the text "null" in any case both count as no slots. A missing
			// key makes getString throw, so the parcel is neither registered nor stored.
			if (slotsContent.equals("") || slotsContent.equalsIgnoreCase("null")) {

				YundaCPModeManager.getInstance().addSortInfoToCP(sortInfo);
			}

			// Step TWO: Restore Packet On Info
			ServerManager.getInstance().getSorterInfoIntoDatabaseTask().offerPackOnInfoQueue(sortInfo);

			// Step THREE: Send PacketOn Json Content To Client
			sendPacketOnJsonContent(sortInfo);
			
			
		} catch (Exception ex) {
			
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "Handle Yunda Packet On Message In YundaPacketOn Handler Error -- Exception : "
							+ ex, LogTask.ERROR));
		}
	}
	
	/**
	 * The content starts and ends with a space, as in " PlatId:3,Barcode:...,CarId:... ", and is
	 * sent under ServiceName PacketOn.
	 */
	private void sendPacketOnJsonContent(SortInfo sortInfo){
			
		StringBuilder jsonContent = new StringBuilder(256);
		jsonContent.append(" PlatId:");
		jsonContent.append(sortInfo.getPlatId());
		jsonContent.append(",Barcode:");
		jsonContent.append(sortInfo.getBarcode());
		jsonContent.append(",CarId:");
		jsonContent.append(sortInfo.getCarId());
		jsonContent.append(" ");
			
		JSONObject contentObj = new JSONObject();
		contentObj.put("ServiceName", "PacketOn");
		contentObj.put("content", jsonContent.toString());
			
		YundaCommonParams.getInstance().sendJsonContentToClient(contentObj.toString());
	}

}
