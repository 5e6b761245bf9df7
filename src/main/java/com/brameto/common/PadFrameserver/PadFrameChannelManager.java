/*
 * Keeps the process-wide set of open Netty channels, keyed by channel id, and writes byte-array
 * responses to them. Callers register channels with addChannel and look them up by the decimal id
 * string. commitResponse copies the bytes into a Netty buffer, writes them and optionally closes
 * the channel once the write is done. It then hex-logs the bytes when they begin with a header
 * registered through addHeader.
 */
package com.brameto.common.PadFrameserver;

import com.brameto.GlobalParam;
import com.brameto.common.ChannelManager;
import com.brameto.common.log.LogUtil;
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

/**
 * <b>Channel Manager</b>
 * <p>
 * Single pattern, a channel manager, and this is the channel management
 * classes, management about the underlying communication channel to the channel
 * information, for each channel specify the unique ID to do the corresponding
 * management.
 * </p>
 */
public class PadFrameChannelManager implements ChannelManager {
	/**
	 * The nested holder delays creating the single instance until getInstance first touches it,
	 * and class initialisation makes that creation happen once.
	 */
	private static class PadFrameChannelManagerHolder {
		private static final PadFrameChannelManager INSTANCE = new PadFrameChannelManager();
	}

	protected final static Logger logger = Logger.getLogger(PadFrameChannelManager.class);

	public static PadFrameChannelManager getInstance() {
		return PadFrameChannelManagerHolder.INSTANCE;
	}

	// save channel list for next task 所有连接。
	private final ConcurrentHashMap<String, Channel> channelList = new ConcurrentHashMap<String, Channel>();

	// 头部指令。
	private final List<String> headerFilters = new LinkedList<String>();

	/**
	 * Constructor
	 */
	private PadFrameChannelManager() {
	}

	@Override
	public void addChannel(Channel channel) {
		if (channel != null) {
			// The key is the decimal string of the channel id, so lookups must pass that same
			// string; a second channel with the same id replaces the first.
			this.channelList.put(String.valueOf(channel.getId()), channel);
		}
	}

	/**
	 * Adds a hex header prefix whose outgoing messages are logged.
	 * 
	 * @param header
	 */
	public void addHeader(String header) {
		// Null, empty and already present headers are ignored, so each prefix is stored once.
		if (header == null || header.equals(""))
			return;

		if (this.headerFilters.contains(header)) {
			return;
		} else {
			this.headerFilters.add(header);
		}
	}

	@Override
	public void clearChannelList() {
		this.channelList.clear();
	}

	@Override
	public ChannelFuture commitResponse(Channel channel, Object response, boolean close) {
		ChannelFuture writeFuture = null;
		byte[] msg = null;

		try {
			// Only byte arrays are written; any other response returns null, but the finally block
			// still runs with msg left null.
			if (!(response instanceof byte[])) {
				return null;
			} else {
				msg = (byte[]) response;
				int limit = msg.length;
				// The bytes are copied into a new heap buffer of exactly their length. After put,
				// the position equals the length (5 for a 5-byte array), so rewind moves it back
				// to 0 and the wrapped buffer exposes all 5 bytes.
				ByteBuffer returnBuffer = ByteBuffer.allocate(limit);
				returnBuffer.put(msg, 0, limit);
				returnBuffer.rewind();
				ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(returnBuffer);
				writeFuture = channel.write(duplicateBuffer);

				// The close listener runs only after the write completes, so the data is written
				// before the channel closes.
				if (this.isNeedClose(response, close)) {
					writeFuture.addListener(ChannelFutureListener.CLOSE);
				}
			}
		} finally {
			if (GlobalParam.LOG_MODE != 3) {
				try {
					SocketAddress address = channel.getRemoteAddress();
					this.recordFrameCommitBuffer(msg, address);
				} catch (Exception ex) {
					LogUtil.LogError(logger, "[PadFrameChannelManager.commitResponse] Message sent ["
							+ channel.getRemoteAddress() + "] -- error: " + ex.toString());
				}
			}
		}
		return writeFuture;
	}

	@Override
	public boolean containsChannel(String key) {
		return this.channelList.containsKey(key);
	}

	@Override
	public Channel getChannel(String key) {
		// Only this lookup lowercases its key, which leaves the decimal id strings from addChannel
		// unchanged; a null key throws NullPointerException.
		return this.channelList.get(key.toLowerCase());
	}

	@Override
	public int getChannelCount() {
		return this.channelList.size();
	}

	@Override
	public Channel[] getChannelList() {
		return this.channelList.values().toArray(new Channel[0]);
	}

	@Override
	public boolean isNeedClose(Object response, boolean close) {
		return close;
	}

	@Override
	public Channel removeChannel(String key) {
		return this.channelList.remove(key);
	}

	// 记录实际打印指令。
	private void recordFrameCommitBuffer(byte[] msg, SocketAddress address) {
		// The message is logged only when its hex text starts with a registered header, so headers
		// must be given in the same hex form that byteToHexString produces; with no headers
		// registered, nothing is logged.
		String content = StringUtil.byteToHexString(msg);
		Boolean checkHeader = false;
		for (String header : this.headerFilters) {
			if (content.startsWith(header)) {
				checkHeader = true;
				break;
			}
		}

		if (checkHeader) {
			String logInfo = "[PadFrameChannelManager.commitResponse] Sent to [" + address + "] -- " + content + "";
			LogUtil.LogDebug(logger, logInfo);
		}
	}
}
