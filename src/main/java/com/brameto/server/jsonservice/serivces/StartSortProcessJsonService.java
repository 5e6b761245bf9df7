/*
 * Handles "StartSortProcess" for a PLC named by IP and name in the request. It first closes any
 * keep-alive connection from that IP, after relabelling that connection's status entry and passing
 * it to restoreMachineStatus. Then every slot bound to the PLC's slot address gets a fresh bind
 * UUID and a reset flag and is saved through a slot-pack SQL command. Finally it records a new
 * status entry tied to the requesting channel and echoes the request back as confirmation.
 */
package com.brameto.server.jsonservice.serivces;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;
import com.brameto.server.framedecoder.FrameDecoderManager;
import com.brameto.server.framedecoder.decoders.MachineStatusDecoder;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

/**
 * This class is for sort begin.
 */
public class StartSortProcessJsonService implements JsonService {
    public static final String NAME = "StartSortProcess";
    private static final Logger logger = Logger.getLogger(StartSortProcessJsonService.class);

    @Override
    public void handleRequest(final Channel channel, Object content) {
        try {
            JSONObject request = (JSONObject) content;
            // getString throws if clientIp or clientName is missing; the catch below logs it and
            // none of the steps run.
            String plcAddress = request.getString("clientIp");
            String plcName = request.getString("clientName");
            
            // The new entry is tied to the requesting JSON channel, not to a PLC channel, and is
            // timestamped now.
            MachineInfo machineInfo = new MachineInfo(channel, System.currentTimeMillis());
            machineInfo.setMachineAddress(plcAddress);
            machineInfo.setMachineName(plcName);
            machineInfo.setMachineStatus("开班");
            
            for (MachineInfo keepAliveInfo : MachineStatusDecoder.getMachineStatusDecoder().
            		getKeepAliveChannels().values()) {
            	Channel plcChannel = keepAliveInfo.getConnection();
            	String plcLinkIp = FrameDecoderManager.getInstance().getIpAddressFromChannel(plcChannel);
            	// An entry matches when its channel's IP equals clientIp, compared without regard
            	// to case.
            	if (keepAliveInfo.getConnection() != null
            			&& plcLinkIp.equalsIgnoreCase(plcAddress)) {
            		// The old entry's status is replaced and restoreMachineStatus receives it
            		// before its channel is closed.
            		keepAliveInfo.setMachineStatus("重置PLC链接");
            		MachineStatusDecoder.getMachineStatusDecoder().restoreMachineStatus(keepAliveInfo);
            		
            		// The channel is disconnected and its entry removed only if it is still a key
            		// in the keep-alive map.
            		if (MachineStatusDecoder.getMachineStatusDecoder().
            				getKeepAliveChannels().containsKey(plcChannel)) {
            			plcChannel.disconnect();
            			MachineStatusDecoder.getMachineStatusDecoder().getKeepAliveChannels().remove(plcChannel);
            		}
            	}
            }

            // Unless handlePlcAddress accepts the address, it is translated to the slot packet
            // address from SorterParameter, and slots are matched against that translated value.
            if (!YundaCommonParams.getInstance().handlePlcAddress(plcAddress))
                plcAddress = SorterParameter.getInstance().getSlotPacketAddress(plcAddress);
            for (FactualSlotInfo slotelement : SlotManager.getInstance().getSlotInfoList().values()) {
            	// Only slots whose PLC address equals the resolved address are reset; all others
            	// stay as they are.
            	if (slotelement.getPlcAddress().equals(plcAddress)) {
            		// The new bind UUID is built from the slot's pipeline name and slot id.
            		slotelement.setBindUUID(SlotManager.getInstance().
                    		createSlotBindUUID(slotelement.getPipleLine(), slotelement.getYundaSlotId()));
            		slotelement.setSlotFlag("开班-重置袋牌");
            		ICommand command = CommandCreator.getInstance().createCommand("YundaSlotPack", slotelement);
                	SQLCommandExecutor.getInstance().executeCmd(command);
            	}
            }
            
            // The new status entry is recorded after any old connection from the same IP has been
            // cleared above.
            MachineStatusDecoder.getMachineStatusDecoder().restoreMachineStatus(machineInfo);
            
            // The reply is the request itself, sent only when every step above finished without
            // throwing.
            JsonChannelManager.getInstance().commitResponse(channel, request.toString().getBytes(), false);
        } catch (Exception e) {
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Start sort process error : exception info : " + e.getMessage(),
                            LogTask.ERROR));
        }
    }
}
