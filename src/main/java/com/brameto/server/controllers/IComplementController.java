package com.brameto.server.controllers;

import com.brameto.server.components.data.SortInfo;

/**
 * Handles the slots the upstream system complements for a parcel (CP).
 */
public interface IComplementController {

	void onComplementMessage(SortInfo sortInfo);

}
