package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerParam;
import com.brameto.server.components.SorterProtocolCreator;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Reads the newest stored registration code and checks it the way RegisterNewCode does: the code
 * is valid while it is the MD5 value of a day to come, which is then its end date. The result is
 * put in ServerParam.isCodeValid and ServerParam.endDate; no stored code leaves the server
 * unregistered.
 */
public class QueryRegCodeCmd implements ICommand {

	public static final String NAME = "QueryRegCode";

	private static final Logger logger = Logger.getLogger(QueryRegCodeCmd.class);

	private final String sql = "select regCode from tt_reg_code order by id desc limit 1;";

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
			ResultSet rs = dbOperator.executeQuery();

			boolean isCodeValid = false;
			String endDate = "";
			if (rs.next()) {
				String md5Code = rs.getString("regCode");
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
				// Days 1 to 9999 after today are tried, so a code for today, a past day or a later
				// day is invalid. A code matching tomorrow's date sets endDate to tomorrow.
				for (int countTime = 1; countTime < 10000; countTime++) {
					// A fresh Calendar each pass, so the offset counts from today rather than
					// adding up.
					Calendar c = Calendar.getInstance();
					c.add(Calendar.DATE, countTime);
					String md5Val = SorterProtocolCreator.getInstance().getMd5Val(sf.format(c.getTime()));
					// Case is ignored, so upper- and lower-case hex codes both match.
					if (md5Code.equalsIgnoreCase(md5Val)) {
						endDate = sf.format(c.getTime());
						isCodeValid = true;
						break;
					}
				}
			}
			// Both fields are written even when no row exists, which leaves the server
			// unregistered with endDate "".
			ServerParam.endDate = endDate;
			ServerParam.isCodeValid = isCodeValid;
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"QueryRegCodeCmd valid: " + isCodeValid + " endDate: " + endDate, LogTask.DEBUG));
			// true means the query ran, not that the code is valid.
			ret = true;
		} catch (Exception ex) {
			// On an exception before the fields are written, ServerParam keeps its earlier values.
			ret = false;
		}
		return ret;
	}
}
