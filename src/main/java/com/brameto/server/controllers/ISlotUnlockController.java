package com.brameto.server.controllers;

import com.brameto.server.components.data.FactualSlotInfo;

/**
 * Handles a slot unlocked again (PLC command 0x25).
 */
public interface ISlotUnlockController {

	void onSlotUnlockMessage(FactualSlotInfo slotInfo);

}
