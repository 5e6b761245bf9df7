package com.brameto.server.controllers;

import com.brameto.server.components.data.SortInfo;

/**
 * Handles the scan result the upstream system sends for a parcel (ST).
 */
public interface IScannedController {

	void onScannedMessage(SortInfo sortInfo);

}
