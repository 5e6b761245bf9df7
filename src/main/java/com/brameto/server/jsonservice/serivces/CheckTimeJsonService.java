/*
 * Handles "CheckTime" requests by building one 14-byte reply frame that holds the current system
 * time and broadcasting it to every channel of the frame server. The JSON client that asked gets
 * no reply. In order, the frame holds the reply header, the echo-time response command byte, the
 * time bytes from the protocol creator, a serial byte of 0x01 and the reply ender.
 */
package com.brameto.server.jsonservice.serivces;

import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.common.jsonservice.JsonService;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.CommonDefines;
import com.brameto.server.components.SorterProtocolCreator;
import com.brameto.server.jsonservice.JsonServiceManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckTimeJsonService implements JsonService {
    public static final String NAME = "CheckTime";
    /**
     * Header, command byte, time bytes, serial byte and ender together must fit in 14 bytes. If
     * they overflow it, an arraycopy throws, the catch below logs it and nothing is sent. If they
     * fill fewer bytes, the rest of the frame stays zero.
     */
    private static final int CHECK_TIME_BUFFER_SIZE = 14;
    private static final Logger logger = Logger.getLogger(CheckTimeJsonService.class);

    @Override
    public void handleRequest(Channel channel, Object content) {
        try {
            JSONObject request = (JSONObject) content;

			String name = request.getString(JsonServiceManager.JSON_SERVICE_NAME);
			// Checks the name again, so the service does nothing when it is handed a request meant
			// for another service.
			if (name == null || !name.equals(CheckTimeJsonService.NAME)) {
				return;
			}
            
			this.sendTimeToPlc();
            
        } catch (JSONException ex) {
            // Only JSON errors are caught here; exceptions raised while building the frame are
            // handled inside sendTimeToPlc.
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Check Time Json Service Error : exception info : ",
                            LogTask.ERROR));
        }
    }

    private void sendTimeToPlc() {
        try {
            byte[] replyBuffer = new byte[CHECK_TIME_BUFFER_SIZE];
            int position = 0;

            byte[] header = CommonDefines.REPLY_HEADER;
            System.arraycopy(header, 0, replyBuffer, position, header.length);
            position += header.length;

            byte[] command = { CommonDefines.COMMAND_0X11_ECHO_TIME_RESPONSE };
            System.arraycopy(command, 0, replyBuffer, position, command.length);
            position += command.length;

            byte[] timeBuffer = SorterProtocolCreator.getInstance().createSystemTimeToBuffer();
            System.arraycopy(timeBuffer, 0, replyBuffer, position, timeBuffer.length);
            position += timeBuffer.length;

            // The serial byte is always 0x01.
            byte[] serialByte = { 0x01 };
            System.arraycopy(serialByte, 0, replyBuffer, position, serialByte.length);
            position += serialByte.length;

            byte[] replayEnder = CommonDefines.REPLY_ENDER;
            System.arraycopy(replayEnder, 0, replyBuffer, position, replayEnder.length);
            position += replayEnder.length;

            // Every connected frame channel receives the same buffer; when none are connected,
            // nothing is sent.
            Channel[] channels = FrameChannelManager.getInstance().getChannelList();
            for (Channel channel : channels) {
                FrameChannelManager.getInstance().commitResponse(channel, replyBuffer, false);
            }

        } catch (Exception ex) {
            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "EchoTime Decode Catch Exception : " + ex.getMessage(),
                            LogTask.ERROR));
        }
    }
}
