package com.brameto.server.components;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.SortInfo;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

/**
 * A plat (induction station) of the sorter and the PLC that serves it.
 */
public class PlatInstance {

	private static final Logger logger = Logger.getLogger(PlatInstance.class);

	private final String platId;

	private final String plcAddress;

	public PlatInstance(String platId, String plcAddress) {
		this.platId = platId;
		this.plcAddress = plcAddress;
	}

	public String getPlatId() {
		return platId;
	}

	public String getPlcAddress() {
		return plcAddress;
	}

	/**
	 * Makes the parcel's SortInfo from a scan request (the fields of the upstream ST message) and
	 * hands it to the scanned controller.
	 */
	public void handleScannedCommand(Channel channel, JSONObject requestObj) {
		try {
			// The parcel is stored before the controller runs, so a barcode lookup made during or
			// after the handling finds it.
			SortInfo sortInfo = SortInfoManager.getInstance().createSortInfo();
			// getString throws for a missing field. The exception is then logged, and the parcel
			// is neither stored nor handed to the controller.
			sortInfo.setBarcode(requestObj.getString("barcode"));
			sortInfo.setPlatId(platId);
			sortInfo.setYdStId(requestObj.getString("stId"));
			sortInfo.setTimeScanned(requestObj.getString("recvTime"));
			sortInfo.setDataObj(requestObj);
			SortInfoManager.getInstance().addSortInfo(sortInfo);

			SortControllerManager.getInstance().onScannedMessage(sortInfo);
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[PlatInstance.handleScannedCommand] plat " + platId + " catch an exception : " + ex.getMessage(), LogTask.ERROR));
		}
	}

}
