/*
 * Runs a consumer thread that blocks on an unbounded queue of parcels, runs the YundaIntercept
 * command for each, and forwards a parcel to the PacketOnInterceptTask queue only when the command
 * executor returns true. Producers call offerbillcodeQueue from other threads, and a
 * PacketOnInterceptTask must be constructed before the first forward.
 */
package com.brameto.server.components.task;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.data.SortInfo;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Background loop of intercept mode: each parcel queued at packet on is looked up with the
 * YundaIntercept command, and a parcel found there is handed to the PacketOnInterceptTask.
 */
public class PacketOnInfoTask extends Thread {

	private static final Logger logger = Logger.getLogger(PacketOnInfoTask.class);

	/**
	 * Set by the constructor, so getInstance returns null until a task has been created, and the
	 * last one constructed replaces any earlier one.
	 */
	private static PacketOnInfoTask instance;

	/**
	 * The instance ServerManager created and starts.
	 */
	public static PacketOnInfoTask getInstance() {
		return instance;
	}

	private final LinkedBlockingQueue<SortInfo> billcodeQueue = new LinkedBlockingQueue<SortInfo>();

	public PacketOnInfoTask() {
		setName("Packet-On-Info-Task");
		instance = this;
	}

	public void offerbillcodeQueue(SortInfo sortInfo) {
		// The queue is unbounded, so offer neither blocks the caller nor rejects the parcel.
		billcodeQueue.offer(sortInfo);
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				SortInfo sortInfo = billcodeQueue.take();
				ICommand command = CommandCreator.getInstance().createCommand("YundaIntercept", sortInfo);
				if (SQLCommandExecutor.getInstance().executeCmd(command)) {
					PacketOnInterceptTask.getInstance().offerInterceptQueue(sortInfo);
				}
			} catch (Exception ex) {
				// Restoring the interrupt flag ends the while loop. Any other exception is logged,
				// and the parcel just taken is not retried.
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[PacketOnInfoTask.run] Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
			}
		}
	}
}
