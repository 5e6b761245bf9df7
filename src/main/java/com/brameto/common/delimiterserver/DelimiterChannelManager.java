/*
 * Keeps one process-wide registry of Netty channels, keyed by the decimal string of each channel
 * id, and writes byte-array responses to a given channel. The registry is a ConcurrentHashMap, so
 * add, lookup, remove and snapshot calls may come from different I/O threads. commitResponse does
 * not consult the registry and works on whatever channel it is handed.
 */
package com.brameto.common.delimiterserver;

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
 * Maintain channels in a thread-safe list.
 * 
 */
public class DelimiterChannelManager implements ChannelManager {

	// LoadOnDemand, thread safe, performance
	private static class DelimiterChannelManagerHolder {
		/**
		 * The holder class is loaded only on the first getInstance call, so the instance is
		 * created lazily and class initialization makes creation happen once.
		 */
		private static final DelimiterChannelManager INSTANCE = new DelimiterChannelManager();
	}

	protected static final Logger logger = Logger.getLogger(DelimiterChannelManager.class);

	public static DelimiterChannelManager getInstance() {
		return DelimiterChannelManagerHolder.INSTANCE;
	}

	private final ConcurrentHashMap<String, Channel> channelList = new ConcurrentHashMap<String, Channel>();

	private DelimiterChannelManager() {
	}

	public void addChannel(Channel channel) {
		if (channel != null) {
			// use channel id as key
			channelList.put(String.valueOf(channel.getId()), channel);
		}
	}

	public void clearChannelList() {
		channelList.clear();
	}

	/**
	 * response message to client side
	 * @param channel
	 * @param response
	 * @param close
	 * @return future
	 */
	public ChannelFuture commitResponse(Channel channel, Object response, boolean close) {
		try {
			// Anything other than byte[] returns null without writing, yet the finally block still
			// queues a log entry for it.
			if (!(response instanceof byte[])) {
				return null;
			}
			byte[] msg = (byte[]) response;
			int limit = msg.length;
			ByteBuffer returnBuffer = ByteBuffer.allocate(limit);
			returnBuffer.put(msg, 0, limit);
			// The message is copied into a fresh heap buffer, and rewind sets the position back to
			// 0 so the wrapped ChannelBuffer covers every byte; a 5-byte array gives readable
			// bytes 0 to 4.
			returnBuffer.rewind();
			ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(returnBuffer);
			ChannelFuture writeFuture = channel.write(duplicateBuffer);
			// The CLOSE listener closes the channel only after this write completes, so the bytes
			// are sent before the close.
			if (isNeedClose(response, close)) {
				writeFuture.addListener(ChannelFutureListener.CLOSE);
			}
			return writeFuture;
		} finally {
			if (GlobalParam.LOG_MODE != 3) {
				LoggerExecutor.getInstance().execute(
						new LogTask(new Log4jLogger(logger), "Message sent [" + channel.getRemoteAddress() + "] -- "
								+ response, LogTask.DEBUG));
			}
		}
	}

	public boolean containsChannel(String key) {
		return channelList.containsKey(key);
	}

	public Channel getChannel(String key) {
		// The key is lowercased before lookup, while containsChannel and removeChannel use it as
		// given; a null key throws here.
		return channelList.get(key.toLowerCase());
	}

	public int getChannelCount() {
		return channelList.size();
	}

	public Channel[] getChannelList() {
		return channelList.values().toArray(new Channel[0]);
	}

	public boolean isNeedClose(Object response, boolean close) {
		return close;
	}

	public Channel removeChannel(String key) {
		return channelList.remove(key);
	}

}
