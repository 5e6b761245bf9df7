package com.brameto.common.frameclient.connection;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.junit.Test;

/**
 * Job S1: what the event handler sends when the connected event comes goes out on that channel,
 * even when the connect future's listener has not run yet (as AUTH on the upstream link).
 */
public class NettyConnectionTest {

	@Test
	public void sendFromConnectedEventGoesOutBeforeTheListenerRuns() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		try {
			// The array lets the handler reach the connection, which is created only after the
			// handler.
			final NettyConnection[] connection = new NettyConnection[1];
			connection[0] = new NettyConnection("127.0.0.1", server.getLocalPort(), new NettyEventHandler() {
				public void onChannelConnected(Channel channel) {
					connection[0].send("AUTH".getBytes(), false);
				}

				public void messageReceived(Channel channel, Object message) {
				}

				public void onChannelClosed(Channel channel) {
				}

				public void onConnectFailed() {
				}

				public void onConnectionClosed() {
				}

				public void onConnectionOpen() {
				}
			}, bootstrap);
			// The channel connects outside the connection, so its listener never runs: the
			// connected event is the connection's first sight of the channel.
			Channel channel = bootstrap.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()))
					.awaitUninterruptibly().getChannel();
			Socket accepted = server.accept();
			accepted.setSoTimeout(3000);
			// Calling this directly stands in for the connected event, before any connect listener
			// of the connection.
			connection[0].onChannelConnected(channel);

			byte[] read = new byte[4];
			InputStream in = accepted.getInputStream();
			// A read may return fewer bytes, so this loops until 4 arrive; the 3 s timeout bounds
			// each read.
			for (int n = 0; n < read.length; n += in.read(read, n, read.length - n)) {
			}
			assertEquals("AUTH", new String(read));
			accepted.close();
		} finally {
			server.close();
			// This also shuts down the two cached thread pools passed to the factory.
			bootstrap.releaseExternalResources();
		}
	}
}
