/*
 * Handles Netty channel events for sorter and PLC connections. It registers and unregisters
 * channels in the shared ChannelManager, keeps MachineStatusDecoder's keep-alive records in step,
 * and passes each received frame, after logging it as hex, to the RequestHandler. On connect and
 * on disconnect it resolves the peer's PLC address and looks up a machine name in SorterParameter.
 * When a name is found, it uploads a comma-separated line through DefaultClientManager reporting
 * that communication was restored or lost. removeChannel clears both the registry and the
 * keep-alive state, and it is reached on disconnect, for failed channels found while logging a
 * connect, and for non-IO exceptions on a closed channel.
 */
package com.brameto.server.components;

import com.brameto.GlobalParam;
import com.brameto.common.ChannelManager;
import com.brameto.common.RequestHandler;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.processor.BaseProcessor;
import com.brameto.common.utils.StringUtil;
import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;
import com.brameto.server.framedecoder.FrameDecoderManager;
import com.brameto.server.framedecoder.decoders.MachineStatusDecoder;
import com.brameto.server.netclient.DefaultClientManager;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * 帧处理器（包含一些通用的处理）
 */
public class FrameProcessor extends BaseProcessor {

	/**
	 * LOG4J logger
	 */
	private static final Logger logger = Logger.getLogger(FrameProcessor.class);
	/**
	 * 通道管理器
	 */
	private final ChannelManager channelManager;
	/**
	 * 消息执行管理器
	 */
	private final RequestHandler frameContentDecoder;

	/**
	 * The handler may be null; onMessageReceived then only logs frames.
	 */
	public FrameProcessor(RequestHandler requestHandler, ChannelManager chManager) {
		this.frameContentDecoder = requestHandler;
		this.channelManager = chManager;
	}

