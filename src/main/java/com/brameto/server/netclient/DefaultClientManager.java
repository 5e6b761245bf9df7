/*
 * Reads a client XML config, creates and starts only the first configured client, and owns the
 * ClientNetTask thread. init sets defaultClientId before addClient uses it, then starts the
 * thread. ClientNetTask calls checkClientStatus every pass, which reconnects a dropped client and
 * publishes a shared status JSON to SorterStatusTask. sendUploadMsgToDefaultClient sends to every
 * connected client in the map.
 */
package com.brameto.server.netclient;

import com.brameto.GlobalParam;
import com.brameto.common.frameclient.IClient;
import com.brameto.common.frameclient.IClientManager;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.utils.XmlTools;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.task.SorterStatusTask;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.json.JSONObject;

public class DefaultClientManager implements IClientManager {

	private static class DefaultClientManagerHolder {
		private static final DefaultClientManager INSTANCE = new DefaultClientManager();
	}

	protected static final Logger logger = Logger.getLogger(DefaultClientManager.class);

	public static DefaultClientManager getInstance() {
		return DefaultClientManagerHolder.INSTANCE;
	}

	/**
	 * Entries are keyed by defaultClientId, not by each client's own id, so adding a second client
	 * replaces the first.
	 */
	private final ConcurrentHashMap<String, IClient> currentClients = new ConcurrentHashMap<String, IClient>();

	private IClient defacultClient;
	private String defaultClientId;
	
	private final ClientNetTask netTask = new ClientNetTask();
	/**
	 * One status object is changed in place; getYundaClientLinkStatus returns this same instance.
	 */
	private final JSONObject yundaServerStatus = new JSONObject();

	@Override
	public void addClient(IClient client) {
		// ConcurrentHashMap rejects null keys and values, so this throws if it runs before
		// initClients sets the id or if the client is null.
		currentClients.put(defaultClientId, client);
	}

	@Override
	public void checkClientStatus() {
		try {
			// Status 1 here means a reconnect was just attempted, and 0 means the client was
			// connected or absent. This is the reverse of getClientStatus, where 1 means
			// connected.
			if (defacultClient != null && !defacultClient.isConnected()) {
				defacultClient.doReconnected();
				// Resetting the receive time gives a reconnected link a full 20 s before
				// ClientNetTask's timeout disconnects it.
				SorterParameter.getInstance().setRecvMessageOverTime(System.currentTimeMillis());//last connected time
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"Reconnect Yunda Client: " + defacultClient.getId(), LogTask.DEBUG));
				
				yundaServerStatus.put("Status", 1);
			} else{
				yundaServerStatus.put("Status", 0);
			}
			SorterStatusTask.getInstance().addClientLinkStatusArrary(defaultClientId, yundaServerStatus);
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"[DefaultClientManager.checkClientStatus] Catch Exception : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	@Override
	public IClient getClient(String clientId) {
		return currentClients.get(clientId);
	}

	@Override
	public int getClientCount() {
		return 0;
	}

	@Override
	public IClient[] getClientList() {
		return currentClients.values().toArray(new IClient[currentClients.size()]);
	}
	
	public int getClientStatus(){
		int status = 0;
		if (defacultClient != null && defacultClient.isConnected()) {
			status = 1;
		}
		return status;
	}

	public JSONObject getYundaClientLinkStatus() {
		return yundaServerStatus;
	}
	

	@Override
	public void init(String configFile) {
		try {
			// The path is resolved relative to the working directory, for example etc/clients.xml.
			Document rootDoc = XmlTools.getXmlDocFromFile(new File("etc" + GlobalParam.PATH_SEP + configFile));
			Element root = rootDoc.getRootElement();
			
			initClients(root);
			startNetTask();

		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), 
					"Clients init error : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	@Override
	public IClient removeClient(String clientId) {
		return null;
	}
	
	public void sendUploadMsgToDefaultClient(byte[] content){
		try {
			IClient[] clients = getInstance().getClientList();
			for(IClient client : clients){
				// Disconnected clients are skipped with an error log; the content is not kept for
				// a later retry.
				if(client.isConnected()){
					client.send(content);
				}else {
					LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
							"SendMsgToYunda Error -- Exception : Client is out link", LogTask.ERROR));
				}
			}
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"Clients sendUploadMsgToDefaultClient error : " + e.getMessage(), LogTask.ERROR));
		}
	}
	
	private void initClients(Element root) {
		List<Element> clients = root.getChildren();
		// Only the first child element is read. An empty root throws here, init catches it, and
		// startNetTask then never runs.
		Element clientElement = clients.get(0);
		if (clientElement != null) {
			String name = clientElement.getAttributeValue("name");
			String serverHost = clientElement.getAttributeValue("ip");
			String port = clientElement.getAttributeValue("port");

			// A non-numeric port throws before any client is created.
			int serverPort = Integer.parseInt(port);
			// For example, name "X", host "host1" and port "9000" give the id "X-host1:9000".
			defaultClientId = name + "-" + serverHost + ":" + port;
			// An unknown name yields null, and the addClient call below then throws on the null
			// value.
			defacultClient = DefaultClientCreator.getInstance().createClient(name);
			addClient(defacultClient);
			defacultClient.start(defaultClientId, serverHost, serverPort, name, DefaultBootstrapManager.getInstance());
			
			yundaServerStatus.put("ServerName", "Yunda Server");
			yundaServerStatus.put("IP", serverHost);
			yundaServerStatus.put("Name", name);
			// The port is stored as text with a "Port:" prefix, not as a number.
			yundaServerStatus.put("Port", "Port:" + port);
		}
		
		LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), 
				"[DefaultClientManager.initClients] DefaultClient ID : [" + defaultClientId + "]", LogTask.DEBUG));
	}
	
	private void startNetTask() {
		netTask.start();
	}
}
