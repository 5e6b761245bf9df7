/*
 * Every five seconds, builds one JSON message from two sources: the MachineInfo entries that
 * MachineStatusDecoder keeps per channel, and the latest client link statuses that other threads
 * store through addClientLinkStatusArrary. The message goes to the monitors through
 * YundaCommonParams. A failure to build or send it is logged, and the next cycle starts over.
 */
package com.brameto.server.components.task;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;
import com.brameto.server.framedecoder.decoders.MachineStatusDecoder;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background loop that sends the status of the connected machines and of the upstream client
 * links to the monitors every STATUS_INTERVAL, as one "SorterStatus" message.
 */
public class SorterStatusTask extends Thread {

	private static final Logger logger = Logger.getLogger(SorterStatusTask.class);

	private static final int STATUS_INTERVAL = 5000;

	private static SorterStatusTask instance;

	/**
	 * The instance ServerManager created and starts.
	 */
	public static SorterStatusTask getInstance() {
		return instance;
	}

	/**
	 * Keyed by client id, so a new status for the same client replaces the old one, and the array
	 * holds one entry per client ever reported. Entries are not removed here.
	 */
	private final ConcurrentHashMap<String, JSONObject> clientLinkStatus = new ConcurrentHashMap<String, JSONObject>();

	public SorterStatusTask() {
		setName("Sorter-Status-Task");
		instance = this;
	}

	/**
	 * Keeps the latest status of the client link with the given id.
	 */
	public void addClientLinkStatusArrary(String clientId, JSONObject linkStatus) {
		clientLinkStatus.put(clientId, linkStatus);
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// The first message goes out one interval after the thread starts.
				Thread.sleep(STATUS_INTERVAL);

				JSONArray machines = new JSONArray();
				// Iterates the live map, so a channel added or removed during the loop may or may
				// not appear in this round.
				for (MachineInfo machineInfo : MachineStatusDecoder.getMachineStatusDecoder().getKeepAliveChannels()
						.values()) {
					JSONObject machine = new JSONObject();
					machine.put("MachineName", machineInfo.getMachineName());
					machine.put("MachineAddress", machineInfo.getMachineAddress());
					machine.put("MachineStatus", machineInfo.getMachineStatus());
					machines.put(machine);
				}

				JSONObject statusObj = new JSONObject();
				statusObj.put("ServiceName", "SorterStatus");
				statusObj.put("MachineStatus", machines);
				// The order within both arrays follows ConcurrentHashMap iteration and is not
				// fixed.
				statusObj.put("ClientLinkStatus", new JSONArray(clientLinkStatus.values()));
				YundaCommonParams.getInstance().sendJsonContentToClient(statusObj.toString());
			} catch (Exception ex) {
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[SorterStatusTask.run] Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
			}
		}
	}
}