	@Override
	public void onChannelConnected(Channel channel) throws Exception {

		// Registering first means the connection-count log below already includes this channel.
		addChannel(channel);
		logOnChannelConnected(channel);

		String content = "Welcome to connect to the server";
		// The greeting goes out before the PLC lookup, so the peer receives it even when no
		// machine name is found.
		channelManager.commitResponse(channel, content.getBytes(), false);

		// Starts the keep-alive tracking that removeChannel later marks as offline.
		MachineStatusDecoder.getMachineStatusDecoder().addClients(channel);
		String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(channel);
		// If handlePlcAddress rejects the peer IP, the address is mapped through SorterParameter's
		// slot-packet table instead; a null result skips the upload.
		if (!YundaCommonParams.getInstance().handlePlcAddress(plcAddress)) {

			plcAddress = SorterParameter.getInstance().getSlotPacketAddress(plcAddress);

		}
		if (plcAddress != null) {
			String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(plcAddress);
			if (plcmachinename != null) {
				StringBuilder sb = new StringBuilder();
				// Builds "HE-<random number>-<machine
				// name>:1,<yyyyMMddHHmmss>,PLC和WCS分拣服务通讯恢复,0,0,A". The disconnect line differs
				// only in its message text and in carrying 1,1 where this one has 0,0.
				sb.append("HE-" + YundaCommonParams.getInstance().getRandomNum() + "-" + plcmachinename + ":");
				sb.append("1,");
				sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + ",");
				sb.append("PLC和WCS分拣服务通讯恢复,");
				sb.append("0,");
				sb.append("0,");
				sb.append("A");
				DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(sb.toString().getBytes());
			}
		}

	}

	@Override
	public void onChannelDisconnected(Channel channel) throws Exception {
		removeChannel(channel);
		logOnChannelDisconnected(channel);
		
		try {
			// A failure in the address lookup or the upload is logged here rather than thrown,
			// after the channel has already been removed.
			String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(channel);
			if (!YundaCommonParams.getInstance().handlePlcAddress(plcAddress)) {

				plcAddress = SorterParameter.getInstance().getSlotPacketAddress(plcAddress);

			}
			if (plcAddress != null) {
				String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(plcAddress);
				if (plcmachinename != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("HE-" + YundaCommonParams.getInstance().getRandomNum() + "-" + plcmachinename + ":");
					sb.append("1,");
					sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + ",");
					sb.append("PLC和WCS分拣服务通讯异常,");
					sb.append("1,");
					sb.append("1,");
					sb.append("A");
					DefaultClientManager.getInstance().sendUploadMsgToDefaultClient(sb.toString().getBytes());
				}
			}
		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "[FrameProcessor.onChannelDisconnected] Catch an exception : " + e.getMessage(),
					LogTask.ERROR));
		}

	}

	@Override
	public void onChannelIdle(Channel channel, IdleStateEvent e) throws Exception {
		logOnChannelIdel(channel, e);
	}

	@Override
	public void onExceptionCaught(Channel channel, Throwable cause) throws Exception {
		// IO exceptions are only logged. Other causes also drop the channel from both registries,
		// but only once it is no longer connected.
		if (cause instanceof IOException) {
			logOnIOExceptionCaught(channel, cause);
		} else {
			logOnExceptionCaught(channel, cause);
			if (!channel.isConnected()) {
				removeChannel(channel);
			}
		}

	}

	/**
	 * 首先经过解码器的处理，然后将解码的消息传输给消息处理器进行处理
	 * 
	 * @see com.brameto.common.processor.BaseProcessor#onMessageReceived(org.jboss.netty.channel.Channel,
	 *      java.lang.Object)
	 */
	@Override
	public void onMessageReceived(Channel channel, Object message) throws Exception {
		// The cast throws ClassCastException for any message that is not a byte array, before
		// anything is logged or passed on.
		byte[] contentMsg = (byte[]) message;

		logOnMessageReceived(channel, contentMsg);

		if (frameContentDecoder != null) {
			// The original Object is passed on, so the handler receives the same array that was
			// logged.
			frameContentDecoder.handleRequest(channel, message);
		}

	}

	@Override
	public void onWriteComplete(Channel channel) throws Exception {

	}

	@Override
	protected void addChannel(Channel channel) {
		channelManager.addChannel(channel);

	}

	@Override
	protected void logOnChannelConnected(Channel channel) {
		// Sweeps every registered channel, not only the new one. Each fully usable channel gets a
		// debug line with the current count, and any channel failing one of the five checks is
		// disconnected, closed and removed.
		for (Channel channel_element : channelManager.getChannelList()) {
			if (channel_element.isWritable() && channel_element.isConnected() && channel_element.isReadable() && channel_element.isOpen() && channel_element.isBound()) {
				LoggerExecutor.getInstance().execute(
						new LogTask(new Log4jLogger(LOG), "[FrameProcessor.logOnChannelConnected] Connection opened [" + channel_element.getRemoteAddress()
								+ "], Current frame content connection count is : " + String.valueOf(channelManager.getChannelCount()), LogTask.DEBUG));
			} else {
				channel_element.disconnect();
				channel_element.close();
				this.removeChannel(channel_element);
			}
		}
	}

	@Override
	protected void logOnMessageReceived(Channel channel, Object message) {
		
		
		try {
			
			// A LOG_MODE of 3 suppresses the hex dump; any other value logs it.
			if(GlobalParam.LOG_MODE != 3){
				byte[] content = (byte[]) message;
				String contentStr = StringUtil.byteToHexString(content);
				LoggerExecutor.getInstance().execute(
						new LogTask(new Log4jLogger(LOG), "[FrameProcessor.logOnMessageReceived] Received from [ip:"
								+ channel.getRemoteAddress() + "] -- " + contentStr, LogTask.DEBUG));
			}

		} catch (Exception e) {
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(LOG), "[FrameProcessor.logOnMessageReceived] Message received from [ip:"
							+ channel.getRemoteAddress() + "] -- " + e.toString(), LogTask.ERROR));
		}
		// The base-class logging runs in every mode and also after an exception in the block
		// above.
		super.logOnMessageReceived(channel, message);
	}

	@Override
	protected void removeChannel(Channel channel) {
		// The registry is keyed by the channel id in string form.
		String id = String.valueOf(channel.getId());
		channelManager.removeChannel(id);
		for (MachineInfo keepAliveInfo : MachineStatusDecoder.getMachineStatusDecoder().getKeepAliveChannels().values()) {
			// Identity comparison, so only records holding this exact Channel object are updated.
			// The status becomes "超时待重连" instead of "掉线" only when overTime is true; a null
			// overTime counts as false.
			if (keepAliveInfo.getConnection() != null && keepAliveInfo.getConnection()==channel) {
				keepAliveInfo.setMachineStatus("掉线");
				if (keepAliveInfo.getOverTime() != null&&keepAliveInfo.getOverTime()) {
					keepAliveInfo.setMachineStatus("超时待重连");
				}
				MachineStatusDecoder.getMachineStatusDecoder().restoreMachineStatus(keepAliveInfo);
			}
		}
		// Removes the entry keyed by the Channel itself; the containsKey guard only skips the
		// remove when that key is absent.
		if (MachineStatusDecoder.getMachineStatusDecoder().getKeepAliveChannels().containsKey(channel)) {
			MachineStatusDecoder.getMachineStatusDecoder().getKeepAliveChannels().remove(channel);
		}

	}

}
