/*
 * Consumes the parcels that PacketOnInfoTask queues and, on its own thread, sets their
 * interceptFlag to 1, logging each barcode. The flag is set on the SortInfo instance the producer
 * passed in, not on a copy.
 */
package com.brameto.server.components.task;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.SortInfo;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Background loop that marks each intercepted parcel with interceptFlag 1, which its packet-off
 * records then carry.
 */
public class PacketOnInterceptTask extends Thread {

	private static final Logger logger = Logger.getLogger(PacketOnInterceptTask.class);

	/**
	 * Assigned in the constructor and null until an instance exists; PacketOnInfoTask depends on
	 * it when it forwards a parcel.
	 */
	private static PacketOnInterceptTask instance;

	/**
	 * The instance ServerManager created and starts.
	 */
	public static PacketOnInterceptTask getInstance() {
		return instance;
	}

	private final LinkedBlockingQueue<SortInfo> interceptQueue = new LinkedBlockingQueue<SortInfo>();

	public PacketOnInterceptTask() {
		setName("Packet-On-Intercept-Task");
		instance = this;
	}

	public void offerInterceptQueue(SortInfo sortInfo) {
		interceptQueue.offer(sortInfo);
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				SortInfo sortInfo = interceptQueue.take();
				sortInfo.setInterceptFlag(1);
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[PacketOnInterceptTask] intercepted barcode: " + sortInfo.getBarcode(), LogTask.INFO));
			} catch (Exception ex) {
				// Re-setting the interrupt flag makes the loop condition false, so the thread
				// stops. Other exceptions are logged and the loop continues.
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[PacketOnInterceptTask.run] Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
			}
		}
	}
}
