/*
 * Handles a slot unlock event for the Yunda flow. It marks the slot unlocked with a package count
 * of zero and runs the YundaSlotPack command. It then sends an unlock message to the default
 * client. A failure at any step is logged and skips the steps after it.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.controllers.ISlotUnlockController;
import com.brameto.server.netclient.DefaultClientManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class YundaSlotUnlockController implements ISlotUnlockController {

	private static final Logger logger = Logger.getLogger(YundaSlotUnlockController.class);
	
	@Override
	public void onSlotUnlockMessage(FactualSlotInfo slotInfo) { 
		try {
			slotInfo.setSlotFlag("解锁");
			// Reset before the YundaSlotPack command is created, so the slotInfo it receives
			// carries a zero count for the unlock.
			slotInfo.setPackageNum("0");
			restoreYundaSlotPackInfo(slotInfo);
			
			StringBuilder sb = new StringBuilder();
			long time = System.currentTimeMillis();
			String now = String.valueOf(time);
			// Uses the last three digits of the millisecond time as the tag, as the lock message
			// does; the code 2 after the colon marks an unlock where the lock message sends 1.
			String flag = now.substring(10, 13);
			sb.append("LC-" + flag + "-" + slotInfo.getPipleLine() + ":");
			sb.append("2,");
			sb.append(slotInfo.getYundaSlotId() + ",");
			sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			String unlockslot = sb.toString();
			DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(unlockslot.getBytes());
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger),
					"YundaSlotUnlockController onSlotUnlockMessage Error -- Exception : " + e.getMessage(), 
					LogTask.ERROR));
		}
	}

	private void restoreYundaSlotPackInfo(FactualSlotInfo slotInfo) {
		ICommand command = CommandCreator.getInstance().createCommand("YundaSlotPack", slotInfo);
		SQLCommandExecutor.getInstance().executeCmd(command); 
	}
}
