/*
 * Marks a machine as started, with last ring status 1. For a machine name without a hyphen it also
 * uploads OW-<serial>-<name>:0,<14-digit local time> to the default client; serial 7 and name S2
 * give "OW-7-S2:0," followed by the time. Hyphenated names only get the status change. Exceptions
 * are logged.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.controllers.IMachineStartController;
import com.brameto.server.netclient.DefaultClientManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class YundaMachineStartController implements IMachineStartController{

	private static final Logger logger = Logger.getLogger(YundaMachineStartController.class);

	@Override
	public void onMachineStartMessage(MachineInfo machineInfo) {
		try {

			machineInfo.setMachineStatus("开机");
			machineInfo.setLastRingStatus(1);
            if(!machineInfo.getMachineName().contains("-")){

                StringBuilder sb = new StringBuilder();

                sb.append("OW-" + YundaCommonParams.getInstance().getRandomNum() + "-" + machineInfo.getMachineName() + ":");
                // 0 marks a start here, where the close controller sends 1.
                sb.append("0,");
                sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

                DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(sb.toString().getBytes());
            }

		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "YundaMachineStartController onMachineStartMessage catch an exception : "
                            + e.getMessage(), LogTask.ERROR));
		}

	}

}
