/*
 * Answers the PLC's sorter-parameter request with a five-byte body built from the shared sorter
 * settings and the configured car count, and commits the framed reply on the channel the request
 * came in on. The decoder is a lazily created singleton, and it does not read the incoming message
 * at all.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.server.ServerParam;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.SorterProtocolCreator;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Command 0x0B, the PLC asks for the sorter's parameters; the answer holds the slot number (2),
 * the car number (2) and the turn number (1).
 */
public class SorterParamDecoder implements Decoder {
    public static final String NAME = "SorterParam";

    /**
     * Holder idiom: INSTANCE is built on the first call to getSorterParamDecoder, and JVM class
     * initialisation makes that happen exactly once.
     */
    private static class SorterParamDecoderHolder {
        private final static SorterParamDecoder INSTANCE = new SorterParamDecoder();
    }

    protected final static Logger logger = Logger.getLogger(SorterParamDecoder.class);

    public static SorterParamDecoder getSorterParamDecoder() {
        return SorterParamDecoderHolder.INSTANCE;
    }

    private SorterParamDecoder() {
    }

    @Override
    public void doDecode(Channel connection, Object message) {
        // The body is five bytes: two for the slot number, two for the car number and one for the
        // turn number.
        ByteBuffer content = ByteBuffer.allocate(5);
        // ByteBuffer writes shorts big-endian by default, so a slot number of 300 goes out as 01
        // 2C, and the cast keeps only the low 16 bits.
        content.putShort((short) SorterParameter.getInstance().getSlotNumber());
        content.putShort((short) ServerParam.CAR_NUMBER);
        // The byte cast keeps only the low eight bits of the turn number.
        content.put((byte) SorterParameter.getInstance().getTurnNumber());
        byte[] replyBuffer = SorterProtocolCreator.getInstance()
                .createReplyFrame(CommonDefines.COMMAND_0X0B_SORTER_PARAMS_RESPONSE, content.array());
        FrameChannelManager.getInstance().commitResponse(connection, replyBuffer, false);
    }

    @Override
    public String getName() {
        return NAME;
    }

}
