/*
 * Runs a background loop that sweeps the shared map of unacknowledged sort results, checks client
 * links and watches for a silent server. Each pass first queues results that are over 4 s old and
 * still unacknowledged, then sleeps 2 s and asks DefaultClientManager to reconnect a dropped
 * client. It then disconnects every client if no frame has arrived for over 20 s, and finally
 * sends a heartbeat JSON. ClientYunda refreshes the receive time on every frame and removes
 * acknowledged entries from the same map. Any other exception only ends the current pass, while an
 * interrupt ends the loop.
 */
package com.brameto.server.netclient;

import com.brameto.common.frameclient.IClient;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.ServerManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ClientNetTask extends Thread {
	
	private static final Logger logger = Logger.getLogger(ClientNetTask.class);
	private static final int RECONNECT_INTERVAL = 2000;
	private static final int OVER_TIME = 20000;//Read Message From Yunda client overtime
	/**
	 * One JSON object serves every heartbeat: each pass overwrites its ServiceName and Date keys,
	 * and getSowwallobj hands out this same instance.
	 */
	private static final JSONObject sowWallObj = new JSONObject();

	public ClientNetTask() {
		setName("Client-Net-Task");
	}
	
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				for(SortInfo resInfo : ServerManager.getInstance().getSorterInfoIntoDatabaseTask().getSaveSortResultMap().values()){
					long deltTime = System.currentTimeMillis() - resInfo.getLastSendTime();
					// A record qualifies only when it needs no update, has not been queued yet and
					// was last sent over 4000 ms ago. For example, sent at t=10000 and checked at
					// t=14500 gives 4500 > 4000, so it is queued with upload flag 1, where an ACK
					// queues with flag 0.
					if(!resInfo.isNeedUpdateFlag() && !resInfo.getHasIntoDataBase() && (deltTime > 4000)){
						resInfo.setUploadFlag(1);
						// The map entry stays in place, so this flag is what keeps later sweeps
						// from queueing the same record again.
						resInfo.setHasIntoDataBase(true);
						ServerManager.getInstance().getSorterInfoIntoDatabaseTask().offerDroppedInfoQueue(resInfo);
					}
				}

				// An interrupt during this sleep lands in the catch below and skips the rest of
				// the pass.
				Thread.sleep(RECONNECT_INTERVAL);
				DefaultClientManager.getInstance().checkClientStatus();
				
				long nowTime = System.currentTimeMillis();
				long lastTime = SorterParameter.getInstance().getRecvMessageOverTime();
				// For example, a last receive at t=0 checked at t=21000 exceeds 20000, so every
				// client is disconnected. Resetting the time first stops the next passes from
				// disconnecting again for another 20 s, and checkClientStatus can reconnect in the
				// meantime.
				if( (nowTime-lastTime) > OVER_TIME){
					SorterParameter.getInstance().setRecvMessageOverTime(System.currentTimeMillis());//reset receive message over time.
					for(IClient nettyClient : DefaultClientManager.getInstance().getClientList()){
						shutDownSocket(nettyClient);
					}
				}

				
				JSONObject sowWallObj = getSowwallobj();
				sowWallObj.put("ServiceName", "SowWallHeartBeat");
				sowWallObj.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
				YundaCommonParams.getInstance().sendJsonContentToClient(sowWallObj.toString());
			} catch (Exception ex) {
				// Restoring the interrupt flag makes the while condition fail after logging, which
				// ends the thread.
				if(ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"[ClientNetTask.run] Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
			}
		}
	}

	private void shutDownSocket(IClient nettyClient) {
		nettyClient.disconnect();
	}
	
	public  static JSONObject getSowwallobj(){
		return sowWallObj;
	}

}
