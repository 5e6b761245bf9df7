package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.server.components.data.FactualSlotInfo;

/**
 * Inserts a slot record: as "YundaSlotBind" into tt_yunda_slot_bind (the bag-to-slot binding when
 * the slot is packed), as "YundaSlotPack" into tt_yunda_slot_pack (the flag of the event: lock,
 * unlock or shift start); each with the slot's bag id and parcel count.
 */
public class YundaSlotPackCmd implements ICommand {

	public static final String NAME = "YundaSlotPack";

	public static final String BIND_NAME = "YundaSlotBind";

	private final String name;

	private final FactualSlotInfo slotInfo;

	private final String sql;

	public YundaSlotPackCmd(String name, FactualSlotInfo slotInfo) {
		this.name = name;
		this.slotInfo = slotInfo;
		// Any name but BIND_NAME, NAME included, writes to tt_yunda_slot_pack. Both tables take
		// the same seven columns in the same order.
		this.sql = "insert into " + (BIND_NAME.equals(name) ? "tt_yunda_slot_bind" : "tt_yunda_slot_pack")
				+ "(bindUUID,pipleLine,yundaSlotId,plcSlotId,plcAddress,packageNum,slotFlag) values(?,?,?,?,?,?,?);";
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Boolean run(Object object) {
		Boolean ret = false;
		if (!(object instanceof DbOperator))
			return ret;
		try {
			DbOperator dbOperator = (DbOperator) object;
			dbOperator.prepareStatement(sql);

			dbOperator.setString(1, slotInfo.getBindUUID());
			dbOperator.setString(2, slotInfo.getPipleLine());
			// Both slot ids are bound as text. A null id becomes the text "null".
			dbOperator.setString(3, String.valueOf(slotInfo.getYundaSlotId()));
			dbOperator.setString(4, String.valueOf(slotInfo.getPlcSlotId()));
			dbOperator.setString(5, slotInfo.getPlcAddress());
			dbOperator.setString(6, slotInfo.getPackageNum());
			dbOperator.setString(7, slotInfo.getSlotFlag());

			int exeRet = dbOperator.executeUpdate();
			// Zero rows counts as a failure, as do a non-DbOperator argument and any exception.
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
