/*
 * Handles a framed text protocol on a Netty channel: each received frame must start with 0x02, and
 * its remaining bytes are decoded as UTF-8 and dispatched by prefix. Most handlers acknowledge at
 * once through send, which wraps content in 0x02 and 0x03. ST frames become scan requests for a
 * PlatInstance, and CP frames fill complement data for a SortInfo found by barcode, or record a
 * dropped one. ACK-SM frames remove entries from the save-result map that ClientNetTask also
 * sweeps. Every valid frame refreshes the receive time that ClientNetTask's 20 s timeout reads.
 */
package com.brameto.server.netclient;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.frameclient.BaseClient;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LogUtil;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerManager;
import com.brameto.server.ServerParam;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.PlatInstance;
import com.brameto.server.components.PlatInstanceManager;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SortControllerManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.yunda.YundaCPModeManager;
import com.brameto.server.framedecoder.FrameDecoderManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

public class ClientYunda extends BaseClient {

	private static final Logger logger = Logger.getLogger(ClientYunda.class);

	@Override
	public void messageReceived(Channel channel, Object message) {
		try {
			// The cast assumes the pipeline delivers byte arrays; any other type throws and is
			// logged by the outer catch.
			byte[] receiveBuffer = (byte[]) message;

			// An empty array throws an index exception here, which the outer catch logs.
			if (receiveBuffer[0] != 0x02) {// frame must start with STX
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"Received an error messge [" + receiveBuffer + "]", LogTask.DEBUG));
				return;
			}
			// Only the leading 0x02 is stripped, so bytes 02 50 49 4E 47 decode to "PING"; any
			// trailing byte the decoder left in place stays in the text.
			int contentLen = receiveBuffer.length - 1;
			byte[] content = new byte[contentLen];
			System.arraycopy(receiveBuffer, 1, content, 0, contentLen);
			String sortContent = new String(content, "UTF-8");
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.messageReceived] :[" + sortContent + "]", LogTask.DEBUG));

			// Any valid frame counts, whatever its type, so a link that sends only PINGs is never
			// disconnected for silence.
			SorterParameter.getInstance().setRecvMessageOverTime(System.currentTimeMillis());
			
			if (sortContent.startsWith("ACK-SM")) {// upload ACK
				handleAckSMMessage(sortContent);
			} else if (sortContent.startsWith("PING")) {
				handlePINGMessage(sortContent);
			} else if (sortContent.startsWith("CP")) {
				handleCPMessage(sortContent);
			} else if (sortContent.startsWith("ST")) {
				// When the registration code check has failed, ST frames are neither acknowledged
				// nor processed, and the last-ST time is left unchanged.
				if (ServerParam.isCodeValid) {
					SorterParameter.getInstance().setLastRcvSTTime(System.currentTimeMillis());
					handleSTMessage(sortContent);
				} else {
					LogUtil.LogInfo(logger, "reg code  check invalid");
				}
			} else if (sortContent.startsWith("FB")) {// replace package message
				// With auto replacement off, FB frames are dropped without even an
				// acknowledgement.
				if (SorterParameter.getInstance().isAutoReplacePackage()) {
					handleFBMessage(sortContent);
				}
			}

		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.messageReceived] Catch an exception : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	
	/**
	 * upload ACK, remove the acknowledged sortinfo record from the memory save cache
	 * map and update or queue it for the database
	 */
	private void handleAckSMMessage(String sortContent) {
		try {
			// Skips seven characters, "ACK-SM" plus one separator character, so "ACK-SM:123"
			// yields "123".
			String sMId = sortContent.substring(7, sortContent.length());
			// Ids are compared case-insensitively, which is why the keys are scanned rather than
			// looked up directly; only the first match is handled.
			for (String stId : ServerManager.getInstance().getSorterInfoIntoDatabaseTask().getSaveSortResultMap()
					.keySet()) {
				if (sMId.equalsIgnoreCase(stId)) {
					SortInfo sortInfo = ServerManager.getInstance().getSorterInfoIntoDatabaseTask()
							.getSaveSortResultMap().get(stId);
					// Records that need an update go to the UpdateSortResultFlag command; all
					// others are queued with upload flag 0.
					if (sortInfo.isNeedUpdateFlag()) {
						ICommand command = CommandCreator.getInstance().createCommand("UpdateSortResultFlag", sortInfo);
						SQLCommandExecutor.getInstance().executeCmd(command);
					} else {
						sortInfo.setUploadFlag(0);
						sortInfo.setHasIntoDataBase(true);
						ServerManager.getInstance().getSorterInfoIntoDatabaseTask().offerDroppedInfoQueue(sortInfo);
					}
					// Removing the entry is what stops ClientNetTask's sweep from later queueing
					// it as unacknowledged; the break right after it avoids iterating the changed
					// key set.
					ServerManager.getInstance().getSorterInfoIntoDatabaseTask().getSaveSortResultMap().remove(stId);
					break;
				}
			}
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.handle ACK-SM Message] Catch an exception : " + e.getMessage(), LogTask.ERROR));
		}
	}

	/**
	 * process message of channel replace package
	 */
	private void handleFBMessage(String sortContent) {
		// The message name is the text before the first ':', so "FBChannel:x" is acknowledged as
		// "ACK-FBChannel". The acknowledgement goes out before the reload, even if the reload then
		// fails.
		String[] splitMessage = sortContent.split(":");
		String messageName = splitMessage[0];// FBChannel
		String resPonse = "ACK-" + messageName;
		send(resPonse.getBytes());// response

		try {
			SlotManager.getInstance().init(ServerManager.getFactualSlotConfigFile());// reload
																						// slot
																						// config
																						// file
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.handleFBMessage]:replace package successfully", LogTask.INFO));
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.handleFBMessage] Catch an exception : " + e.getMessage(), LogTask.ERROR));
		}
	}

	@Override
	public void onChannelConnected(Channel channel) {
		try {
			// One AUTH frame is sent per slot package address, named by that address's machine
			// name; "M1" gives "AUTH:SORT-M1", and an unmapped address gives "AUTH:SORT-null".
			ArrayList<String> arrayList = FrameDecoderManager.getInstance().GetSlotPackageAddress();
			for (String plcAddress : arrayList) {
				String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(plcAddress);
				StringBuilder sb = new StringBuilder();
				sb.append("AUTH:SORT-" + plcmachinename);
				byte[] content = sb.toString().getBytes();

				send(content);// auth
			}
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.onChannelConnected] Catch an exception : " + e.getMessage(), LogTask.ERROR));
		}
	}

	/**
	 * send protocol: head [0x02], message content, tail [0x03].
	 */
	@Override
	public void send(byte[] content) {
		try {
			// Null or empty content sends nothing at all, not even the framing bytes.
			if (content == null || content.length == 0) {
				return;
			}

			// For example, the four bytes of "PONG" give a six-byte buffer: 0x02, P, O, N, G,
			// 0x03.
			int contentLen = content.length + 2;
			byte[] sendBuffer = new byte[contentLen];
			sendBuffer[0] = 0x02;
			sendBuffer[contentLen - 1] = 0x03;
			System.arraycopy(content, 0, sendBuffer, 1, contentLen - 2);
			connection.send(sendBuffer, false);
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.send]  : " + new String(sendBuffer, "UTF-8"), LogTask.DEBUG));
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[ClientYunda.send] Catch an exception : " + ex.getMessage(), LogTask.ERROR));
		}
	}
	
	/**
	 * process CP messge
	 */
	private void  handleCPMessage(String sortContent){
		// Expected form is "CP:barcode,slots,flag". The ACK is sent before the body is parsed.
		String[] splitMessage = sortContent.split(":");
		String messageName = splitMessage[0];//CP
		String resPonse = "ACK-" + messageName;
		send(resPonse.getBytes());
		
		// This index is read outside the try, so a CP frame without ':' throws up to
		// messageReceived's catch after its ACK has already gone out.
		String messageBody = splitMessage[1];
		JSONObject dataObj=null;
		try {
			String[] videoMessage = messageBody.split(",");
			String barcode =videoMessage[0];
			SortInfo toCPSortInfo= YundaCPModeManager.getInstance().getSortInfoByBarcode(barcode);
			
			// No known record means the parcel was dropped or never received. A new "dropped"
			// SortInfo carrying the parsed fields is stored through the complement command, and
			// the sort controller is not notified.
			if(toCPSortInfo == null) {//  sort info is null,means this pack  has dropped or  not received
				/*-----save drop package info ----------*/
				SortInfo videoCPFailed = new SortInfo();
				JSONObject cpFailedObj=new JSONObject();
				videoCPFailed.setBarcode(barcode);
				videoCPFailed.setComplementResult("dropped");
				dataObj=cpFailedObj;
				handlerCPMessage(videoMessage,dataObj);
				
				videoCPFailed.setDataObj(dataObj);
				ICommand command = CommandCreator.getInstance().createCommand("YundaComplement", videoCPFailed);
				SQLCommandExecutor.getInstance().executeCmd(command);

				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
				messageName + barcode + "has dropped sortinfo is null  ", LogTask.DEBUG));
				return;
			} else {
				// The existing record's data object is filled in place, and the record is then
				// passed on to the sort controller manager.
				dataObj=toCPSortInfo.getDataObj();
				handlerCPMessage(videoMessage,dataObj);
			    SortControllerManager.getInstance().onComplementMessage(toCPSortInfo);
			}
		 }catch (Exception ex) {
		    	LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[Method]:[ClientYunda.handleCPMessage] , error:" + ex.getMessage() + "]", LogTask.ERROR));

			}
	}

	/**
	 * Missing values fall back to defaults. For example, fields ["B1","null"] give slotsContent ""
	 * and cpFlag "none", while ["B1","12","1"] give "12" and "1". split drops trailing empty
	 * fields, so "B1,," arrives here as length 1.
	 */
	private void handlerCPMessage(String[] videoMessage,JSONObject dataObj ){
		if(videoMessage.length>1) {
			String slotsContent=videoMessage[1];
			if(!slotsContent.equalsIgnoreCase("null") && !slotsContent.equals("")){
				dataObj.put("slotsContent", slotsContent);
			}else {
				dataObj.put("slotsContent", "");
			}
		}else {
			dataObj.put("slotsContent", "");
		}
		
		if(videoMessage.length >2){
			String cpflag =videoMessage[2];
			dataObj.put("cpFlag", cpflag);
		}else {
			dataObj.put("cpFlag", "none");
		}

	}
	
	/**
	 * The frame body is ignored, and every PING gets the same PONG reply.
	 */
	private void handlePINGMessage(String sortContent){
		  
		  String response = "PONG";
		  send(response.getBytes());
	  }
	/**
	 * processed the scanned message but the result is managed by the ST Stuff
	 * @param sortContent
	 */
	private void handleSTMessage(String sortContent) {

		// messageName.substring(3) drops "ST" and one separator character. The body must hold at
		// least five comma-separated fields: slot flag, barcode, platform id, slots and receive
		// time.
		String[] splitMessage = sortContent.split(":");
		String messageName = splitMessage[0];// ST and stId
		String stId = messageName.substring(3, messageName.length());
		String response = "ACK-" + messageName;
		send(response.getBytes());// response

		// This is read outside the try, so a frame without ':' propagates to messageReceived after
		// the ACK. Fewer than five body fields throw inside the try and are only logged.
		String messageBody = splitMessage[1];
		try {
			JSONObject requestObj = new JSONObject();
			requestObj.put("stId", stId);
			String[] mesData = messageBody.split(",");
			String slotFlag = mesData[0];
			requestObj.put("slotFlag", slotFlag);
			String barcode = mesData[1];// bar code content
			requestObj.put("barcode", barcode);
			String platId = mesData[2];// platId
			requestObj.put("platId", platId);
			String slotsContent = mesData[3];// supposed slotnr
			requestObj.put("slotsContent", slotsContent);
			String recvTime = mesData[4];// barcod receive time
			requestObj.put("recvTime", recvTime);
			// optional business type field
			String businessType = "0";
			// businessType stays "0" when the sixth field is absent.
			if (mesData.length >= 6) {
				businessType = mesData[5];
			}
			requestObj.put("businessType", businessType);
			String logicSlot = "0";
			if (mesData.length >= 7) {
			}
			requestObj.put("logicSlot", logicSlot);

			// An unknown platform id leaves the frame acknowledged but otherwise dropped, with no
			// log.
			PlatInstance platInstance = PlatInstanceManager.getInstance().getPlatInstanceById(platId);
			if (platInstance == null) {
				return;
			}
			platInstance.handleScannedCommand(null, requestObj);
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[Method]:[ClientYunda.handleSTMessage] , error:" + e.getMessage() + "]", LogTask.ERROR));
		}
	}

}
