/*
 * Answers a trash-slot request with two groups of slots that SlotManager keeps by upstream id: the
 * no-info trash slots first, then the lock-overtime ones. Each group is translated to the
 * requesting PLC's own slot ids through the mapped address, and the reply goes back on the same
 * channel. The request bytes are not read.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.SorterProtocolCreator;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;
import com.brameto.server.framedecoder.FrameDecoderManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Command 0x12, the PLC asks for the trash slots; the answer holds the no-info trash slots and
 * then the lock-overtime trash slots, each as a count (1) and PLC slot ids (2 each).
 */
public class QueryTrashSlotDecoder implements Decoder {
    public static final String NAME = "QueryTrashSlot";

    private static class QueryTrashSlotDecoderHolder {
        private final static QueryTrashSlotDecoder INSTANCE = new QueryTrashSlotDecoder();
    }

    protected final static Logger logger = Logger.getLogger(QueryTrashSlotDecoder.class);

    public static QueryTrashSlotDecoder getInstance() {
        return QueryTrashSlotDecoderHolder.INSTANCE;
    }

    private QueryTrashSlotDecoder() {
    }

    @Override
    public void doDecode(Channel connection, Object message) {
        String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(connection);
        // The mapped address is the key used to translate upstream slots into this PLC's slot ids.
        if (!YundaCommonParams.getInstance().handlePlcAddress(plcAddress)) {
            plcAddress = SorterParameter.getInstance().getSlotPacketAddress(plcAddress);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The two groups are written back to back with no separator, so each group's count byte
        // marks where that group ends.
        writePlcSlots(content, SlotManager.getInstance().getNoInfoTrashSlots(), plcAddress);
        writePlcSlots(content, SlotManager.getInstance().getLockOverTimeTrashSlots(), plcAddress);
        byte[] replyBuffer = SorterProtocolCreator.getInstance()
                .createReplyFrame(CommonDefines.COMMAND_0X12_QUERY_TRASH_SLOT_RESPONSE, content.toByteArray());
        FrameChannelManager.getInstance().commitResponse(connection, replyBuffer, false);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Writes the count and the PLC slot ids of those upstream slots the PLC has.
     */
    private void writePlcSlots(ByteArrayOutputStream content, List<String> yundaSlots, String plcAddress) {
        ByteArrayOutputStream slots = new ByteArrayOutputStream();
        for (String yundaSlot : yundaSlots) {
            FactualSlotInfo slotInfo = SlotManager.getInstance().getSlotInfoFromYundaServer(yundaSlot, plcAddress);
            // Upstream slots with no match for this address are skipped and not counted.
            if (slotInfo != null) {
                int plcSlot = Integer.parseInt(slotInfo.getPlcSlotId());
                // Written high byte first, then low byte, because write keeps only the low 8 bits;
                // slot 300 gives 0x01 0x2C.
                slots.write(plcSlot >> 8);
                slots.write(plcSlot);
            }
        }
        // The count is the byte length divided by PROTOCOL_SLOT_BUFFER_SIZE and is written as one
        // byte, so a count above 255 keeps only its low 8 bits. An empty group writes just 0x00.
        content.write(slots.size() / CommonDefines.PROTOCOL_SLOT_BUFFER_SIZE);
        content.write(slots.toByteArray(), 0, slots.size());
    }

}
