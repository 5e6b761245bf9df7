/*
 * run needs a DbOperator and returns false for anything else without touching it. Otherwise it
 * prepares the insert, binds six values from the SortInfo in column order and returns true only
 * when the update reports at least one row. Zero rows, like any exception, gives false.
 */
package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.server.components.data.SortInfo;

import org.json.JSONObject;

/**
 * Inserts a packet-on record into tt_yunda_packet_on, which YundaPacketOnInterceptCmd and
 * CountPacketOnCmd read back.
 */
public class YundaPacketOnCmd implements ICommand {

	public static final String NAME = "YundaPacketOn";

	private final SortInfo sortInfo;

	private final String sql = "insert into tt_yunda_packet_on(barcode,carId,platId,plcId,slots,packetOnTime)"
			+ " values(?,?,?,?,?,?);";

	public YundaPacketOnCmd(SortInfo sortInfo) {
		this.sortInfo = sortInfo;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Boolean run(Object object) {
		Boolean ret = false;
		if (!(object instanceof DbOperator))
			return ret;
		try {
			DbOperator dbOperator = (DbOperator) object;
			dbOperator.prepareStatement(sql);

			JSONObject dataObj = sortInfo.getDataObj();

			dbOperator.setString(1, sortInfo.getBarcode());
			dbOperator.setString(2, sortInfo.getCarId());
			dbOperator.setString(3, sortInfo.getPlatId());
			dbOperator.setString(4, sortInfo.getPlcId());
			// Unlike optString, getString throws when slotsContent is missing, and the catch below
			// turns that into false, so no row is stored.
			dbOperator.setString(5, dataObj.getString("slotsContent"));
			dbOperator.setString(6, sortInfo.getTimePacketOn());

			int exeRet = dbOperator.executeUpdate();
			if (exeRet <= 0) {
				ret = false;
			} else {
				ret = true;
			}
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}
}
