package com.brameto.server.controllers;

import com.brameto.server.components.data.SortInfo;

/**
 * Handles a parcel put on a car (PLC command 0x03).
 */
public interface IPacketOnController {

	void onPacketOnMessage(SortInfo sortInfo);

}
