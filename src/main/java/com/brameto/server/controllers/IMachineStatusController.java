package com.brameto.server.controllers;

import com.brameto.server.components.data.MachineInfo;

/**
 * Handles every machine status a sorter reports (PLC command 0x01).
 */
public interface IMachineStatusController {

	void onMachineStatusMessage(MachineInfo machineInfo);

}
