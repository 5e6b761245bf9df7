package com.brameto.server.controllers;

import com.brameto.server.components.data.SortInfo;

/**
 * Handles a parcel dropped into a slot (PLC command 0x08).
 */
public interface IPacketOffController {

	void onPacketOffMessage(SortInfo sortInfo);

}
