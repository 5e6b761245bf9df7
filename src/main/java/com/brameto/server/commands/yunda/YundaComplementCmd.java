package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.server.components.data.SortInfo;

import org.json.JSONObject;

/**
 * Inserts a complement record into tt_yunda_complement: the result of a CP message, or
 * "dropped" when no parcel awaited it, in which case only the barcode, slots and cpFlag are
 * known.
 */
public class YundaComplementCmd implements ICommand {

	public static final String NAME = "YundaComplement";

	private final SortInfo sortInfo;

	private final String sql = "insert into tt_yunda_complement(barcode,carId,platId,slots,cpFlag,sortMode,complementResult,complementTime)"
			+ " values(?,?,?,?,?,?,?,?);";

	public YundaComplementCmd(SortInfo sortInfo) {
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

			// A null dataObj throws NullPointerException, which ends in false.
			JSONObject dataObj = sortInfo.getDataObj();

			// Fields a dropped complement does not have are stored as "none", ids as "0".
			dbOperator.setString(1, sortInfo.getBarcode());
			dbOperator.setString(2, noneIfEmpty(sortInfo.getCarId(), "0"));
			dbOperator.setString(3, noneIfEmpty(sortInfo.getPlatId(), "0"));
			// A missing slotsContent is stored as "", not "none".
			dbOperator.setString(4, dataObj.optString("slotsContent"));
			dbOperator.setString(5, dataObj.optString("cpFlag", "none"));
			dbOperator.setString(6, dataObj.optString("sortMode", "none"));
			dbOperator.setString(7, noneIfEmpty(sortInfo.getComplementResult(), "none"));
			dbOperator.setString(8, noneIfEmpty(sortInfo.getTimeComplement(), "none"));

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

	/**
	 * Only null and "" count as empty; a value of spaces is stored as it is.
	 */
	private String noneIfEmpty(String value, String defaultValue) {
		if (value == null || value.equals("")) {
			return defaultValue;
		}
		return value;
	}
}
