/*
 * Holds the server side's registry of open channels, with one lazily created instance for the
 * whole process, keyed by the decimal text of each channel's id. commitResponse writes a
 * byte-array response to a channel and, if asked, closes the channel once the write completes.
 * Unless GlobalParam.LOG_MODE is 3, it then logs the bytes as hex, but only when that hex starts
 * with one of the prefixes registered through addHeader.
 */
package com.brameto.common.frameserver;

import com.brameto.GlobalParam;
import com.brameto.common.ChannelManager;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.utils.StringUtil;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public class FrameChannelManager implements ChannelManager {

	/**
	 * The JVM creates INSTANCE once, the first time getInstance touches this holder class.
	 */
	private static class FrameChannelManagerHolder {
		private static final FrameChannelManager INSTANCE = new FrameChannelManager();
	}

    protected static final Logger logger = Logger.getLogger(FrameChannelManager.class);

	public static FrameChannelManager getInstance() {
		return FrameChannelManagerHolder.INSTANCE;
	}

	/**
	 * A channel with id 42 is stored under "42"; adding a channel with an id already present
	 * replaces the earlier entry.
	 */
	private final ConcurrentHashMap<String, Channel> channelList = new ConcurrentHashMap<String, Channel>();
	/**
	 * addHeader keeps empty strings and duplicates out of this list.
	 */
	private final List<String> headerFilters = new LinkedList<String>();
	private FrameChannelManager() {
	}

	public void addChannel(Channel channel) {
		if (channel != null) {
			channelList.put(String.valueOf(channel.getId()), channel);
		}
	}

	public void addHeader(String header){
		if(header != null && !header.equals("")){
			if(headerFilters.contains(header)){
				return;
			}
			headerFilters.add(header);
		}
	}
	
	public void clearChannelList() {
		channelList.clear();
	}

	public ChannelFuture commitResponse(Channel channel, Object response, boolean close) {
		ChannelFuture writeFuture = null;
		byte[] msg = null;
		try {
			// Anything other than a byte array returns null without writing, but the finally block
			// below still runs.
			if (!(response instanceof byte[])) {
				return null;
			}
			msg = (byte[]) response;
	        int limit = msg.length;
	        ByteBuffer returnBuffer = ByteBuffer.allocate(limit);
	        returnBuffer.put(msg, 0, limit);
	        returnBuffer.rewind();
	        ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(returnBuffer);
			
			writeFuture = channel.write(duplicateBuffer);
			if (isNeedClose(response, close)) {
				writeFuture.addListener(ChannelFutureListener.CLOSE);
			}
		} finally {
			// The logging runs whether or not the write threw. An exception raised while logging
			// is caught and logged, so it does not replace the write's result.
			if (GlobalParam.LOG_MODE != 3) {
				try {
					SocketAddress address = channel.getRemoteAddress();
					recordFrameCommitBuffer(msg, address);
				} catch (Exception ex) {
					LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "[FrameChannelManager.commitResponse] Message sent [" + channel.getRemoteAddress() + "] -- error: " + ex.toString(), LogTask.ERROR));
				}
			}
		}
		return writeFuture;
	}

	public boolean containsChannel(String key) {
		return channelList.containsKey(key);
	}

	public Channel getChannel(String key) {
		// Only this lookup lowercases the key; containsChannel and removeChannel use it as given,
		// and a null key throws here.
		return channelList.get(key.toLowerCase());
	}

	public int getChannelCount() {
		return channelList.size();
	}

	public Channel[] getChannelList() {
		// Returns a snapshot array, so later adds and removes do not change it.
		return channelList.values().toArray(new Channel[0]);
	}

	public boolean isNeedClose(Object response, boolean close) {
		return close;
	}

	public Channel removeChannel(String key) {
		return channelList.remove(key);
	}
	
	/**
	 * Hex-encodes the whole message and logs it at debug level only on a prefix match; with no
	 * prefixes registered, nothing is logged.
	 */
	private void recordFrameCommitBuffer(byte[] msg,SocketAddress address) {
		String content = StringUtil.byteToHexString(msg);
		Boolean checkHeader = false;
		for(String header:headerFilters)
		{
			if(content.startsWith(header)){
				checkHeader = true;
				break;
			}
		}
		if(checkHeader)
		{
			String logInfo = "[FrameChannelManager.commitResponse] Sent to [" + address + "] -- ";
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), logInfo + content , LogTask.DEBUG));
		}
		
	}
}
