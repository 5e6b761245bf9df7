package com.brameto.server.controllers;

import com.brameto.server.components.data.MachineInfo;

/**
 * Handles a sorter reporting that it started (PLC command 0x01).
 */
public interface IMachineStartController {

	void onMachineStartMessage(MachineInfo machineInfo);

}
