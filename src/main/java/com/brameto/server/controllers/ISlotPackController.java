package com.brameto.server.controllers;

import com.brameto.server.components.data.FactualSlotInfo;

/**
 * Handles a slot whose bag is packed (PLC command 0x0F).
 */
public interface ISlotPackController {

	void onSlotPackMessage(FactualSlotInfo slotInfo);

}
