/*
 * Decodes a slot-pack frame from a PLC connection. It reads the slot number from the raw bytes,
 * finds the sender's IP address and the machine name configured for it, and looks up the matching
 * slot record. The record is tagged with that machine name and passed to the sort controller's
 * slot-pack handler. One shared instance is created lazily through a holder class, and any
 * exception on this path is logged asynchronously instead of being thrown back to the channel
 * layer.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.utils.FrameUtils;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SortControllerManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.framedecoder.FrameDecoderManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class SlotPackDecoder implements Decoder {
    public static final String NAME = "SlotPack";

    /**
     * Holder idiom: INSTANCE is built the first time getDecoderInstance touches this nested class,
     * and JVM class initialization guarantees that happens once.
     */
    private static class SlotPackDecoderHolder {
        private final static SlotPackDecoder INSTANCE = new SlotPackDecoder();
    }

    protected final static Logger logger = Logger.getLogger(SlotPackDecoder.class);

    /**
     * Offset passed to the unsigned big-endian short reader to pick the slot number out of the
     * frame.
     */
    private final static int SLOT_ID_POSITION = 3;

    public static SlotPackDecoder getDecoderInstance() {
        return SlotPackDecoderHolder.INSTANCE;
    }

    private SlotPackDecoder() {
    }

    @Override
    public void doDecode(Channel connection, Object message) {

        try {
            byte[] content = (byte[]) message;
            // parse slot id from receive bytes
            int slotIdValue = FrameUtils.getInstance().getUnsignedShortBigEndian(SLOT_ID_POSITION, content);

            // The number is turned into decimal text because the slot manager lookup takes it as a
            // string key together with the PLC address; for example, bytes 0x01 0x2C give "300".
            String plcSlotId = String.valueOf(slotIdValue);

            String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(connection);

            // The sender's address is the key into the configured address-to-machine-name lookup.
            String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(plcAddress);

            // get slot related information from slot manager
            FactualSlotInfo slotInfo = SlotManager.getInstance().getSlotInfoFromPLC(plcSlotId, plcAddress);
            // No slot is registered for this number and PLC address, so the frame is dropped
            // without a log entry.
            if (slotInfo == null) {
                return;
            }
            
            // The record is stamped with the sending machine's name before the controller receives
            // it.
            slotInfo.setPipleLine(plcmachinename);

            SortControllerManager.getInstance().onSlotPackMessage(slotInfo);
        } catch (Exception ex) {
            LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Slot Pack Error -- Exception : " + ex.getMessage(),
                    LogTask.ERROR));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

}
