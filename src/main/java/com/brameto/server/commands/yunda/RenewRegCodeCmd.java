package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;

/**
 * Stores a registration code that RegisterNewCode has accepted into tt_reg_code; the newest row
 * is the code in force, read back by QueryRegCodeCmd.
 */
public class RenewRegCodeCmd implements ICommand {

	public static final String NAME = "RenewRegCode";

	private final String regCode;

	/**
	 * Nothing is checked or replaced here; rows accumulate, and the highest id is the code in
	 * force.
	 */
	private final String sql = "insert into tt_reg_code(regCode) values(?);";

	public RenewRegCodeCmd(String regCode) {
		this.regCode = regCode;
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
			dbOperator.setString(1, regCode);

			int exeRet = dbOperator.executeUpdate();
			// true only when the row was inserted.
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
