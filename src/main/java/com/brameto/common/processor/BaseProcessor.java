package com.brameto.common.processor;

import com.brameto.GlobalParam;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Processor base: keeps the channels in its channel manager and logs the channel events.
 */
public abstract class BaseProcessor implements MessageProcessor {

	/**
	 * Every subclass logs under the BaseProcessor category; log() prefixes the subclass name to
	 * tell them apart.
	 */
	protected static final Logger LOG = Logger.getLogger(BaseProcessor.class);

	protected abstract void addChannel(Channel channel);

	protected abstract void removeChannel(Channel channel);

	protected void logOnChannelConnected(Channel channel) {
		log("Connection opened [" + channel.getRemoteAddress() + "]", LogTask.DEBUG);
	}

	protected void logOnChannelDisconnected(Channel channel) {
		log("Connection closed [" + channel.getRemoteAddress() + "]", LogTask.DEBUG);
	}

	protected void logOnChannelIdel(Channel channel, IdleStateEvent e) {
		log("Connection idle [" + channel.getRemoteAddress() + "] -- " + e.getState(), LogTask.DEBUG);
	}

	protected void logOnExceptionCaught(Channel channel, Throwable cause) {
		log("Exception caught [" + channel.getRemoteAddress() + "] -- " + cause, LogTask.ERROR);
	}

	/**
	 * IO exceptions, such as a reset by the peer, are routine and logged at debug level.
	 */
	protected void logOnIOExceptionCaught(Channel channel, Throwable cause) {
		log("IO exception caught [" + channel.getRemoteAddress() + "] -- " + cause, LogTask.DEBUG);
	}

	/**
	 * Logs the length of each byte[] message unless LOG_MODE is 3.
	 */
	protected void logOnMessageReceived(Channel channel, Object message) {
		// Messages that are not byte[] are never logged here, whatever LOG_MODE is.
		if (GlobalParam.LOG_MODE != 3 && message instanceof byte[]) {
			log("Message received [" + channel.getRemoteAddress() + "] -- " + ((byte[]) message).length + " bytes", LogTask.DEBUG);
		}
	}

	/**
	 * Runs on the logger thread, so entries keep their order but may appear after the event has
	 * been handled.
	 */
	private void log(String message, int level) {
		LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(LOG), "[" + getClass().getSimpleName() + "] " + message, level));
	}
}
