/*
 * Reads a batch of rows still marked for upload from the week table and resends each row's stored
 * result buffer to the default client. For each row the station id is cut from the first
 * colon-separated field of the buffer. If the sorter-into-database task's result map already holds
 * a SortInfo under that id, that entry is reused; otherwise a new SortInfo is created and added to
 * the map. In both cases the entry gets the need-update flag, the row's database id and the
 * current send time before the buffer bytes are sent.
 */
package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerManager;
import com.brameto.server.components.SortInfoManager;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.netclient.DefaultClientManager;

import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class QuerySortResultCmd implements ICommand {

	public static final String NAME = "QuerySortResult";
	private static final Logger logger = Logger.getLogger(QuerySortResultCmd.class);

	private final SortInfo sortInfo;

	/**
	 * Picks at most 50 rows whose uploadFlag is '1', oldest id first, so each run handles one
	 * bounded batch of the longest-pending rows.
	 */
	private final String sql = "select id,barcode,resultBuffer from tt_yunda_packet_off_week where uploadFlag='1' order by id asc limit 50;";

	public QuerySortResultCmd(SortInfo sortInfo) {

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

			ResultSet rs = dbOperator.executeQuery();
			while (rs.next()) {

				JSONObject dataObject = new JSONObject();
				String id = rs.getString("id");
				dataObject.put("id", id);
				String barcode = rs.getString("barcode");
				dataObject.put("barcode", barcode);

				String resultBuffer = rs.getString("resultBuffer");
				dataObject.put("resultBuffer", resultBuffer);

				// A buffer with no colon gives a one-element array holding the whole buffer. For
				// example, a first field "ABC12" yields stId "12". A first field shorter than
				// three characters makes substring throw, which ends the loop and makes run return
				// false.
				String splitMessage[] = resultBuffer.split(":");

				// the first field carries a 3-character prefix followed by the station id
				String messageName = splitMessage[0];
				String stId = messageName.substring(3, messageName.length());
				// Entries are keyed by station id, so a later row with the same station id
				// overwrites the database id on the same SortInfo instead of adding a second
				// entry.
				if (ServerManager.getInstance().getSorterInfoIntoDatabaseTask().getSaveSortResultMap().containsKey(stId)) {
					SortInfo resultSortInfo = ServerManager.getInstance().getSorterInfoIntoDatabaseTask()
							.getSaveSortResultMap().get(stId);
					resultSortInfo.setNeedUpdateFlag(true);
					resultSortInfo.setDatabaseId(id);
					resultSortInfo.setLastSendTime(System.currentTimeMillis());
					DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(resultBuffer.getBytes());
				} else {
					// Barcode and station id are only set on new entries; a reused entry keeps the
					// values it already had.
					SortInfo newSortInfo = SortInfoManager.getInstance().createSortInfo();
					newSortInfo.setNeedUpdateFlag(true);
					newSortInfo.setDatabaseId(id);
					newSortInfo.setBarcode(barcode);
					newSortInfo.setLastSendTime(System.currentTimeMillis());
					newSortInfo.setYdStId(stId);
					ServerManager.getInstance().getSorterInfoIntoDatabaseTask().addSortResultMap(newSortInfo);
					DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(resultBuffer.getBytes());
				}

			}
			ret = true;
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	public void handlerUpdateFlag(SortInfo sortInfo) {

	}

	/**
	 * Sets uploadFlag to 0 for one row by id. It logs at DEBUG when a row changed, and at ERROR
	 * when none matched or an exception occurred; no failure propagates to the caller.
	 */
	private void updateSortResult(String id, DbOperator dbOperator) {
		try {

			String sql = "update tt_yunda_packet_off_week set uploadFlag=0 where id=?;";

			dbOperator.prepareStatement(sql);

			dbOperator.setString(1, id);

			int rs = dbOperator.executeUpdate();

			if (rs > 0) {
				LoggerExecutor.getInstance().execute(
						new LogTask(new Log4jLogger(logger), "update success : id= " + id, LogTask.DEBUG));
			} else {
				LoggerExecutor.getInstance().execute(
						new LogTask(new Log4jLogger(logger), "update error :  id= " + id, LogTask.ERROR));
			}

		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "update error :" + e.getMessage(), LogTask.ERROR));
		}
	}

	public SortInfo getSortInfo() {
		return sortInfo;
	}

}
