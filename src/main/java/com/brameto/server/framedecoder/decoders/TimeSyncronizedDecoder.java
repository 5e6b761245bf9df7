/*
 * Provides a decoder whose doDecode ignores every message, so frames routed to it are consumed
 * with no effect. Unlike the slot decoders, it has a public default constructor and no shared
 * instance.
 */
package com.brameto.server.framedecoder.decoders;

import com.brameto.common.decoder.Decoder;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class TimeSyncronizedDecoder implements Decoder {
    public static final String NAME = "TImeSync";
    protected final static Logger logger = Logger.getLogger(TimeSyncronizedDecoder.class);


    @Override
    public void doDecode(Channel connection, Object message) {
    }

    @Override
    public String getName() {
        return NAME;
    }

}
