package com.brameto.common.frameclient.connection;

import com.brameto.common.frameclient.command.Commands;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public class Channels {

    protected static final Logger logger = Logger.getLogger(Channels.class);

	public static void write(final Channel channel, String message) {
		String content = message + '\u0000'; 
		channel.write(content);
	}
	
	public static void writeInZlibFormat(final Channel channel, String message, final OperationCompleteHandler completeHandler, final OperationFailureHandler failureHandler) {
		ChannelBuffer channelBuffer = ChannelBuffers.wrappedBuffer(message.getBytes());
		doWriteMessage(channel, message, completeHandler, failureHandler, channelBuffer);
	}

	public static void writeWithDelimiter(final Channel channel, String message, final OperationCompleteHandler completeHandler, final OperationFailureHandler failureHandler) {
		String content = message + '\u0000'; 
		ChannelBuffer channelBuffer = ChannelBuffers.wrappedBuffer(content.getBytes());
		doWriteMessage(channel, message, completeHandler, failureHandler, channelBuffer);
	}
	
	protected static void doWriteMessage(final Channel channel, final String message, 
			final OperationCompleteHandler completeHandler, final OperationFailureHandler failureHandler, ChannelBuffer channelBuffer) {
		
		ChannelFuture future = channel.write(channelBuffer);
		future.addListener(new ChannelFutureListener(){
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					Commands.execute(completeHandler);
					LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Message sent to [" + channel.getRemoteAddress().toString() + "] - " + message, LogTask.DEBUG));
				} else {
					Commands.execute(failureHandler);
					LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Failed to send message to [" + channel.getRemoteAddress().toString() + "] - " + message + " - " + future.getCause(), LogTask.DEBUG));
				}
				
			}
		});
	}

}
