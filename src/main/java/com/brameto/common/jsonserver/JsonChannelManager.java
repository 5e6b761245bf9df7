package com.brameto.common.jsonserver;

import com.brameto.GlobalParam;
import com.brameto.common.ChannelManager;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 *  Queue manager for the output of byte array TCP server.
 */
public class JsonChannelManager implements ChannelManager {

	/**
	 * Initialization-on-Demand Holder
	 */
	private static class JsonChannelManagerHolder {
		/**
		 * Built on first use of getInstance, exactly once, with no locking.
		 */
		private static final JsonChannelManager instance = new JsonChannelManager();
	}

	public static JsonChannelManager getInstance() {
		return JsonChannelManagerHolder.instance;
	}

	/**
	 * Class-level logging support
	 */
	protected static final Logger logger = Logger.getLogger(JsonChannelManager.class);

	/**
	 * List of netty channels (search by ID) representing an TCP connection
	 */
	private final ConcurrentHashMap<String, Channel> channelList =
						new ConcurrentHashMap<String, Channel>();

	/**
	 * Dumb constructor
	 */
	private JsonChannelManager() {
		// Do nothing    
	}

	/**
	 * Adds a connection to the list of active connections.
     * @param channel Netty channel representing a TCP connection
	 */
	@Override
	public void addChannel(final Channel channel) {
		if (channel != null) {
			// Keyed by the channel id as a string; null channels are skipped.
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
	 * <code>write</code> will directly write responses back to the channel
	 *
	 * @param channel 		channel to write the response to
	 * @param serviceResp 	generic object that represents completed service response
	 * @param closing 		boolean flag whether or not closing connections based on 
	 * 						ServiceResponse and closing flag
	 * 
	 * @return {@link ChannelFuture}, or null when the response is not a byte array
	 *         or writing failed
	 */
	@Override
	public ChannelFuture commitResponse(final Channel channel,
			final Object serviceResp, final boolean closing) {

		ChannelFuture writeFuture = null;

	 	try {

	 		// if response not of byte[] type, reject the request
	 		if (!(serviceResp instanceof byte[])) {
	 			// Anything that is not a byte array is rejected with null, and nothing is logged
	 			// on this path.
	 			return null;
	 		}

			/*
			 * This is where the response JSON data is handled and sent out
			 * to the network. Interface data will first be transfer to
			 * ChannelBuffer before writing to channel.
			 */
			byte[] msg = (byte[]) serviceResp;
            // Copies the whole array into a new heap buffer. For example, a 10-byte message gives
            // a buffer with capacity 10.
            int limit = msg.length;
			ByteBuffer returnBuffer = ByteBuffer.allocate(limit);
			
			returnBuffer.put(msg, 0, limit);
			// Resets the position from limit back to 0 so the wrapped buffer exposes all the
			// bytes; without this it would be empty.
			returnBuffer.rewind();
			ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(returnBuffer);

			writeFuture = channel.write(duplicateBuffer);

			if (this.isNeedClose(serviceResp, closing)) {
				// Closes only after the write completes, when the caller asks for it.
				writeFuture.addListener(ChannelFutureListener.CLOSE);
			}
	 		
	 	} catch (Exception ex) {
	 		// Failures are logged asynchronously unless LOG_MODE is 3. The method then returns
	 		// null and does not rethrow.
	 		if (GlobalParam.LOG_MODE != 3) {
	 			
	 			// log exception error here
	 			LoggerExecutor.getInstance().execute(
	 				new LogTask(new Log4jLogger(logger), 
	 				 "[JsonChannelManager.commitResponse] Message sent ["
	 						+ channel.getRemoteAddress() + "] error -- " 
	 						+ String.valueOf(ex.getMessage())
	 						, LogTask.DEBUG));
	 		}
	 		writeFuture = null;
	 	}

		return writeFuture;
	}

	/**
	 * Used to check whether a channel exist.
     * @param id channel id
     * @return boolean true when a channel exists.
	 */
	@Override
	public boolean containsChannel(final String id) {
		return this.channelList.containsKey(id);
	}

	/**
	 * Retrieves a channel from an ID
	 * @param id ID of the channel
	 * @return {@link Channel}
	 */
	@Override
	public Channel getChannel(final String id) {
		// The id is lowercased only here, not when stored or removed; a null id throws.
		return this.channelList.get(id.toLowerCase());
	}

	/**
	 * Obtains the count of current channels.
	 * @return int count
	 */
	@Override
	public int getChannelCount() {
		return this.channelList.size();
	}

	/**
	 * To get all of the current clients as an array
	 * @return Channel[]	array of channels
	 */
	@Override
	public Channel[] getChannelList() {
		return this.channelList.values().toArray(new Channel[] {});
	}

	/**
	 * Whether or not closing connections based on the response and the
	 * closing flag
	 * 
	 * @param serviceResp	generic object that represents completed service response
	 * @param closing		boolean flag whether or not closing connections 
	 * 
	 * @return boolean indicating when to close the associated channel
	 */
	@Override
	public boolean isNeedClose(Object serviceResp, boolean closing) {
		
		// The response is not consulted; the caller's flag alone decides.
		return closing;
	}

    /**
     * Removes channel from list based on ID.
     * @param id	channel Id
     * @return Channel
     */
	@Override
	public Channel removeChannel(final String id) {
		
		// Returns null if the id was not present.
		return this.channelList.remove(id);
	}
}
