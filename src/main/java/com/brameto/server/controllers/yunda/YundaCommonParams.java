/*
 * Shared helpers for the sorter controllers, reached through one lazily created instance: a
 * wrapping serial counter that numbers upload lines, a resolver that turns incoming slot numbers
 * into PLC slot ids on a SortInfo, and senders that push bytes to JSON client channels or PLC
 * frame channels. handlerSlotsContent uses handlePlcAddress to decide whether a platform's PLC
 * address can be used as it is or must first be mapped through SorterParameter. The resolver and
 * the PLC sender log their errors instead of throwing them.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.PlatInstance;
import com.brameto.server.components.PlatInstanceManager;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.framedecoder.FrameDecoderManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class YundaCommonParams {

	public static final String SORT_MODE_NORMAL = "MES-MODE";
	public static final String SORT_TRASH_NORMAL = "CP-TRASH-MODE";
	public static final String SORT_MODE_NAME = "sortMode";
	public static final String SORT_MODE_COMPLEMENT = "CP-MODE";

	/**
	 * Holder idiom: INSTANCE is built the first time getInstance touches this nested class, and
	 * JVM class initialisation runs that creation once.
	 */
	private static class YundaCommonParamsHolder {
		private static YundaCommonParams INSTANCE = new YundaCommonParams();
	}

	private static final Logger logger = Logger.getLogger(YundaCommonParams.class);

	public static YundaCommonParams getInstance() {
		return YundaCommonParamsHolder.INSTANCE;
	}

	private YundaCommonParams() {
	}

	private static long serialNumber = 0L;

	public synchronized String getRandomNum() {
		// The counter is static, so every caller shares one sequence; the one instance's lock
		// keeps two callers from taking the same number.
		this.serialNumber = YundaCommonParams.getSerialNumber() + 1;
		// Wraps after nine digits: from 999999999 the increment gives 1000000000, which is reset
		// here, so that call returns "0" and the next returns "1".
		if(this.serialNumber > 999999999){
			this.serialNumber = 0l;
		}
		return String.valueOf(this.serialNumber);
	}

	/**
	 * True when the frame decoder already knows the address as a PLC-down address;
	 * handlerSlotsContent maps the address through SorterParameter only when this is false.
	 */
	public Boolean handlePlcAddress(String address) {

		Boolean ret = false;

		if(FrameDecoderManager.getInstance().containsPlcdownAddress(address)){

			ret = true;
		}

		return ret;
	}

	/**
	 * Appends resolved PLC slot ids to the slots list without clearing it, so callers clear it
	 * first. Each entry is parsed and turned back into a string, so "007" is looked up as "7".
	 * Unknown slots are skipped. An unknown platform or a list already holding 30 ids ends the
	 * loop. A non-numeric entry aborts the rest with a logged error, and earlier additions stay.
	 */
	public void handlerSlotsContent(SortInfo sortInfo, String[] slots) {

		try {

			for (String slotContent : slots) {

				// search all slots infos from PLC
				int slotValue = Integer.parseInt(slotContent);
				String platId = sortInfo.getPlatId();
				PlatInstance plat = PlatInstanceManager.getInstance().getPlatInstanceById(platId);
				if (plat == null) {
					return ;
				}
				String plcAddress = plat.getPlcAddress();

				//for different sorters address
				if(!handlePlcAddress(plcAddress)){
					plcAddress = SorterParameter.getInstance().getSlotPacketAddress(plcAddress);
				}

				FactualSlotInfo slotInfo = SlotManager.getInstance().getSlotInfoFromYundaServer(
						String.valueOf(slotValue), plcAddress);

				if (slotInfo != null) {

					// stop complement once the slots list holds 30 slots
					if (sortInfo.getSlotsList().size() >= 30) {

						return ;
					}

					sortInfo.getSlotsList().add(Integer.parseInt(slotInfo.getPlcSlotId()));
				}
			}

		} catch (Exception e) {

			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "[YundaCommonParams.HandlerSlotsContent] catch an exception : "
							+ e.getMessage(), LogTask.ERROR));

		}
	}

	public void init() {
	}

	/**
	 * Broadcasts the same text to every JSON channel in the platform default charset; with no
	 * channels nothing is sent.
	 */
	public void sendJsonContentToClient(String content) {

		for (Channel channel : JsonChannelManager.getInstance().getChannelList()) {
			JsonChannelManager.getInstance().commitResponse(channel, content.getBytes(), false);

		}
	}

	/**
	 * Sends the frame to the first PLC channel whose remote IP equals the platform's PLC address,
	 * and to no channel if none matches. When platId names no platform, the frame goes to every
	 * PLC channel.
	 */
	public void sendToPlcChannels(byte[] sortResultBuffer, String platId) {
		try {

			PlatInstance platInstance = PlatInstanceManager.getInstance().getPlatInstanceById(platId);
			Channel[] channels = FrameChannelManager.getInstance().getChannelList();

			// 如果platId没有找到对应的平台，则发给所有PLC
			if (platInstance != null) {

				for (Channel tmpChannel : channels) {
					String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(tmpChannel);
					if (plcAddress.equals(platInstance.getPlcAddress())) {
						FrameChannelManager.getInstance().commitResponse(tmpChannel, sortResultBuffer, false);
						return;
					}
				}
			} else {
				for (Channel tmpChannel : channels) {
					FrameChannelManager.getInstance().commitResponse(tmpChannel, sortResultBuffer, false);
				}
			}
		} catch (Exception ex) {

			LoggerExecutor.getInstance().execute(
					new LogTask(
							new Log4jLogger(logger),
							"[Method]:[sendToPlcChannels] " + ",[Message]:[Send sort result to plc channels error : "
									+ ex.getMessage() + "]", LogTask.ERROR));
		}
	}

	/**
	 * @return the serialNumber
	 */
	public static long getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber
	 *            the serialNumber to set
	 */
	public static void setSerialNumber(long serialNumber) {
		YundaCommonParams.serialNumber = serialNumber;
	}
}
