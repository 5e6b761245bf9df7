/*
 * Keeps one client connection to a fixed server host and port, opened on demand through a Netty
 * ClientBootstrap and reported to a NettyEventHandler. send writes a byte array on the held
 * channel, or starts an asynchronous connect when no channel is connected. The connect listener or
 * the connected callback stores the channel, and the listener reports open or failure to the
 * handler. Netty's callbacks pass received messages, and the close of the held channel, on to the
 * handler, and anything the handler throws is logged rather than rethrown. singleChannel is read
 * and written both by callers and by Netty threads, and only disconnect and doConnect are
 * synchronized.
 */
package com.brameto.common.frameclient.connection;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.timeout.IdleState;

public class NettyConnection implements NettyEndPoint{

    /**
     * State codes passed to channelStateChanged, which compares them case-insensitively.
     */
    public static final String CHANNEL_CONNECT = "0";
    public static final String CHANNEL_DISCONNECT = "1";
	protected static final Logger logger = Logger.getLogger(NettyConnection.class);
	
	private final ClientBootstrap bootstrap;
	private final AtomicBoolean doConnecting = new AtomicBoolean(false);

	private final NettyEventHandler eventHandler;

	private final String serverHost;

	private final int serverPort;
	
	/**
	 * The only channel this connection writes on. It is null until a connect succeeds or the
	 * connected event arrives, and disconnect sets it back to null.
	 */
	private Channel singleChannel;

	public NettyConnection(String serverHost, int serverPort,
	        NettyEventHandler eventHandler, ClientBootstrap bootstrap) {
	    this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.eventHandler = eventHandler;
        this.bootstrap = bootstrap;
	}

    @Override
    public void channelExceptionCaught(Channel channel,Throwable cause) {
        LoggerExecutor.getInstance().execute(new LogTask(new  Log4jLogger(logger), "Catch an exception when receive message from netty client : exception--" + cause.toString(), LogTask.ERROR));
    }

    @Override
    public void channelIdleState(Channel channel, IdleState idleStateEvent) {
    }

    @Override
    public void channelStateChanged(String state, Channel channel) {
        // Events from any other channel are dropped. After disconnect has nulled the field, the
        // old channel's disconnect event no longer equals it, so onConnectionClosed is not called
        // for it.
        if ((channel != singleChannel)) {
            return;
        }
        // Only the disconnect code reaches the handler; the connect code leads to nothing here.
        if (CHANNEL_DISCONNECT.equalsIgnoreCase(state)) {
            fireClose();
        }
        if (CHANNEL_CONNECT.equalsIgnoreCase(state)) {
        }
        return;
    }
    
	/**
	 * Once the channel is dropped, isChannelConnected turns false, so the next send opens a new
	 * connection.
	 */
	public synchronized void disconnect() {
		if (singleChannel != null) {
		    singleChannel.disconnect(); 
		    singleChannel = null;
		}
	}

	/**
	 * Callers must check isChannelConnected first, since the field is null before a connect and
	 * after disconnect.
	 */
	public SocketAddress getRemoteAddress() {
		return singleChannel.getRemoteAddress();
	}

	public boolean isChannelConnected() {
		return singleChannel != null && singleChannel.isConnected();
	}

	@Override
	public void messageRecived(Channel channel, Object message) {
	    // Byte arrays and strings go to the handler unchanged; any other message type is dropped
	    // without a log.
	    if (message instanceof byte[]) {
            byte[] content = (byte[]) message;
            fireMessageReceived(channel, content);
        } else if (message instanceof String) {
            String content = (String) message;
            fireMessageReceived(channel, content);
        }
	}
	
	@Override
	public void onChannelClosed(Channel channel) {
	}
	
