package com.brameto.common.httpserver;

import com.brameto.GlobalParam;
import com.brameto.common.ChannelManager;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Queue manager for the output of the HTTP server.
 * @see HttpServer
 */
public class HttpChannelManager implements ChannelManager {

	/**
	 * Initialization-on-Demand Holder
	 */
	private static class HttpChannelManagerHolder {
		/**
		 * Created lazily on the first getInstance call; class initialisation makes it a single,
		 * thread-safe instance.
		 */
		private static final HttpChannelManager instance = new HttpChannelManager();
	}

	public static HttpChannelManager getInstance() {
		return HttpChannelManagerHolder.instance;
	}

	/**
	 * Class-level logging support
	 */
	protected static final Logger logger = Logger
			.getLogger(HttpChannelManager.class);

	/**
	 * List of netty channels (search by ID) representing an TCP connection
	 */
	private final ConcurrentHashMap<String, Channel> channelList = new ConcurrentHashMap<String, Channel>();

	/**
	 * Dumb constructor
	 */
	private HttpChannelManager() {
		// do nothing
	}

	/**
	 * Adds a connection to the list of active connections.
	 * 
	 * @param channel Netty channel representing a TCP connection
	 */
	@Override
	public void addChannel(final Channel channel) {
		if (channel != null) {
			// Keys are the channel id as a decimal string. A null channel is ignored.
			this.channelList.put(String.valueOf(channel.getId()), channel);
		}
	}

	/**
	 * Clears all connections.
	 */
	@Override
	public void clearChannelList() {
		this.channelList.clear();
	}

	/**
	 * Commits service response to the cluster node or monitor, caller of whom
	 * is responsible for generating the response, and passing it in.
	 * 
	 * @param channel 		channel to write the response to
	 * @param serviceResponse 	generic object that represents completed service response,
	 * 					 		for example <code>HttpResponse</code> 
	 * @param closing		boolean flag whether or not closing connections
	 * 						based on response
	 * 
	 * @return the write future, or null when the response is not an HttpResponse
	 */
	@Override
	public ChannelFuture commitResponse(final Channel channel,
												Object serviceResponse,
												final boolean closing) {

		try {

			// if response not of HTTP_RESPONSE type, reject message
			if (!(serviceResponse instanceof HttpResponse)) {
				// Responses that are not HttpResponse objects are dropped without being written,
				// and the caller gets null.
				return null;
			}

			ChannelFuture writeFuture = channel.write(serviceResponse);

			if (this.isNeedClose(serviceResponse, closing)) {
				// When closing is requested, the channel is closed only after the write completes,
				// so the response is not cut off.
				writeFuture.addListener(ChannelFutureListener.CLOSE);
			}
			return writeFuture;

		} finally {

			// Runs on every path, including rejection, so rejected responses are logged too,
			// unless LOG_MODE is 3. Logging goes through an executor, off the IO thread.
			if (GlobalParam.LOG_MODE != 3) {
				LoggerExecutor.getInstance().execute(
						new LogTask(new Log4jLogger(logger), "Message sent ["
								+ channel.getRemoteAddress() + "] -- "
								+ serviceResponse, LogTask.DEBUG));
			}
		}
	}

	/**
	 * Used to check whether a channel exist.
	 * 
	 * @param id channel id
	 * 
	 * @return boolean true when a channel exists.
	 */
	@Override
	public boolean containsChannel(final String id) {
		return this.channelList.containsKey(id);
	}

	/**
	 * Retrieved a channel from an ID
	 * 
	 * @param channelId ID of the channel
	 * @return {@link Channel}
	 */
	@Override
	public Channel getChannel(final String channelId) {
		// The id is lowercased before the lookup but not when stored. Ids built from numbers are
		// unaffected, and a null id throws here.
		return this.channelList.get(channelId.toLowerCase());
	}

	/**
	 * Used to obtain the count of current channels.
	 * 
	 * @return int count
	 */
	@Override
	public int getChannelCount() {
		return this.channelList.size();
	}

	/**
	 * Used to get all of the current channels.
	 * 
	 * @return Channel[]	array of channels
	 */
	@Override
	public Channel[] getChannelList() {
		return this.channelList.values().toArray(new Channel[0]);
	}

	/**
	 * Whether or not closing connections based on the response and the
	 * config close flag
	 * 
	 * @param serviceResponse	response object
	 * @param configClose	config close flag
	 * 
	 * @return boolean indicating when to close the associated channel
	 */
	@Override
	public boolean isNeedClose(Object serviceResponse, boolean configClose) {

		// The response object is ignored; only the caller's flag decides whether to close.
		return configClose;
	}

	/**
	 * Removes channel from list based on ID.
	 * 
	 * @param channelId	channel Id
	 * 
	 * @return Channel
	 */
	@Override
	public Channel removeChannel(final String channelId) {

		return this.channelList.remove(channelId);
	}
}
