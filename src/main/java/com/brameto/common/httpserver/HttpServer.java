package com.brameto.common.httpserver;

import com.brameto.common.httpserver.netty.HttpPipelineFactory;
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
 * Simple server based on NIO. It listens on the specified port and handles
 * incoming connections with the specified handler.
 */
public class HttpServer {

	/**
	 * Class-level logging support
	 */
	protected static Logger logger = Logger.getLogger(HttpServer.class);

	/**
	 * Local host representation, can be overridden by parameter to
	 * {@link #HttpServer(String, int, int, int, ChannelUpstreamHandler)}.
	 */
	private static final String DEFAULT_ADDRESS = "localhost";
	/**
	 * Default number of event threads.
	 */
	private static final int DEFAULT_EVENT_THREADS = 16;
	/**
	 * The number of IO threads should default to the number of processors
	 */
	private static final int DEFAULT_IO_THREADS = Runtime.getRuntime()
			.availableProcessors();
	/**
	 * Default server port.
	 */
	private static final int DEFAULT_PORT = 8686;
	/**
	 * Server host.
	 */
	private String address = DEFAULT_ADDRESS;
	/**
	 * Number of threads for event handlers that may block; zero disables the
	 * event executor.
	 */
	private int eventThreads = DEFAULT_EVENT_THREADS;
	/**
	 * Thread pool executor size to control the number of IO threads
	 */
	private int ioThreads = DEFAULT_IO_THREADS;
	/**
	 * Server port.
	 */
	private int port = DEFAULT_PORT;
	/**
	 * The main bootstrap that listens for incoming connections
	 */
	protected ServerBootstrap bootstrap;
	/**
	 * The bound server channel, closed on stop.
	 */
	protected Channel serverChannel;
	/**
	 * The execution engine used by the bootstrap pipeline when some of the
	 * pipeline elements handle events that may block.
	 * 
	 * @see {@link ChannelUpstreamHandler}
	 */
	protected ExecutorService eventExecutor;
	/**
	 * The socket address to which the bootstrap will bind to.
	 */
	protected InetSocketAddress inetSocketAddress;
	/**
	 * Provides channel handler for IO operations, associated operations should
	 * only encompass short-lived CPU-bound operations.
	 */
	protected final ChannelUpstreamHandler ioHandler;

	/**
	 * Creates an HTTP server with the given settings.
	 * 
	 * @param address
	 *            Host name for the server, "*" for all interfaces.
	 * @param port
	 *            The server port used by the server.
	 * @param ioThreads
	 *            Number of IO threads
	 * @param eventThreads
	 *            Number of event threads
	 * @param ioHandler
	 *            Bean that underlies the server, providing the handling logic
	 */
	public HttpServer(String address, int port, int ioThreads,
			int eventThreads, ChannelUpstreamHandler ioHandler) {
		// Values are stored without checks; a null address fails in checkPortBound when equals is
		// called on it.
		this.address = address;
		this.port = port;
		this.ioThreads = ioThreads;
		this.eventThreads = eventThreads;
		this.ioHandler = ioHandler;
	}

	/**
	 * Checks that the server's address and port can be bound.
	 * 
	 * @throws IOException
	 *             Dispatches a message if the port is already bound.
	 */
	public void checkPortBound() throws IOException {
		String message = "";
		boolean result = false;
		ServerSocket socket = null;

		try {
			// Binds a throwaway socket with a backlog of 100 to probe the address and port before
			// anything else starts. "*" maps to the wildcard address 0.0.0.0.
			socket = new ServerSocket(this.getPort(), 100, InetAddress
					.getByName((this.getAddress().equals("*") ? "0.0.0.0"
							: this.getAddress())));
			result = false;
		} catch (Exception e) {
			// Every exception, including host-resolution errors, is turned into an IOException
			// carrying only its message.
			message = e.getMessage();
			result = true;
		} finally {
			if (socket != null) {
				try {
					// Closed in every case so that start can bind the same port; errors while
					// closing are ignored.
					socket.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		if (result) {
			throw new IOException(message);
		}
	}

	/**
	 * @return HTTP hostname in use.
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * Returns the number of event threads assigned.
	 * 
	 * @return Event threads assigned.
	 */
	public int getEventThreads() {
		return this.eventThreads;
	}

	/**
	 * Returns the IP socket address that the server is listening on.
	 * 
	 * @return IP Socket address the server listens to.
	 */
	public InetSocketAddress getInetSocketAddress() {
		return this.inetSocketAddress;
	}

	/**
	 * Returns the number of IO threads assigned.
	 * 
	 * @return IO threads assigned.
	 */
	public int getIoThreads() {
		return this.ioThreads;
	}

	/**
	 * Starts the Netty server from the given class and parameters.
	 */
	public void start() throws IOException {
		// Check whether HTTP server port is already bound
		this.checkPortBound();

		ExecutorService bossExecutor = Executors.newCachedThreadPool();
		// ioThreads core threads with no memory limits (the two zeros) and a 300-second
		// keep-alive.
		ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(
				this.getIoThreads(), 0, 0, 300, TimeUnit.SECONDS,
				new NamedThreadFactory("worker thread "));

		// If event threads is zero, presume that user does not want these at
		// all. Otherwise user can use a variable number of threads.
		if (this.eventExecutor == null && this.getEventThreads() > 0) {
			// Created only when there is none yet and eventThreads is positive. With 0 the
			// pipeline factory receives null, so no event executor is used.
			this.eventExecutor = new MemoryAwareThreadPoolExecutor(
					this.getEventThreads(), 0, 0, 300, TimeUnit.SECONDS,
					new NamedThreadFactory("event thread "));
		}

		// The same ioThreads value sizes both the worker pool and the Netty worker count, so the
		// two must agree.
		this.bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(bossExecutor,
						workerExecutor, this.getIoThreads()));
		this.bootstrap.setPipelineFactory(new HttpPipelineFactory(
				this.eventExecutor, this.ioHandler));

		// Allow addresses to be reused.
		this.bootstrap.setOption("reuseAddress", true);
		this.bootstrap.setOption("child.reuseAddress", true);

		// Write buffer water marks and no Nagle delay on child channels.
		this.bootstrap.setOption("child.writeBufferHighWaterMark", 65536);
		// Writes pause at 64 KiB queued and resume below 32 KiB, so keep low below high.
		this.bootstrap.setOption("child.writeBufferLowWaterMark", 32768);
		this.bootstrap.setOption("child.tcpNoDelay", true);

		// Enlarge the child socket buffers.
		this.bootstrap.setOption("child.sendBufferSize", 65536);
		this.bootstrap.setOption("child.receiveBufferSize", 65536);

		// Stays null until start gets this far; getInetSocketAddress returns it.
		this.inetSocketAddress = new InetSocketAddress(
				(this.getAddress().equals("*") ? "0.0.0.0" : this.getAddress()),
				this.getPort());
		this.serverChannel = bootstrap.bind(this.inetSocketAddress);

	}

	/**
	 * Stop this server.
	 */
	public void stop() {
		if (this.bootstrap != null) {
			if (this.serverChannel != null) {
				this.serverChannel.close().awaitUninterruptibly();
			}
			// Releases the boss and worker executors. The event executor is not passed to the
			// bootstrap, so it is shut down here and made again by the next start.
			this.bootstrap.releaseExternalResources();
			if (this.eventExecutor != null) {
				this.eventExecutor.shutdown();
				this.eventExecutor = null;
			}
		}
	}

	/**
	 * @return Port used by the HTTP server.
	 */
	private int getPort() {
		return this.port;
	}
}
