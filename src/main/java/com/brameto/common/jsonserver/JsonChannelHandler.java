package com.brameto.common.jsonserver;

import com.brameto.common.frameserver.FrameChannelHandler;
import com.brameto.common.processor.MessageProcessor;

/**
 * Hands every event of the JSON server's channels to its message processor, as the frame server's
 * handler does.
 */
public class JsonChannelHandler extends FrameChannelHandler {

	/**
	 * Adds nothing to the frame server's handler; the processor does all the work.
	 */
	public JsonChannelHandler(MessageProcessor processor) {
		super(processor);
	}
}
