package com.brameto.common.delimiterserver;

import com.brameto.common.delimiterserver.netty.DelimiterPipelineFactory;
import com.brameto.common.thread.NamedThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;

/**
 * Delimiter server.
 * 
 */
public class DelimiterServer {

	protected static Logger logger = Logger.getLogger(DelimiterServer.class);

	/** default address */
	private static final String DEFAULT_ADDRESS = "localhost";
	/** default event threads **/
	private static final int DEFAULT_EVENT_THREADS = 16;
	/** default io threads */
	private static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors();
	/** default port */
	private static final int DEFAULT_PORT = 8686;

	/** The bootstrap used to configure and bind the server. */
	protected ServerBootstrap bootstrap;

	/** The bound server channel, closed on stop. */
	protected Channel serverChannel;

	/** The event thread pool */
	protected ExecutorService eventExecutor;

	protected InetSocketAddress inetSocketAddress;

	/** The channel handler for processing I/O events on established channels */
	protected final ChannelUpstreamHandler ioHandler;
	/** The bind address, "*" binds to all interfaces. */
	private String address = DEFAULT_ADDRESS;
	/** The number of event threads. */
	private int eventThreads = DEFAULT_EVENT_THREADS;
	/** The number of I/O threads. */
	private int ioThreads = DEFAULT_IO_THREADS;
	/** The listen port. */
	private int port = DEFAULT_PORT;

	/**
	 * Constructs a new server.
	 * 
	 * @param address bind adress
	 * @param port listen port
	 * @param ioThreads number of io threads
	 * @param eventThreads number of event threads
	 * @param ioHandler io handler
	 */
	public DelimiterServer(String address, int port, int ioThreads, int eventThreads, ChannelUpstreamHandler ioHandler) {
		this.address = address;
		this.port = port;
		this.ioThreads = ioThreads;
		this.eventThreads = eventThreads;
		this.ioHandler = ioHandler;
	}

	/**
	 * Test if the specified port is already in use. This attempts to bind to the port specified as the listener port for
	 * this server object. If the port is in use, this server will be unable to function. If the port is not currently in
	 * use, this server should be able to start.
	 * 
	 * @throws IOException if an I/O error occurs when opening the socket.
	 */
	public void checkPortBound() throws IOException {
		// Binding a throwaway socket to the configured address and port detects an in-use port
		// before Netty tries it; the socket is always closed in finally so the port is free again
		// for the real bind.
		String message = "";
		boolean result = false;
		ServerSocket socket = null;
		try {
			socket = new ServerSocket(getPort(), 100, InetAddress.getByName(getAddress().equals("*") ? "0.0.0.0"
					: getAddress()));
			result = false;
		} catch (Exception e) {
			message = e.getMessage();
			// Any exception, not only an address-in-use error, is treated as a failure and
			// rethrown as IOException carrying the original message only.
			result = true;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		// wrap the inuse exception in IOException;
		if (result) {
			throw new IOException(message);
		}
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the eventThreads
	 */
	public int getEventThreads() {
		return eventThreads;
	}

	public InetSocketAddress getInetSocketAddress() {
		return inetSocketAddress;
	}

	/**
	 * @return the ioThreads
	 */
	public int getIoThreads() {
		return ioThreads;
	}

	/**
	 * Start the server.
	 * 
	 * @throws IOException if I/O error occurs during start procedure
	 */
	public void start() throws IOException {
		// Runs first so a busy port fails fast before any thread pools are created.
		checkPortBound();
		ExecutorService bossExecutor = Executors.newCachedThreadPool();
		// Worker threads are capped at ioThreads and idle threads expire after 300 seconds; the
		// zero limits disable the per-channel and total memory limits.
		ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(getIoThreads(), 0, 0, 300, TimeUnit.SECONDS,
				new NamedThreadFactory("worker thread "));

		// A preset executor is kept, and eventThreads of zero or less leaves it null, so the
		// pipeline receives no event executor.
		if (eventExecutor == null && getEventThreads() > 0) {
			eventExecutor = new MemoryAwareThreadPoolExecutor(getEventThreads(), 0, 0, 300, TimeUnit.SECONDS,
					new NamedThreadFactory("event thread "));
		}

		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(bossExecutor, workerExecutor, getIoThreads()));
		bootstrap.setPipelineFactory(new DelimiterPipelineFactory(eventExecutor, ioHandler));
		// Server options
		bootstrap.setOption("reuseAddress", true);
		// Child options
		bootstrap.setOption("child.reuseAddress", true);

		// Writes stop being reported as writable above 64 KiB pending and resume once pending data
		// falls below 32 KiB.
		bootstrap.setOption("child.writeBufferHighWaterMark", 64 * 1024);
		bootstrap.setOption("child.writeBufferLowWaterMark", 32 * 1024);
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setOption("child.sendBufferSize", 65536);
		bootstrap.setOption("child.receiveBufferSize", 65536);

		inetSocketAddress = new InetSocketAddress(getAddress().equals("*") ? "0.0.0.0" : getAddress(), getPort());
		// Bind and start to accept incoming connections.
		serverChannel = bootstrap.bind(inetSocketAddress);
	}

	/**
	 * Shutdown the server.
	 */
	public void stop() {
		if (bootstrap != null) {
			if (serverChannel != null) {
				serverChannel.close().awaitUninterruptibly();
			}
			// Releases the boss and worker pools; the event executor is shut down after them and
			// made again by the next start.
			bootstrap.releaseExternalResources();
			if (eventExecutor != null) {
				eventExecutor.shutdown();
				eventExecutor = null;
			}
		}
	}

	/**
	 * @return the port
	 */
	private int getPort() {
		return port;
	}
}
