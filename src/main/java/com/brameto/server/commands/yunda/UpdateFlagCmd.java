/*
 * Clears the upload flag on the single week-table row whose id is held by the wrapped SortInfo,
 * and logs the outcome with that id and barcode through the logger executor. The id it uses is the
 * one the sort-result query stores on each SortInfo it resends.
 */
package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.SortInfo;

import org.apache.log4j.Logger;

public class UpdateFlagCmd implements ICommand {

	public static final String NAME = "UpdateSortResultFlag";
	private static final Logger logger = Logger.getLogger(UpdateFlagCmd.class);

	private final SortInfo sortInfo;

	private final String sql = "update tt_yunda_packet_off_week set uploadFlag=0 where id=?;";

	public UpdateFlagCmd(SortInfo sortInfo) {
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

			dbOperator.setString(1, sortInfo.getDatabaseId());

			int rs = dbOperator.executeUpdate();
			if (rs > 0) {
				LoggerExecutor.getInstance()
						.execute(new LogTask(new Log4jLogger(logger),
								"updateSortResult success : id= " + sortInfo.getDatabaseId() + " barcode:"
										+ sortInfo.getBarcode(),
								LogTask.DEBUG));
			} else {
				LoggerExecutor.getInstance()
						.execute(new LogTask(new Log4jLogger(logger),
								"updateSortResult error :  id= " + sortInfo.getDatabaseId() + " barcode:"
										+ sortInfo.getBarcode(),
								LogTask.ERROR));
			}
			ret = true;
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	public void handlerUpdateFlag(SortInfo sortInfo) {

	}

	public SortInfo getSortInfo() {
		return sortInfo;
	}

}
