/*
 * Marks a machine as shut down, with last ring status 2. For a machine name without a hyphen it
 * also uploads the line OW-<serial>-<name>:1,<14-digit local time>, so serial 5 and name S1 give a
 * line starting "OW-5-S1:1,". Names with a hyphen only get the status change and use up no serial
 * number. Exceptions are logged.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.controllers.IMachineCloseController;
import com.brameto.server.netclient.DefaultClientManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class YundaMachineCloseController implements IMachineCloseController {

    private static final Logger logger = Logger.getLogger(YundaMachineCloseController.class);

    @Override
    public void onMachineCloseMessage(MachineInfo machineInfo) {
        try {
            machineInfo.setMachineStatus("关机");
            machineInfo.setLastRingStatus(2);

            if(!machineInfo.getMachineName().contains("-")){

                StringBuilder sb = new StringBuilder();

                sb.append("OW-" + YundaCommonParams.getInstance().getRandomNum() + "-" + machineInfo.getMachineName() + ":");
                // 1 marks a shutdown here, where the start controller sends 0.
                sb.append("1,");
                sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

                DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(sb.toString().getBytes());
            }

        } catch (Exception e) {

            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "YundaMachineCloseController onMachineCloseMessage catch an exception : "
                            + e.getMessage(), LogTask.ERROR));
        }
    }

}
