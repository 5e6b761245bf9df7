/*
 * Decodes a parcel status frame and forwards it to the monitors as a JSON message with ServiceName
 * PacketStatus and one text field. Nothing is stored, and no reply goes to the PLC.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.utils.FrameUtils;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.controllers.yunda.YundaCommonParams;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONObject;

/**
 * Command 0x65, the PLC reports a parcel's status: car (2), barcode (13), status (1). It is passed
 * on to the monitors.
 */
public class PacketStatusDecoder implements Decoder {
    public static final String NAME = "PacketStatus";

    protected final static Logger logger = Logger.getLogger(PacketStatusDecoder.class);

    private final static int CAR_ID_POSITION = 3;

    private final static int BARCODE_POSITION = 5;

    private final static int STATUS_POSITION = 18;

    @Override
    public void doDecode(Channel connection, Object message) {
        byte[] content = (byte[]) message;
        // The car is at offsets 3 and 4, read big-endian and unsigned; the barcode starts at
        // offset 5 and is trimmed.
        int carIdValue = FrameUtils.getInstance().getUnsignedShortBigEndian(CAR_ID_POSITION, content);
        String barcode = new String(content, BARCODE_POSITION, CommonDefines.PROTOCOL_BARCODE_LENGTH,
                StandardCharsets.US_ASCII).trim();

        JSONObject statusObj = new JSONObject();
        statusObj.put("ServiceName", NAME);
        // The status byte is masked to the range 0 to 255. Car 300, status 2 and barcode ABC give
        // "Barcode:ABC, CarId:300, Status:2".
        statusObj.put("content", "Barcode:" + barcode + ", CarId:" + carIdValue + ", Status:" + (content[STATUS_POSITION] & 0xFF));
        YundaCommonParams.getInstance().sendJsonContentToClient(statusObj.toString());
    }

    @Override
    public String getName() {
        return NAME;
    }

}