	@Override
	public void onChannelConnected(Channel channel) {
		// The connected event may come before the connect listener has run: the channel is held
		// first, so that what the event handler sends goes out on it.
		singleChannel = channel;
		try {
        eventHandler.onChannelConnected(channel);
		} catch (Exception ex)
		{
			LoggerExecutor.getInstance().execute(new LogTask(new  Log4jLogger(logger), "Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
		}
	}

	/**
	 * There are four cases. A null message with no connection starts a connect, and a message on a
	 * connected channel is written. A null message on a connected channel does nothing. A message
	 * with no connection only starts a connect, so that message is neither written nor kept.
	 */
	public void send(Object messageObj, Boolean close) {
		if (messageObj == null && !isChannelConnected()) {
			doConnect();
			return;
		}
		if (isChannelConnected()) {
			if (messageObj != null) {
				doWrite(messageObj, close);
			} else {
				return;
			}
		} else {
			doConnect();
		}
	}
	
	/**
	 * Decides whether the channel closes after a write; here it just returns the caller's flag,
	 * and a subclass may decide from the response.
	 */
	protected boolean isNeedClose(Object response, boolean close) {
		return close;
	}
	
	private synchronized void doConnect() {
		try {
			// The doConnecting flag keeps a second connect from starting while one is still
			// pending; it is cleared in the listener whichever way the attempt ends, or below when
			// the attempt throws before the listener is added.
			if (isChannelConnected() || doConnecting.get()) {
				return;
			}
			doConnecting.set(true);
			// The channel gets its attachment before it connects, so that the handlers that look
			// up the connection from the channel find it when the connected event fires.
			Channel channel = bootstrap.getFactory().newChannel(bootstrap.getPipelineFactory().getPipeline());
			channel.getConfig().setOptions(bootstrap.getOptions());
			channel.setAttachment(NettyConnection.this);
			ChannelFuture chFuture = channel.connect(new InetSocketAddress(serverHost, serverPort));
			chFuture.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					// The flag is cleared before anything else, so that after a failed attempt the
					// next send can start another one.
					doConnecting.set(false);
					Channel ch = future.getChannel();
					// A future that ended without a connected channel counts as a failed connect,
					// whatever the cause.
					if (ch != null && ch.isConnected()) {
						ch.setAttachment(NettyConnection.this);
						singleChannel = ch;
						fireConnected();
					} else {
						fireConnectFailed();
					}
				}
				
			});
        } catch (Exception ex)
        {
        	doConnecting.set(false);
        	LoggerExecutor.getInstance().execute(new LogTask(new  Log4jLogger(logger), "Catch an exception when receive connect to channel : exception--" + ex.getMessage(), LogTask.ERROR));
		}
	}

	/**
	 * Copies the array into a new heap buffer and wraps it. For a 5-byte array, put leaves the
	 * position at 5 and rewind moves it to 0, so all 5 bytes are written. It returns null for
	 * anything but a byte array, and also when the write throws.
	 */
	private ChannelFuture doWrite(Object contentObj, Boolean close) {
		ChannelFuture writeFuture = null;
		try {
			if (!(contentObj instanceof byte[])) {
				return writeFuture;
			}
			byte[] content = (byte[])contentObj;
	        int limit = content.length;
	        ByteBuffer returnBuffer = ByteBuffer.allocate(limit);
	        returnBuffer.put(content, 0, limit);
	        returnBuffer.rewind();

	        ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(returnBuffer);
			writeFuture = singleChannel.write(duplicateBuffer);
			if (isNeedClose(contentObj, close)) {
				// The close listener closes the channel once this write has completed, whether or
				// not the write succeeded.
				writeFuture.addListener(ChannelFutureListener.CLOSE);
			}
        } catch (Exception ex) {
            LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
            writeFuture = null;
        }
		return writeFuture;
	}
	
	/**
	 * Each fire method calls one handler callback and logs its exception, so a failing handler
	 * cannot break the Netty listener or callback that called it.
	 */
	private void fireClose() {

		try {
            eventHandler.onConnectionClosed();
		} catch (Exception ex)
		{
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
		}
	}
	
	private void fireConnected() {
		try {
            eventHandler.onConnectionOpen();
		} catch (Exception ex)
		{
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
		}
	}

	private void fireConnectFailed() {
		try {
			eventHandler.onConnectFailed();
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
		}
	}
	
	private void fireMessageReceived(Channel channel, Object message) {
		try {
            eventHandler.messageReceived(channel, message);
		} catch (Exception ex)
		{
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "Catch an exception [" + ex.getMessage() + "]", LogTask.ERROR));
		}
	}
}
