/*
 * Tracks connected PLCs by Netty channel and turns each heartbeat frame into controller calls. A
 * frame from an unseen channel registers that channel first, and then every frame refreshes the
 * keep-alive time and clears the overtime mark. A start or close is passed to
 * SortControllerManager and broadcast through restoreMachineStatus before the general status call,
 * which every frame makes. SorterStatusTask reads the same map to report all machines.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.SortControllerManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;
import com.brameto.server.framedecoder.FrameDecoderManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

/**
 * Command 0x01, the sorter's heartbeat: status (1), 1 started, 2 closed, anything else running.
 * Keeps one MachineInfo per PLC channel; a start or close is handed on once, when it is new.
 */
public class MachineStatusDecoder implements Decoder {
    public static final String NAME = "MachineStatus";

    private static class MachineStatusDecoderHolder {
        private final static MachineStatusDecoder INSTANCE = new MachineStatusDecoder();
    }

    protected final static Logger logger = Logger.getLogger(MachineStatusDecoder.class);

    private final static int STATUS_POSITION = 3;

    private final static int STATUS_START = 1;

    private final static int STATUS_CLOSE = 2;

    public static MachineStatusDecoder getMachineStatusDecoder() {
        return MachineStatusDecoderHolder.INSTANCE;
    }

    /**
     * Shared with SorterStatusTask, which iterates it every five seconds. It holds one entry per
     * channel, replaced whenever addClients runs again for the same channel.
     */
    private final ConcurrentHashMap<Channel, MachineInfo> keepAliveChannels = new ConcurrentHashMap<Channel, MachineInfo>();

    private MachineStatusDecoder() {
    }

    /**
     * Registers a newly connected PLC channel under the machine name of its address.
     */
    public void addClients(Channel channel) {
        MachineInfo machineInfo = new MachineInfo(channel, System.currentTimeMillis());
        // The stored address is the raw channel address. Only the name lookup uses the mapped
        // address, when handlePlcAddress rejects the raw one.
        String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(channel);
        machineInfo.setMachineAddress(plcAddress);
        if (!YundaCommonParams.getInstance().handlePlcAddress(plcAddress)) {
            plcAddress = SorterParameter.getInstance().getSlotPacketAddress(plcAddress);
        }
        String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(plcAddress);
        // Without a configured name, the machine is shown under its raw address.
        machineInfo.setMachineName(plcmachinename != null ? plcmachinename : machineInfo.getMachineAddress());
        machineInfo.setMachineStatus("在线");
        keepAliveChannels.put(channel, machineInfo);
    }

    @Override
    public void doDecode(Channel connection, Object message) {
        byte[] content = (byte[]) message;
        // The byte is read signed, so 1 and 2 match the constants, while values from 0x80 upward
        // become negative and count as running.
        int status = content[STATUS_POSITION];

        MachineInfo machineInfo = keepAliveChannels.get(connection);
        // A heartbeat can arrive before any registration, so the channel is added here and the new
        // entry is read back.
        if (machineInfo == null) {
            addClients(connection);
            machineInfo = keepAliveChannels.get(connection);
        }
        machineInfo.setKeepAliveTime(System.currentTimeMillis());
        machineInfo.setOverTime(false);

        // With status 1 and a last ring status of 1, nothing is forwarded or broadcast; only the
        // status call below runs.
        if (status == STATUS_START && machineInfo.getLastRingStatus() != STATUS_START) {
            SortControllerManager.getInstance().onMachineStartMessage(machineInfo);
            // Runs after the controller call, so the broadcast carries whatever machineStatus
            // holds once the controller returns.
            restoreMachineStatus(machineInfo);
        } else if (status == STATUS_CLOSE && machineInfo.getLastRingStatus() != STATUS_CLOSE) {
            SortControllerManager.getInstance().onMachineCloseMessage(machineInfo);
            restoreMachineStatus(machineInfo);
        }
        SortControllerManager.getInstance().onMachineStatusMessage(machineInfo);
    }

    public ConcurrentHashMap<Channel, MachineInfo> getKeepAliveChannels() {
        return keepAliveChannels;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Logs a machine's new status and sends it to the monitors.
     */
    public void restoreMachineStatus(MachineInfo machineInfo) {
        JSONObject statusObj = new JSONObject();
        statusObj.put("ServiceName", "MachineStatus");
        statusObj.put("MachineName", machineInfo.getMachineName());
        statusObj.put("MachineAddress", machineInfo.getMachineAddress());
        statusObj.put("MachineStatus", machineInfo.getMachineStatus());
        // A new SimpleDateFormat is created on each call, so the non-thread-safe formatter is
        // never shared between callers.
        statusObj.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Machine status : " + statusObj, LogTask.INFO));
        YundaCommonParams.getInstance().sendJsonContentToClient(statusObj.toString());
    }

}
