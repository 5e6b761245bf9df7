/*
 * Inserts one scan record into the scanned-info table from a SortInfo. Barcode and platform id
 * come from its getters, and the other five values come from its data JSON. Unlike the packet-off
 * inserts, no value gets a fallback; each is bound exactly as read.
 */
package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.server.components.data.SortInfo;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class YundaScannedCmd implements ICommand {

	protected static final Logger logger = Logger.getLogger(YundaScannedCmd.class);

	public static final String NAME = "YundaScanned";

	private final SortInfo sortInfo;

	private final String sql = "insert into tt_yunda_scanned_info(barcode,platId,slotsFlag,slots,recvSlotsDate,logicSlot,bussinessType)"
			+ " values(?,?,?,?,?,?,?);";

	public YundaScannedCmd(SortInfo sortInfo) {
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
			String barcode = sortInfo.getBarcode();
			String plat = sortInfo.getPlatId();

			JSONObject dataObj = sortInfo.getDataObj();
			// getString throws if any of slotFlag, recvTime, slotsContent, logicSlot or
			// businessType is absent, and the insert is then skipped with false.
			String slotsFlag = dataObj.getString("slotFlag");
			String recvtime = dataObj.getString("recvTime");
			String slots = dataObj.getString("slotsContent");
			String logicslot = dataObj.getString("logicSlot");
			String bussType = dataObj.getString("businessType");

			// The binding order follows the column list rather than the read order: slotsContent
			// goes to slots at index 4, and recvTime goes to recvSlotsDate at index 5.
			dbOperator.setString(1, barcode);
			dbOperator.setString(2, plat);
			dbOperator.setString(3, slotsFlag);
			dbOperator.setString(4, slots);
			dbOperator.setString(5, recvtime);
			dbOperator.setString(6, logicslot);
			dbOperator.setString(7, bussType);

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
