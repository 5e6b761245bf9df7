/*
 * Turns a drop frame into a completed SortInfo. It decodes the car, slot and barcode, resolves the
 * machine name and the slot through the address mapping, counts the parcel into the slot and
 * stamps the drop time. The finished record goes to SortControllerManager, and only after that is
 * the barcode removed from SortInfoManager.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.utils.FrameUtils;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SortControllerManager;
import com.brameto.server.components.SortInfoManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;
import com.brameto.server.framedecoder.FrameDecoderManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Command 0x08, a parcel dropped into a slot: car (2), slot (2), barcode (13), obr (1). The slot's
 * parcel count goes up by one and the result carries the slot's bag id and upstream slot id.
 */
public class PacketOffDecoder implements Decoder {
    public static final String NAME = "PacketOff";

    private static class PacketOffDecoderHolder {
        private final static PacketOffDecoder INSTANCE = new PacketOffDecoder();
    }

    protected final static Logger logger = Logger.getLogger(PacketOffDecoder.class);

    private final static int CAR_ID_POSITION = 3;

    private final static int SLOT_ID_POSITION = 5;

    private final static int BARCODE_POSITION = 7;

    private final static int OBR_POSITION = 20;

    public static PacketOffDecoder getDecoderInstance() {
        return PacketOffDecoderHolder.INSTANCE;
    }

    private PacketOffDecoder() {
    }

    @Override
    public void doDecode(Channel connection, Object message) {
        byte[] content = (byte[]) message;
        // Two bytes read big-endian and unsigned, so 0x01 0x2C gives car 300.
        int carIdValue = FrameUtils.getInstance().getUnsignedShortBigEndian(CAR_ID_POSITION, content);
        int slotIdValue = FrameUtils.getInstance().getUnsignedShortBigEndian(SLOT_ID_POSITION, content);
        // Thirteen ASCII bytes from offset 7. Trim drops padding spaces and NUL bytes at either
        // end.
        String barcode = new String(content, BARCODE_POSITION, CommonDefines.PROTOCOL_BARCODE_LENGTH,
                StandardCharsets.US_ASCII).trim();

        String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(connection);
        String slotAddress = plcAddress;
        // The slot and name lookups use the mapped address, while plcId below keeps the raw
        // channel address.
        if (!YundaCommonParams.getInstance().handlePlcAddress(slotAddress)) {
            slotAddress = SorterParameter.getInstance().getSlotPacketAddress(slotAddress);
        }
        String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(slotAddress);

        SortInfo sortInfo = SortInfoManager.getInstance().getSortInfoFromPLC(barcode);
        // An unknown slot (no entry in the slot file) is reported with the PLC's slot id.
        sortInfo.setDroppedSlotId(slotIdValue);
        FactualSlotInfo slotInfo = SlotManager.getInstance().getSlotInfoFromPLC(String.valueOf(slotIdValue), slotAddress);
        if (slotInfo != null) {
            // The count is a string, so the read, add and write happen under the slot's lock; a
            // count of "5" becomes "6". A non-numeric count makes parseInt throw, and the frame is
            // then not forwarded.
            synchronized (slotInfo) {
                slotInfo.setPackageNum(String.valueOf(Integer.parseInt(slotInfo.getPackageNum()) + 1));
                sortInfo.setPackCode(slotInfo.getBindUUID());
            }
            // For a known slot, replaces the PLC slot id set above with the upstream slot id.
            sortInfo.setDroppedSlotId(Integer.parseInt(slotInfo.getYundaSlotId()));
        }
        // The car id joins the machine name and the car number, as in "name-300". With no
        // configured name, it reads "null-300".
        sortInfo.setCarId(plcmachinename + "-" + carIdValue);
        sortInfo.setPlcmachinename(plcmachinename);
        sortInfo.setPlcId(plcAddress);
        // Masked to the range 0 to 255, so byte 0xFF gives 255 rather than -1.
        sortInfo.setObr(content[OBR_POSITION] & 0xFF);
        sortInfo.setTimePacketOff(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

        SortControllerManager.getInstance().onPacketOffMessage(sortInfo);
        SortInfoManager.getInstance().removeSortInfo(barcode);
    }

    @Override
    public String getName() {
        return NAME;
    }

}
