/*
 * Deletes old rows from a table given at construction, removing at most 2000 rows per run. The
 * table name and the age in days both come from one "tableName|days" string.
 */
package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import org.apache.log4j.Logger;

public class YundaDeleteSortDataCmd implements ICommand {
	private final String dataInfo;
	public static final String NAME = "deletSortData";

	protected static final Logger logger = Logger.getLogger(YundaDeleteSortDataCmd.class);

	public YundaDeleteSortDataCmd(String paramsObj) {
		dataInfo = paramsObj;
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
		DbOperator dbOperator = (DbOperator) object;
		try {

			// dataInfo has the form "tableName|days"
			String[] deleteInfo = dataInfo.split("\\|");
			String tableName = deleteInfo[0];
			String days = deleteInfo[1];
			// The LIMIT caps each run at 2000 rows, so a larger backlog is only cleared over
			// repeated runs.
			String sql = "delete from " + tableName + " where recordDate < SUBDATE(NOW(), INTERVAL " + days
					+ " DAY) LIMIT 2000;";
			dbOperator.clearParameters();
			dbOperator.prepareStatement(sql);
			int rs = dbOperator.executeUpdate();
			if (rs > 0) {
				ret = true;
				LoggerExecutor.getInstance().execute(
						new LogTask(new Log4jLogger(logger), "[Mysql][delete " + tableName + " before " + days
								+ " days num " + rs + "] : successfully: ", LogTask.DEBUG));
			}

			ret = true;
		} catch (Exception ex) {
			ret = false;
		}
		return ret;

	}

}
