/*
 * Wakes every 30 seconds and runs the QuerySortResult command with no parameter. Choosing the
 * records and resending them is left to that command.
 */
package com.brameto.server.components.task;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;

import org.apache.log4j.Logger;

/**
 * Background loop that sends the stored sort results still marked uploadFlag 1 upstream again
 * every REUPLOAD_INTERVAL; their ACK-SM clears the flag.
 */
public class ReUploadSortResultTask extends Thread {

	private static final Logger logger = Logger.getLogger(ReUploadSortResultTask.class);

	private static final int REUPLOAD_INTERVAL = 30000;

	public ReUploadSortResultTask() {
		setName("ReUpload-Sort-Result-Task");
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Because the sleep comes before the query, the first run happens one interval
				// after start, not at start. An interrupt during the sleep skips the query and
				// ends the loop.
				Thread.sleep(REUPLOAD_INTERVAL);
				ICommand command = CommandCreator.getInstance().createCommand("QuerySortResult", null);
				SQLCommandExecutor.getInstance().executeCmd(command);
			} catch (Exception ex) {
				// Other exceptions are logged, and the next cycle tries again.
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[ReUploadSortResultTask.run] Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
			}
		}
	}
}
