/*
 * Accepts machine status messages and does nothing with them: the handler body is empty, so no
 * state changes and nothing is sent.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.controllers.IMachineStatusController;

import org.apache.log4j.Logger;

public class YundaMachineStatusController implements IMachineStatusController {

    private static final Logger logger = Logger.getLogger(YundaMachineStatusController.class);

    @Override
    public void onMachineStatusMessage(MachineInfo machineInfo) {
    }
}
