package com.brameto.server.components.task;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.CountPacketOnExecutor;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.SortInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Background loop that writes the queued scan, packet-on and packet-off records to the database,
 * counts the packets on at each whole minute and deletes records older than before-days. It also
 * keeps the uploaded sort results awaiting their ACK-SM, keyed by the upstream id.
 */
public class SorterInfoIntoDatabaseTask extends Thread {

	private static final Logger logger = Logger.getLogger(SorterInfoIntoDatabaseTask.class);

	private static final int INTERVAL = 100;

	/**
	 * Tables whose old records are deleted each minute.
	 */
	private static final String[] DATA_TABLES = { "tt_yunda_scanned_info", "tt_yunda_packet_on",
			"tt_yunda_packet_off", "tt_yunda_packet_off_week", "tt_yunda_complement", "tt_yunda_slot_bind",
			"tt_yunda_slot_pack", "tt_yunda_packet_on_count" };

	private final LinkedBlockingQueue<SortInfo> scanInfoQueue = new LinkedBlockingQueue<SortInfo>();

	private final LinkedBlockingQueue<SortInfo> packOnInfoQueue = new LinkedBlockingQueue<SortInfo>();

	private final LinkedBlockingQueue<SortInfo> droppedInfoQueue = new LinkedBlockingQueue<SortInfo>();

	private final ConcurrentHashMap<String, SortInfo> saveSortResultMap = new ConcurrentHashMap<String, SortInfo>();

	public SorterInfoIntoDatabaseTask() {
		setName("Sorter-Info-Into-Database-Task");
	}

	public void offerScanInfoQueue(SortInfo sortInfo) {
		scanInfoQueue.offer(sortInfo);
	}

	public void offerPackOnInfoQueue(SortInfo sortInfo) {
		packOnInfoQueue.offer(sortInfo);
	}

	/**
	 * A dropped result is stored in both packet-off tables, with the upload flag it carries.
	 */
	public void offerDroppedInfoQueue(SortInfo sortInfo) {
		droppedInfoQueue.offer(sortInfo);
	}

	public void addSortResultMap(SortInfo sortInfo) {
		saveSortResultMap.put(sortInfo.getYdStId(), sortInfo);
	}

	public ConcurrentHashMap<String, SortInfo> getSaveSortResultMap() {
		return saveSortResultMap;
	}

	@Override
	public void run() {
		long lastMinute = System.currentTimeMillis() / 60000;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				SortInfo sortInfo;
				while ((sortInfo = scanInfoQueue.poll()) != null) {
					executeCmd("YundaScanned", sortInfo);
				}
				while ((sortInfo = packOnInfoQueue.poll()) != null) {
					executeCmd("YundaPacketOn", sortInfo);
				}
				while ((sortInfo = droppedInfoQueue.poll()) != null) {
					executeCmd("YundaPacketOff", sortInfo);
					executeCmd("YundaPacketOffWeek", sortInfo);
				}

				// Runs once each time the clock enters a new minute.
				long minute = System.currentTimeMillis() / 60000;
				if (minute != lastMinute) {
					lastMinute = minute;
					new CountPacketOnExecutor().run();
					for (String table : DATA_TABLES) {
						executeCmd("deletSortData", table + "|" + SorterParameter.getInstance().getBeforeDays());
					}
				}

				Thread.sleep(INTERVAL);
			} catch (Exception ex) {
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[SorterInfoIntoDatabaseTask.run] Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
			}
		}
	}

	private void executeCmd(String name, Object param) {
		ICommand command = CommandCreator.getInstance().createCommand(name, param);
		SQLCommandExecutor.getInstance().executeCmd(command);
	}
}
