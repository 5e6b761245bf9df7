/*
 * Handles a scanned-parcel message for the Yunda flow. It sets the parcel's JSON data to MES-MODE
 * and rebuilds the slot list from the pipe-separated slotsContent field. It then sends the slot
 * frame to the PLC for the scan platform, queues the record for the database task, and resends the
 * edited JSON to the client. These three outbound steps run in that order, and only after the slot
 * list has been rebuilt, so each one sees the new slots.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerManager;
import com.brameto.server.components.SorterProtocolCreator;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.IScannedController;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class YundaScannedController implements IScannedController {

	private static final Logger logger = Logger.getLogger(YundaScannedController.class);
	
	@Override
	public void onScannedMessage(SortInfo sortInfo) {
		try {
			JSONObject dataObj = sortInfo.getDataObj();
			// With no data object nothing is sent to the PLC or client; only a debug log is
			// written.
			if ( null == dataObj ) {
				LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger),
					"Yunda Scanned Request Object is NULL : " + sortInfo.getBarcode(), LogTask.DEBUG));
				return;
			}
			
			//修订为MES-MODE模式
			dataObj.put("sortMode", "MES-MODE");
			// Drops slots left from earlier handling so the list holds only what this message
			// produces; both branches below refill it.
			sortInfo.getSlotsList().clear();
			
			String slotsContent = dataObj.getString("slotsContent");
			if ( null != slotsContent && !slotsContent.equals("") && !slotsContent.equalsIgnoreCase("null") ) {
				// Splits on a literal pipe because split takes a regular expression; for example
				// "12|15" gives the two entries "12" and "15".
				String [] slots = slotsContent.split("\\|");
				
				YundaCommonParams.getInstance().handlerSlotsContent(sortInfo, slots);
			} else {
				// Empty or literal "null" content falls back to the single slot 0, and the field
				// is reset to an empty string so the JSON resent later does not carry "null".
				sortInfo.getSlotsList().add(0);
				dataObj.put("slotsContent", "");
			}
			
			//发送分拣时，slot信息到PLC
			sendSlotsContentToPLC(sortInfo);
			
			//镜像原始报文放到数据库
			ServerManager.getInstance().getSorterInfoIntoDatabaseTask().offerScanInfoQueue(sortInfo);
			
			//由于修改了JSONContent，重新发送扫描信息
			sendPacketOnJsonContent(sortInfo);
			
		} catch (Exception ex) {
			// Any failure, including a missing slotsContent key, is logged as an error and the
			// remaining steps are skipped.
			LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger),
				"Handle Scanned Message In YundaScanned Handler Error -- Exception : " + ex, 
				LogTask.ERROR));
		}
	}

	/**
	 * Wraps the whole data object as a string under "content", tagged with ServiceName
	 * ScannedReceived, so the client receives the JSON as altered in onScannedMessage.
	 */
	private void sendPacketOnJsonContent(SortInfo sortInfo) {
		JSONObject content = sortInfo.getDataObj();
		JSONObject contentObj = new JSONObject();
		contentObj.put("ServiceName", "ScannedReceived");
		contentObj.put("content", content.toString());
		
		YundaCommonParams.getInstance().sendJsonContentToClient(contentObj.toString());
	}
	/**
	 * 
	 * @function: 把生成的slot格口信息(字节数组)，按扫描平台发送给PLC
	 * @param： sortInfo
	 */	
	private void sendSlotsContentToPLC(SortInfo sortInfo) {
		// Called only after the slot list is rebuilt, so the frame is made from the updated
		// sortInfo; the bytes go to the PLC channels for this parcel's platform id.
		byte[] replyBuffer = SorterProtocolCreator.getInstance().createSortInfoWithPlat(sortInfo);
		YundaCommonParams.getInstance().sendToPlcChannels(replyBuffer, sortInfo.getPlatId());
	}
}
