/*
 * Runs one counting pass on each call. It asks CommandCreator for a "CountPacketOn" command
 * stamped with the start of the current minute, runs it through SQLCommandExecutor, then logs the
 * size of the sort-result map held by the server's sorter-info database task. It keeps no state,
 * so each run is independent.
 */
package com.brameto.server.components;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerManager;
import com.brameto.server.commands.CommandCreator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 *计算包裹到达数线程
 * 
 */
public class CountPacketOnExecutor implements Runnable {

	/**
	 * LOG4J logger
	 */
	private static final Logger logger = Logger.getLogger(CountPacketOnExecutor.class);

	@Override
	public void run() {
		// Every failure is caught and logged as an error, so one bad run does not propagate and
		// stop a scheduled repetition.
		try {
			// Wall-clock times with milliseconds are logged before and after the command, so the
			// two debug lines bound how long the SQL execution took.
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[CountPacketOnExecutor.CountPacketOnExecutor]: 整分" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), LogTask.DEBUG));
			// Formatting only to the minute and appending "00" drops the seconds; for example,
			// 14:37:52 becomes "…14:37:00".
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:").format(new Date());
			ICommand command = CommandCreator.getInstance().createCommand("CountPacketOn", time + "00");
			SQLCommandExecutor.getInstance().executeCmd(command);
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[CountPacketOnExecutor.CountPacketOnExecutor]: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), LogTask.DEBUG));
			// The size is read at this moment only for logging; the map itself is not touched.
			int mapSize = ServerManager.getInstance().getSorterInfoIntoDatabaseTask().getSaveSortResultMap().size();
			LoggerExecutor.getInstance()
					.execute(new LogTask(new Log4jLogger(logger), "[CountPacketOnExecutor.SaveSortResultMap]: " + mapSize, LogTask.DEBUG));
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Catch an exception [" + e.getMessage() + "]", LogTask.ERROR));
		}

	}

}
