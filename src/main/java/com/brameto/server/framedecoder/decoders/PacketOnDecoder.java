/*
 * Fills the SortInfo that SortInfoManager returns for the scanned barcode with the platform, car,
 * machine name, PLC address and load time, taken from the frame and the channel. It then passes
 * that SortInfo to SortControllerManager. Unlike a drop, the parcel stays in SortInfoManager.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.utils.FrameUtils;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.components.SortControllerManager;
import com.brameto.server.components.SortInfoManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.yunda.YundaCommonParams;
import com.brameto.server.framedecoder.FrameDecoderManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Command 0x03, a parcel put on a car: plat (1), car (2), barcode (13).
 */
public class PacketOnDecoder implements Decoder {
    public static final String NAME = "PacketOn";

    private static class PacketOnDecoderHolder {
        private final static PacketOnDecoder INSTANCE = new PacketOnDecoder();
    }

    protected final static Logger logger = Logger.getLogger(PacketOnDecoder.class);

    private final static int PLAT_ID_POSITION = 3;

    private final static int CAR_ID_POSITION = 4;

    private final static int BARCODE_POSITION = 6;

    public static PacketOnDecoder getDecoderInstance() {
        return PacketOnDecoderHolder.INSTANCE;
    }

    private PacketOnDecoder() {
    }

    @Override
    public void doDecode(Channel connection, Object message) {
        byte[] content = (byte[]) message;
        // Read as one unsigned byte, so 0x82 becomes platform "130" rather than a negative number.
        String platId = String.valueOf(content[PLAT_ID_POSITION] & 0xFF);
        // The car number is two big-endian bytes at offsets 4 and 5; 0x00 0x07 gives 7.
        int carIdValue = FrameUtils.getInstance().getUnsignedShortBigEndian(CAR_ID_POSITION, content);
        // The barcode spans offsets 6 to 18 and is trimmed of padding.
        String barcode = new String(content, BARCODE_POSITION, CommonDefines.PROTOCOL_BARCODE_LENGTH,
                StandardCharsets.US_ASCII).trim();

        String plcAddress = FrameDecoderManager.getInstance().getIpAddressFromChannel(connection);
        String sorterAddress = plcAddress;
        // The name lookup uses the mapped address when handlePlcAddress rejects the raw one; plcId
        // keeps the raw address.
        if (!YundaCommonParams.getInstance().handlePlcAddress(sorterAddress)) {
            sorterAddress = SorterParameter.getInstance().getSlotPacketAddress(sorterAddress);
        }
        String plcmachinename = SorterParameter.getInstance().getPlcmachinename().get(sorterAddress);

        SortInfo sortInfo = SortInfoManager.getInstance().getSortInfoFromPLC(barcode);
        sortInfo.setPlatId(platId);
        // A missing machine name yields a car id such as "null-7".
        sortInfo.setCarId(plcmachinename + "-" + carIdValue);
        sortInfo.setPlcmachinename(plcmachinename);
        sortInfo.setPlcId(plcAddress);
        // The timestamp is 14 digits, from year to second, made by a fresh formatter on each call.
        sortInfo.setTimePacketOn(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

        SortControllerManager.getInstance().onPacketOnMessage(sortInfo);
    }

    @Override
    public String getName() {
        return NAME;
    }

}
