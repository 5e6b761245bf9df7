package com.brameto.common.PadFrameserver;

import com.brameto.common.PadFrameserver.netty.PadFramePipelineFactory;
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
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

/**
 * PadFrameServer
 * <p>
 * 1.用户初始化PadFrameServer。
 * <p>
 * 2.输入端口号、地址、当前逻辑处理器和线程数 UpstreamHandler
 */
public class PadFrameServer {

	protected static Logger logger = Logger.getLogger(PadFrameServer.class);

	/**
	 * The default address binds to the loopback interface only; "*" means all interfaces.
	 */
	private static final String DEFAULT_ADDRESS = "localhost";

	/**
	 * Event handlers get their own pool; a count of zero or less means no event executor is
	 * created.
	 */
	private static final int DEFAULT_EVENT_THREADS = 16;

	/**
	 * By default there is one I/O worker per available processor.
	 */
	private static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors();

	private static final int DEFAULT_PORT = 59000;

	protected ServerBootstrap bootstrap;

	protected Channel serverChannel;

	protected ExecutorService eventExecutor;

	protected InetSocketAddress inetSocketAddress;

	protected final ChannelUpstreamHandler ioHandler;

	private String address = PadFrameServer.DEFAULT_ADDRESS;

	private int eventThreads = PadFrameServer.DEFAULT_EVENT_THREADS;

	private int ioThreads = PadFrameServer.DEFAULT_IO_THREADS;

	private int port = PadFrameServer.DEFAULT_PORT;

	/**
	 * Constructor
	 * 
	 * @param address
	 *            地址
	 * @param port
	 *            端口
	 * @param ioThreads
	 *            线程数
	 * @param eventThreads
	 *            event线程数
	 * @param ioHandler
	 *            业务逻辑处理器
	 */
	public PadFrameServer(String address, int port, int ioThreads, int eventThreads, ChannelUpstreamHandler ioHandler) {
		this.address = address;
		this.port = port;
		this.ioThreads = ioThreads;
		this.eventThreads = eventThreads;
		this.ioHandler = ioHandler;
	}

	/**
	 * Check port is used.
	 */
	public void checkPortBound() throws IOException {
		// This probes the port by opening and closing a server socket on it, so start fails early
		// with a clear IOException if the port is taken.
		String message = "";
		boolean result = false;
		ServerSocket socket = null;

		try {
			// A backlog of 100 is used only for this probe; "*" maps to the wildcard 0.0.0.0.
			socket = new ServerSocket(this.getPort(), 100,
					InetAddress.getByName(this.getAddress().equals("*") ? "0.0.0.0" : this.getAddress()));
			result = false;
		} catch (Exception e) {
			message = e.getMessage();
			result = true;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		if (result) {
			throw new IOException(message);
		}
	}

	/**
	 * Get address
	 * 
	 * @return Address
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * Get event thread number.
	 * 
	 * @return The event thread number.
	 */
	public int getEventThreads() {
		return this.eventThreads;
	}

	public InetSocketAddress getInetSocketAddress() {
		return this.inetSocketAddress;
	}

	/**
	 * Get I/O thread number.
	 * 
	 * @return The I/O thread number
	 */
	public int getIoThreads() {
		return this.ioThreads;
	}

	/**
	 * Start Socket server.
	 * 
	 */
	public void start() throws IOException {
		// The probe runs before any thread pools are created, so a taken port creates no threads.
		this.checkPortBound();

		ExecutorService bossExecutor = Executors.newCachedThreadPool();
		// Passing 0, 0 turns off the per-channel and total memory limits; idle threads are kept
		// for 300 seconds.
		ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(this.getIoThreads(), 0, 0, 300,
				TimeUnit.SECONDS, new NamedThreadFactory("worker thread "));

		// The event executor is created only when none is held and eventThreads is positive;
		// otherwise null is passed to the pipeline factory.
		if (this.eventExecutor == null && this.getEventThreads() > 0) {
			// The ordered executor keeps events for the same channel in order while different
			// channels run in parallel.
			this.eventExecutor = new OrderedMemoryAwareThreadPoolExecutor(this.getEventThreads(), 0, 0, 300,
					TimeUnit.SECONDS, new NamedThreadFactory("event thread "));
		}

		this.bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(bossExecutor, workerExecutor, this.getIoThreads()));

		this.bootstrap.setPipelineFactory(new PadFramePipelineFactory(this.eventExecutor, this.ioHandler));

		// reuseAddress lets a restart bind the port while old connections are still in TIME_WAIT.
		this.bootstrap.setOption("reuseAddress", true);
		this.bootstrap.setOption("child.reuseAddress", true);

		// Above 64 KB of queued writes a channel becomes unwritable, and it becomes writable again
		// once the queue falls below 32 KB.
		this.bootstrap.setOption("child.writeBufferHighWaterMark", 64 * 1024);
		this.bootstrap.setOption("child.writeBufferLowWaterMark", 32 * 1024);
		// Nagle's algorithm is disabled so small frames are sent at once instead of being held
		// back.
		this.bootstrap.setOption("child.tcpNoDelay", true);
		this.bootstrap.setOption("child.sendBufferSize", 64 * 1024);
		this.bootstrap.setOption("child.receiveBufferSize", 64 * 1024);

		this.inetSocketAddress = new InetSocketAddress(
				this.getAddress().equals("*") ? "0.0.0.0" : this.getAddress(), this.getPort());

		// Bind and start to accept incoming connections.
		this.serverChannel = this.bootstrap.bind(this.inetSocketAddress);
	}

	/**
	 * Stop Socket server.
	 */
	public void stop() {
		if (this.bootstrap != null) {
			if (this.serverChannel != null) {
				this.serverChannel.close().awaitUninterruptibly();
			}
			// This stops the boss and worker pools; the event executor is shut down after them and
			// made again by the next start.
			this.bootstrap.releaseExternalResources();
			if (this.eventExecutor != null) {
				this.eventExecutor.shutdown();
				this.eventExecutor = null;
			}
		}
	}

	/**
	 * Get port
	 * 
	 * @return Port
	 */
	private int getPort() {
		return this.port;
	}
}
