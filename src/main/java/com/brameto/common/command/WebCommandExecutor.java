/*
 * Runs commands without a database handle and gives access to one shared pooled HTTP client. init
 * must run before doHttpServiceByGet or doHttpServiceByPost, because only init builds the client
 * from the connection manager and request config. executeCmd passes null to the command's run and
 * reports false results and exceptions through the asynchronous logger.
 */
package com.brameto.common.command;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;

public class WebCommandExecutor implements ICommandExecutor {
	private WebCommandExecutor() {

	}

	// holder class for the lazily created singleton
	private static class CmdExecutorHolder {
		private static WebCommandExecutor INSTANCE = new WebCommandExecutor();
	}

	private static final Logger logger = Logger.getLogger(WebCommandExecutor.class);

	/**
	 * get singleton object
	 */
	public static WebCommandExecutor getInstance() {
		return CmdExecutorHolder.INSTANCE;
	}

	/**
	 * A single pool serves every request made through the client; init caps it at 600 connections
	 * in total and 200 per route.
	 */
	private final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();

	private CloseableHttpClient httpClient;

	private RequestConfig requestConfig;

	/**
	 * Both values are milliseconds: 10 seconds to connect and 10 seconds of socket inactivity
	 * while reading.
	 */
	private static final int REQUEST_CONNECT_TIMEOUT = 10000;
	private static final int REQUEST_READ_SOCKET_TIME = 10000;

	/**
	 * Callers own the returned response, and closing it hands the connection back to the pool.
	 */
	public CloseableHttpResponse doHttpServiceByGet(HttpGet getRequest) throws ClientProtocolException, IOException {
		return httpClient.execute(getRequest);
	}

	public CloseableHttpResponse doHttpServiceByPost(HttpPost postRequest) throws ClientProtocolException, IOException {
		return httpClient.execute(postRequest);
	}

	@Override
	public Boolean executeCmd(ICommand command) {
		Boolean ret = false;

		if (command == null) {
			return ret;
		}

		String name = command.getName();
		try {

			// The command receives null, so its run must not expect a database operator here.
			ret = command.run(null);

			if (!ret) {
				LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
						"Command Executed Failed : " + name, LogTask.DEBUG));
			}
		} catch (Exception e) {
			// An exception is logged with the command name and turned into false, so callers see
			// it the same way as a plain false result.
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					name + " request sort info from web interface error: " + e.getMessage(), LogTask.ERROR));

			ret = false;
		}
		return ret;
	}

	public void init() {
		this.initHttpClient();
	}

	private void initHttpClient() {
		this.connectionManager.setMaxTotal(600);
		this.connectionManager.setDefaultMaxPerRoute(200);
		this.requestConfig = RequestConfig.custom().setConnectTimeout(REQUEST_CONNECT_TIMEOUT)
				.setSocketTimeout(REQUEST_READ_SOCKET_TIME).build();
		this.httpClient = HttpClients.custom().setConnectionManager(this.connectionManager)
				.setDefaultRequestConfig(this.requestConfig).build();

	}

}
