/*
 * Reports where a parcel finally dropped. sendSortResultToYunda builds a comma-separated result
 * line headed SM-<station>: and picks the result and reason fields by whether the barcode is in
 * the YundaCPModeManager complement list. It stores the line on the SortInfo, queues it for the
 * database, uploads it to the default client and then removes the barcode from that list. A short
 * JSON summary then goes to every JSON client. Each step logs its own exceptions, so a failed
 * upload still lets the summary go out.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerManager;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.IPacketOffController;
import com.brameto.server.netclient.DefaultClientManager;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class YundaPacketOffController implements IPacketOffController {

	private static final Logger logger = Logger.getLogger(YundaPacketOffController.class);

	@Override
	public void onPacketOffMessage(SortInfo sortInfo) {

		try {
			
			JSONObject dataObj = sortInfo.getDataObj();
			// Both steps read the data object, so without one nothing is reported.
			if(dataObj == null){

				LoggerExecutor.getInstance().execute(
                        new LogTask(new Log4jLogger(logger), "Yunda Packet Off Request Object is NULL : "
                                + sortInfo.getBarcode(), LogTask.DEBUG));

				return ;
			}

			// Step 1: Send PacketOff Data to YunDa
			sendSortResultToYunda(sortInfo);

			// Step 2: Send PacketOff Data to Remote Logger
			sendPacketOffDataToRemoteLogger(sortInfo);

			
		} catch (Exception ex) {
			
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "Handle Yunda PacketOff Message In YundaPacketOff Handler Error -- Exception : "
							+ ex.getMessage(), LogTask.ERROR));
		}

	}

	/**
	 * Builds a JSON message with ServiceName PacketOff, the barcode, the dropped slot and a
	 * readable summary line, and broadcasts it to every JSON channel.
	 */
	public void sendPacketOffDataToRemoteLogger(SortInfo sortInfo){
		
		try {
			
			JSONObject packetOffObj = new JSONObject();
			packetOffObj.put("ServiceName", "PacketOff");
			packetOffObj.put("Barcode", sortInfo.getBarcode());
			packetOffObj.put("droppedSlotId", sortInfo.getDroppedSlotId());
			
			StringBuilder contentBuilder = new StringBuilder(256);
			contentBuilder.append("Barcode:");
			contentBuilder.append(sortInfo.getBarcode());
			contentBuilder.append(", CarId:");
			contentBuilder.append(sortInfo.getCarId());
			contentBuilder.append(", PlatId:");
			contentBuilder.append(sortInfo.getPlatId());
			contentBuilder.append(", droppedSlotId:");
			contentBuilder.append(sortInfo.getDroppedSlotId());

			packetOffObj.put("content", contentBuilder.toString());

			YundaCommonParams.getInstance().sendJsonContentToClient(packetOffObj.toString());
		} catch (Exception e) {
			
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "Catch an exception in YundaPacketOffController: sendPacketOffDataToRemoteLogger" + 
			e.getMessage(), LogTask.ERROR));
		}
	}
	
	/**
	 * Returns three comma-terminated fields: success flag, reason code and source. A slot that is
	 * neither a lock-overtime nor a no-info trash slot counts as success (1,0,VCS,). Otherwise
	 * slotsContent and cpFlag choose the reason, with 2 from PLC as the default. Every call that
	 * can throw comes before any append, so an exception is logged and the empty string is
	 * returned.
	 */
	private String dropInTrashSlotReasonByComplement(int droppedSlot, JSONObject dataObj){
		
		StringBuilder sb = new StringBuilder();
		
		try {
			
			//Step ONE : according to whether droppedSlot is dropped trash slot to judge the reason
			if(SlotManager.getInstance().droppedSlotIsLockoverTime(droppedSlot) || SlotManager.getInstance().droppedSlotIsNoInfo(droppedSlot)){
				
				//Step TWO : succeed
				//Step THREE : reason
				if(!"".equals(dataObj.get("slotsContent"))){
					
					//1. PLC已补码，超时被分拣组使用 [reason = 3]
					sb.append("0,");
					sb.append("3,");
					sb.append("PLC,");
				}
				else if(dataObj.has("cpFlag")){
					
					//2. 其他原因补码，超时被分拣组使用 [reason = 8]
					if(dataObj.get("cpFlag").equals("8")){
						
						sb.append("0,");
						sb.append("8,");
						sb.append("VCS,");
					}
					//3. cpFlag为9 [reason = 9]
					else if(dataObj.get("cpFlag").equals("9")){
						
						sb.append("0,");
						sb.append("9,");
						sb.append("VCS,");
					}
					//4. 需要补码,但是本次没有补码 [reason = 2] 回传PLC
					else if(dataObj.get("cpFlag").equals("none")){
						
						sb.append("0,");
						sb.append("2,");
						sb.append("PLC,");
					} else {
						
						sb.append("0,");
						sb.append("2,");
						sb.append("PLC,");
					}
				} 
				//5. 没有cpFlag字段
				else {
					
					sb.append("0,");
					sb.append("2,");
					sb.append("PLC,");
				}
			} else {
				
				sb.append("1,");
				sb.append("0,");
				sb.append("VCS,");
			}
			
		} catch (Exception e) {
			
			LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Handle Yunda PacketOff Message In dropInTrashSlotReasonByComplement "
                            + " Error -- Exception : "
							+ e.getMessage(), LogTask.ERROR));
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Uses the same three-field layout for parcels sorted from MES data. slotFlag "0" on a trash
	 * drop gives reason 3 when the slot's lock timed out and 2 otherwise. Any other slotFlag gives
	 * 0,12,MES,. A missing slotFlag throws before any append, so the empty string is returned.
	 */
	private String dropInTrashSlotReasonByMES(int droppedSlot, JSONObject dataObj){
		
		StringBuilder sb = new StringBuilder();
		
		try {
			
			String slotFlag = dataObj.getString("slotFlag");
			
			if(SlotManager.getInstance().droppedSlotIsLockoverTime(droppedSlot) || SlotManager.getInstance().droppedSlotIsNoInfo(droppedSlot)){
				//MES无信息：slotFlag = "0"。
				if(slotFlag.equals("0")){
					
					if(SlotManager.getInstance().droppedSlotIsLockoverTime(droppedSlot)){
						
						//1. 分拣组使用 [reason = 3]
						sb.append("0,");
						sb.append("3,");
						sb.append("PLC,");
					} else {
						//2. 非分拣组使用 [reason = 2]
						sb.append("0,");
						sb.append("2,");
						sb.append("PLC,");
					}
				}
				//MES有信息：slotFlag不为"0"
				else {
					//3.分拣失败，且请示求了MES [reason = 12]
					sb.append("0,");
					sb.append("12,");
					sb.append("MES,");				
				}
			} else {
				//未落入垃圾格口：分拣成功
				sb.append("1,");
				sb.append("0,");
				sb.append("MES,");
			}
			
		} catch (Exception e) {
			
			LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Handle Yunda PacketOff Message In dropInTrashSlotReasonByMES Error -- Exception : "
                            + e.getMessage(), LogTask.ERROR));
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds the line field by field. A missing businessType or logicSlot makes get throw, which
	 * is logged and skips the database queue, the upload and the removal from the complement list.
	 */
	private void sendSortResultToYunda(SortInfo sortInfo){
		
		try {
			
			JSONObject dataObj = sortInfo.getDataObj();
			int droppedSlot = sortInfo.getDroppedSlotId();
					
			StringBuilder sb = new StringBuilder();
			
			String barcode = sortInfo.getBarcode();
			String bagId = sortInfo.getPackCode();
			
			//本数据包来自的分拣机号
			sb.append("SM-" + sortInfo.getYdStId() + ":");
			//包笼号
			sb.append(bagId + ",");
			//单号
			sb.append(barcode + ",");
			//0:识别成功 1:标签破损,2:标签重复,3:条码扫错,4:标签无法识别
			sb.append("0,");
			//业务类型
			sb.append(dataObj.get("businessType") + ",");
			//逻辑格口
			sb.append(dataObj.get("logicSlot") + ",");
			//分拣口号
			sb.append(droppedSlot + ",");
			//落格时间
			sb.append(sortInfo.getTimePacketOff() + ",");
			//上件台号
			sb.append(sortInfo.getPlatId() + ",");
			//重量
			sb.append(sortInfo.getWeight() + ",");
			//目的地代码：不使用，默认0
			sb.append("0,");
			//0代表生化品，其它值不处理
			sb.append("0,");
			//条码来源
			sb.append("0,");
			//扫码类型
			sb.append("0,");
			//本次OW是否成功:1,0
			sb.append("1,");
			//重抛原因 默认为0
			sb.append("0,");
			// 落格结果及原因
			
			if(YundaCPModeManager.getInstance().ComplementListContainBarcode(barcode)){
				
				// Membership is read before the removal at the end of this method, so parcels
				// still registered at packet-on follow the complement reason rules.
				sb.append(dropInTrashSlotReasonByComplement(droppedSlot, dataObj));
			} else {
				
				sb.append(dropInTrashSlotReasonByMES(droppedSlot, dataObj));
			}
			
			//高拍成功时间：默认0
			sb.append("0,");
			//落格时间
			sb.append(sortInfo.getTimePacketOff() + ",");
			//上件时间
			sb.append(sortInfo.getTimePacketOn() + ",");
			//固定为3
			sb.append("3,");
			// OBR次数，超出1~9时取6
			int obrTimes = sortInfo.getObr();
			// Counts outside 1..9 become 6: 0 and 12 both give 6, while 3 stays 3. The same value
			// fills the final obr/2 field, for example "6/2".
			if(obrTimes > 9 || obrTimes <= 0){
				obrTimes = 6;
			}
			sb.append(obrTimes + ",");
			//单据扫描时间
			sb.append(sortInfo.getTimeScanned() + ",");
			//小车号（去掉分拣机名前缀）
			String carNum = sortInfo.getCarId().replaceAll(sortInfo.getPlcmachinename() + "-", "");
			// replaceAll treats the machine name plus hyphen as a regex; machine S1 and car S1-15
			// leave 15.
			sb.append(carNum + ",");
			//0
			sb.append("0,");
			//0
			sb.append("0,");
			//0
			sb.append("0,");
			//成功1，失败0
			sb.append("1,");
			//OBR次数/2
			sb.append(obrTimes + "/2");
			
			// The line, send time and cleared update and database flags are set before the record
			// goes to the database task below.
			sortInfo.setResultBuffer(sb.toString());
			
			byte[] content = sb.toString().getBytes();
			
			sortInfo.setLastSendTime(System.currentTimeMillis());
			sortInfo.setNeedUpdateFlag(false);
			sortInfo.setHasIntoDataBase(false);
			
			// Create command to insert into database
			ServerManager.getInstance().getSorterInfoIntoDatabaseTask().addSortResultMap(sortInfo);
			// The upload follows the database queueing, and the barcode leaves the complement list
			// only if neither step threw.
			DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(content);
			// Remove sort info from CP
			YundaCPModeManager.getInstance().removeSortInfoByBarcode(sortInfo.getBarcode());
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Handle Yunda PacketOff Message In sendSortResultToYunda "
                            + "Error -- Exception : "
							+ e.getMessage(), LogTask.ERROR));
		}
	}

}
