/*
 * Decodes a slot-unlock frame along the same path as the slot-pack decoder: it reads the slot
 * number, resolves the sender's IP and machine name, looks up the slot record and passes it to the
 * sort controller's unlock handler. Unlike the pack decoder, it catches no exceptions, so a
 * failure in parsing or lookup reaches whoever called doDecode. A single lazily created instance
 * is shared.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.utils.FrameUtils;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SortControllerManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.framedecoder.FrameDecoderManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class SlotUnlockDecoder implements Decoder {
    public static final String NAME = "SlotUnlock";

    /**
     * Holder idiom: the instance is created once, the first time getDecoderInstance is called.
     */
    private static class UnlockSlotDecoderHolder {
        private final static SlotUnlockDecoder INSTANCE = new SlotUnlockDecoder();
    }

    protected final static Logger logger = Logger.getLogger(SlotUnlockDecoder.class);

    private final static int SLOT_ID_POSITION = 3;

    public static SlotUnlockDecoder getDecoderInstance() {
        return UnlockSlotDecoderHolder.INSTANCE;
    }

    private SlotUnlockDecoder() {
    }

    @Override
    public void doDecode(Channel connection, Object message) {

        // If message is not a byte array, this cast throws ClassCastException, and nothing in this
        // method catches it.
        byte[] content = (byte[]) message;
        // parse slot id from receive bytes
        int slotIdValue = FrameUtils.getInstance().getUnsignedShortBigEndian(SLOT_ID_POSITION, content);

        String plcSlotId = String.valueOf(slotIdValue);
        
        String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(connection);

        String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(plcAddress);
        // get slot related information from slot manager
        FactualSlotInfo slotInfo = SlotManager.getInstance().getSlotInfoFromPLC(plcSlotId, plcAddress);
        // A slot number that is unknown for this PLC address ends decoding with no effect.
        if (slotInfo == null) {
            return;
        }
        slotInfo.setPipleLine(plcmachinename);

        // Apart from the missing catch block, only this call differs from the slot-pack path.
        SortControllerManager.getInstance().onSlotUnlockMessage(slotInfo);
    }

    @Override
    public String getName() {
        return NAME;
    }

}
