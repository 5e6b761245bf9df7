/*
 * Handles a slot pack event for the Yunda flow. It runs the YundaSlotBind command, marks the slot
 * locked and runs the YundaSlotPack command. It then sends a lock message and a package upload
 * message to the default client, and finally gives the slot a new bind UUID. The order matters:
 * the upload uses the bind UUID the slot still holds as the bag id, so the new UUID is set only
 * after the upload message has been built. Failures in either message are logged and do not stop
 * the steps that follow.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.controllers.ISlotPackController;
import com.brameto.server.netclient.DefaultClientManager;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class YundaSlotPackController implements ISlotPackController {

	private static final Logger logger = Logger.getLogger(YundaSlotPackController.class);
	
	@Override
	public void onSlotPackMessage(FactualSlotInfo slotInfo) {
		restoreYundaSlotBindInfo(slotInfo);
		
		// Set before restoreYundaSlotPackInfo so the slotInfo handed to the YundaSlotPack command
		// already carries the lock flag.
		slotInfo.setSlotFlag("锁格");
		restoreYundaSlotPackInfo(slotInfo);
		
		sendLockSlotMsgToYunda(slotInfo);
		
		uploadPackageToYunda(slotInfo);
		
		//为格口生成新的绑定UUID
		slotInfo.setBindUUID(SlotManager.getInstance().createSlotBindUUID(slotInfo.getPipleLine(), slotInfo.getYundaSlotId()));
	}
	
	private void restoreYundaSlotBindInfo(FactualSlotInfo slotInfo) {
		ICommand command = CommandCreator.getInstance().createCommand("YundaSlotBind", slotInfo);
		SQLCommandExecutor.getInstance().executeCmd(command);
	}
	
	private void restoreYundaSlotPackInfo(FactualSlotInfo slotInfo) {
		ICommand command = CommandCreator.getInstance().createCommand("YundaSlotPack", slotInfo);
		SQLCommandExecutor.getInstance().executeCmd(command); 
	}

	private void sendLockSlotMsgToYunda(FactualSlotInfo slotInfo) {
		try {
			StringBuilder sb = new StringBuilder();
			long time = System.currentTimeMillis();
			String now = String.valueOf(time);
			// Takes the last three digits of the 13-digit millisecond time as a short tag; for a
			// value ending in 123 the message reads "LC-123-<pipeline>:1,<slot>,<yyyyMMddHHmmss>".
			String flag = now.substring(10, 13);
			sb.append("LC-" + flag + "-" + slotInfo.getPipleLine() + ":");
			
			// Action code 1 marks a lock; the unlock controller sends 2 in the same position.
			sb.append("1" + ",");
			sb.append(slotInfo.getYundaSlotId() + ",");
			sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(time));
			String lockSlotMsg = sb.toString();
			
			DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(lockSlotMsg.getBytes());
			
			
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger),
					"YundaSlotPackController sendLockSlotMsgToYunda Error -- Exception : " + e.getMessage(), 
					LogTask.ERROR));
		}
	}
	
	//上传集包信息：包号、格口号、时间、包裹数量；包裹数量为0时不上传
	private void uploadPackageToYunda(FactualSlotInfo slotInfo) {
		try {
			StringBuilder sb = new StringBuilder();
			long time = System.currentTimeMillis();
			String now = String.valueOf(time);
			// Uses the last five digits of the millisecond time, indexes 8 to 12, as the tag for
			// this upload message.
			String flag = now.substring(8, 13);
			sb.append("SB-" + flag + "-" + slotInfo.getPipleLine() + ":");
			
			// The slot's current bind UUID serves as the bag id; onSlotPackMessage replaces it
			// only after this method returns.
			String bagId = slotInfo.getBindUUID();
			sb.append(bagId + ",");
			sb.append(slotInfo.getYundaSlotId() + ",");
			sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(time) + ",");
			sb.append(slotInfo.getPackageNum() + ",");
			sb.append(1 + ",");
			sb.append(0);
			String packagesInfo = sb.toString();
			
			// The count is parsed only after the message is built. A non-numeric value throws
			// NumberFormatException, which the catch logs, and a count of zero or less sends
			// nothing.
			if (Integer.parseInt(slotInfo.getPackageNum()) > 0) {
				DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(packagesInfo.getBytes());
			}
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger),
					"YundaSlotPackController uploadPackageToYunda Error -- Exception : " + e.getMessage(), 
					LogTask.ERROR));
		}
	}

}
