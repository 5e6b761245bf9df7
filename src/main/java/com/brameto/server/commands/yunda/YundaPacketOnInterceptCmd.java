/*
 * Checks whether a barcode was recorded in the packet-on table within a window that starts 15 days
 * ago and ends a configured number of hours before now. It returns true when at least one such row
 * exists. The hour offset is read from SorterParameter on every run and placed in the SQL text,
 * while the barcode is bound as a parameter.
 */
package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.SortInfo;

import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class YundaPacketOnInterceptCmd implements ICommand {

	public static final String NAME = "YundaIntercept";

	private final SortInfo sortInfo;

	private static final Logger logger = Logger.getLogger(YundaPacketOnInterceptCmd.class);

	public YundaPacketOnInterceptCmd(SortInfo sortInfo) {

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
		// Example: with getBeforeHours() of 2, a row recorded between 15 days and 2 hours ago
		// counts, while one from an hour ago does not. LIMIT 1 suffices because only existence is
		// tested.
		String sql = "select * from tt_yunda_packet_on as ts where  recordDate > SUBDATE(NOW(), INTERVAL 15 DAY)  and recordDate < SUBDATE(NOW(), INTERVAL "
				+ SorterParameter.getInstance().getBeforeHours() + " HOUR)  and barcode=? ORDER BY id DESC LIMIT 1;";

		try {
			DbOperator dbOperator = (DbOperator) object;
			dbOperator.prepareStatement(sql);
			dbOperator.setString(1, sortInfo.getBarcode());
			ResultSet rs = dbOperator.executeQuery();

			if (rs.next()) {

				ret = true;
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"YundaPacketOnInterceptCmd true" + sortInfo.getBarcode(), LogTask.DEBUG));
			} else {
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"YundaPacketOnInterceptCmd false" + sortInfo.getBarcode(), LogTask.DEBUG));

			}

		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"YundaPacketOnInterceptCmd error " + sortInfo.getBarcode(), LogTask.ERROR));
			ret = false;
		}
		return ret;
	}

}
