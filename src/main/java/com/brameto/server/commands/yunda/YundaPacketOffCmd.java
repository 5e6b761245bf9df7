/*
 * Inserts one sort-result record built from a SortInfo into the packet-off table, binding
 * seventeen parameters in the column order of the insert. Most values come from SortInfo getters.
 * Destination code, slot source and logic slot come from its data JSON under slotsContent,
 * sortMode and logicSlot. Before binding, null or empty strings become "none", except carId and
 * platId, which become "0".
 */
package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.server.components.data.SortInfo;

import org.json.JSONObject;

public class YundaPacketOffCmd implements ICommand {


	public static final String NAME = "YundaPacketOff";

	private final SortInfo sortInfo;

	/**
	 * The parameter indexes in run follow this column list exactly. Adding or reordering a column
	 * means shifting every later setString/setInt index.
	 */
	private final String sql = "insert into tt_yunda_packet_off(barcode,carId,platId,platMode,obrNumber,destinationCode,droppedSlot,droppedTimeStamp,droppedErrorCode,bindUUID,plcId,interceptFlag,slotSource,logicSlot,plcDeflection,uploadFlag,resultBuffer)"
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

	public YundaPacketOffCmd(SortInfo sortInfo) {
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
		JSONObject dataobj = sortInfo.getDataObj();
		try {
			DbOperator dbOperator = (DbOperator) object;
			dbOperator.prepareStatement(sql);

			String barcode = sortInfo.getBarcode();
			if (barcode == null || barcode.equals("")) {
				barcode = "none";
			}
			dbOperator.setString(1, barcode);

			String carId = sortInfo.getCarId();
			if (carId == null || carId.equals("")) {
				carId = "0";
			}
			dbOperator.setString(2, carId);

			String platId = sortInfo.getPlatId();
			if (platId == null || platId.equals("")) {
				platId = "0";
			}
			dbOperator.setString(3, platId);

			String platMode = sortInfo.getPlatMode();
			if (platMode == null || platMode.equals("")) {
				platMode = "none";
			}
			dbOperator.setString(4, platMode);

			// Integer fields are bound without any fallback, so whatever SortInfo holds, including
			// 0, is stored as is.
			int obrNumber = sortInfo.getObr();

			dbOperator.setInt(5, obrNumber);

			// JSONObject.getString throws when the key is absent, which aborts the insert and
			// returns false instead of storing "none"; the fallback below only applies to an empty
			// string.
			String destinationCode = dataobj.getString("slotsContent");
			if (destinationCode == null || destinationCode.equals("")) {
				destinationCode = "none";
			}
			dbOperator.setString(6, destinationCode);

			int droppedSlot = sortInfo.getDroppedSlotId();
			dbOperator.setInt(7, droppedSlot);

			String droppedTimeStamp = sortInfo.getTimePacketOff();
			if (droppedTimeStamp == null || droppedTimeStamp.equals("")) {
				droppedTimeStamp = "none";
			}
			dbOperator.setString(8, droppedTimeStamp);

			int droppedErrorCode = sortInfo.getDroppedErrorCode();

			dbOperator.setInt(9, droppedErrorCode);

			String bindUUID = sortInfo.getPackCode();
			if (bindUUID == null || bindUUID.equals("")) {
				bindUUID = "none";
			}
			dbOperator.setString(10, bindUUID);

			String plcId = sortInfo.getPlcId();
			if (plcId == null || plcId.equals("")) {
				plcId = "none";
			}
			dbOperator.setString(11, plcId);

			int interceptFlag = sortInfo.getInterceptFlag();

			dbOperator.setInt(12, interceptFlag);

			String slotSource = dataobj.getString("sortMode");
			if (slotSource == null || slotSource.equals("")) {
				slotSource = "none";
			}
			dbOperator.setString(13, slotSource);

			String logicSlot = dataobj.getString("logicSlot");
			if (logicSlot == null || logicSlot.equals("")) {
				logicSlot = "none";
			}
			dbOperator.setString(14, logicSlot);

			int plcDeflection = sortInfo.getDroppedDeflection();

			dbOperator.setInt(15, plcDeflection);

			int flag = sortInfo.getUploadFlag();

			dbOperator.setInt(16, flag);

			String buffer = sortInfo.getResultBuffer();
			if (buffer == null || buffer.equals("")) {
				buffer = "none";
			}
			dbOperator.setString(17, buffer);

			int res = dbOperator.executeUpdate();

			if (res <= 0) {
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
