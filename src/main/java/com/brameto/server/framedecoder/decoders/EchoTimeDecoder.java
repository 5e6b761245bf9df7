/*
 * Answers each time request on the same channel with a reply frame whose payload is the server's
 * current system time, built by SorterProtocolCreator. The request content is not read.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;
import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.components.SorterProtocolCreator;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Command 0x11, the PLC asks for the time; the answer is the frame the CheckTime service sends to
 * every PLC.
 */
public class EchoTimeDecoder implements Decoder {
    public static final String NAME = "EchoTime";

    private static class EchoTimeDecoderHolder {
        /**
         * Created lazily and only once, the first time getInstance loads the holder class.
         */
        private final static EchoTimeDecoder INSTANCE = new EchoTimeDecoder();
    }

    protected final static Logger logger = Logger.getLogger(EchoTimeDecoder.class);

    public static EchoTimeDecoder getInstance() {
        return EchoTimeDecoderHolder.INSTANCE;
    }

    private EchoTimeDecoder() {
    }

    @Override
    public void doDecode(Channel connection, Object message) {
        // The time is taken when the request is decoded, so each reply carries a fresh value.
        byte[] replyBuffer = SorterProtocolCreator.getInstance().createReplyFrame(
                CommonDefines.COMMAND_0X11_ECHO_TIME_RESPONSE, SorterProtocolCreator.getInstance().createSystemTimeToBuffer());
        FrameChannelManager.getInstance().commitResponse(connection, replyBuffer, false);
    }

    @Override
    public String getName() {
        return NAME;
    }

}
