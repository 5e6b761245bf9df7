/*
 * Abstract Netty client base that records the server host, port, id and name, then builds one
 * NettyConnection from a ClientBootstrap looked up by the client name, passing itself as the event
 * handler. start must come first, because it fills the fields that init and the logging callbacks
 * read. The connection callbacks here only queue log tasks or do nothing, so subclasses add any
 * further behavior.
 */
package com.brameto.common.frameclient;

import com.brameto.common.frameclient.connection.NettyConnection;
import com.brameto.common.frameclient.connection.NettyEventHandler;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;

/**
 * Netty Client of Jboss
 * 
 * 
 */
public abstract class BaseClient implements IClient, NettyEventHandler {
	/** Log System */
	protected static final Logger logger = Logger.getLogger(BaseClient.class);

	/** The bootstrap manager of the client */
	protected IBootstrapManager bootstrapManager;

	/** The Netty connection */
	protected NettyConnection connection;

	/** The Client's ID */
	protected String id;

	/** Flag that client is Initialized */
	protected AtomicBoolean isInited = new AtomicBoolean(false);

	/** The Client Name */
	protected String name;

	/** Server host */
	protected String serverHost;
	/** Server port */
	protected int serverPort;

	public void disconnect() {
		if (isConnected()) {
			connection.disconnect();
		}
	}

	public void doReconnected() {
		// Sends a null message with a false flag; this needs a connection, which exists only after
		// start found a bootstrap.
		connection.send(null, false);
	}

	public String getId() {
		return id;
	}

	public Boolean isConnected() {
		// False whenever init produced no connection, so disconnect is then a no-op.
		return connection != null && connection.isChannelConnected();
	}

	public void onChannelClosed(Channel channel) {
	}

	public void onChannelConnected(Channel channel) {
	}

	public void onConnectFailed() {
		LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger), "[BaseClient.onConnectFailed] Connected to server--[HOST:"
						+ serverHost + "][PORT:" + serverPort + "] Failed", LogTask.ERROR));
	}

	public void onConnectionClosed() {
		LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger), "[BaseClient.onConnectionClosed] Close from server--[HOST:"
						+ serverHost + "][PORT:" + serverPort + "]", LogTask.ERROR));
	}

	public void onConnectionOpen() {
		LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger), "[BaseClient.onConnectionOpen] Connected to server--[HOST:"
						+ serverHost + "][PORT:" + serverPort + "]", LogTask.DEBUG));
	}

	public void start(String clientId, String serverHost, int serverPort, String clientName,
			IBootstrapManager bootstrapManager) {

		this.id = clientId;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.name = clientName;
		this.bootstrapManager = bootstrapManager;
		// The fields are overwritten on every call, but once initialized the connection is not
		// rebuilt, so a second start with a new host only changes what the log messages show.
		if (isInited())
			return;

		init();
	}

	/**
	 * Initialize
	 */
	private void init() {
		if (isInited())
			return;
		// The flag is set before the bootstrap lookup, so if no bootstrap is found the client
		// stays initialized with a null connection and later starts do not retry.
		setInited(true);

		ClientBootstrap bootstrap = bootstrapManager.getClientBootstrap(name);

		if (bootstrap == null) {
			return;
		}
		this.connection = new NettyConnection(this.serverHost, this.serverPort, this, bootstrap);
	}

	/**
	 * 
	 * @return the Flag that client is Inited
	 */
	private boolean isInited() {
		return this.isInited.get();
	}

	/**
	 * 
	 * @param res the new value of the initialized flag
	 */
	private void setInited(boolean res) {
		isInited.set(res);
	}

}
