package com.brameto.server.controllers;

import com.brameto.server.components.data.MachineInfo;

/**
 * Handles a sorter reporting that it closed (PLC command 0x01).
 */
public interface IMachineCloseController {

	void onMachineCloseMessage(MachineInfo machineInfo);

}
