package com.brameto.common.frameserver;

import com.brameto.common.frameserver.netty.OneBFramePipelineFactory;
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

public class OneBFrameServer {

    protected static Logger logger = Logger.getLogger(OneBFrameServer.class);
    
	private static final String DEFAULT_ADDRESS = "localhost";
	private static final int DEFAULT_EVENT_THREADS = 16;
	private static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors();
	private static final int DEFAULT_PORT = 8686;

	protected ServerBootstrap bootstrap;
	protected Channel serverChannel;
	
	/**
	 * Reused on a second start if still set; left null when eventThreads is 0 or less, and in that
	 * case null is handed to the pipeline factory.
	 */
	protected ExecutorService eventExecutor;
	protected InetSocketAddress inetSocketAddress;

	protected final ChannelUpstreamHandler ioHandler;

	private String address = DEFAULT_ADDRESS;
    private int eventThreads = DEFAULT_EVENT_THREADS;

	private int ioThreads = DEFAULT_IO_THREADS;
    private int port = DEFAULT_PORT;

    public OneBFrameServer(String address, int port, int ioThreads, int eventThreads, ChannelUpstreamHandler ioHandler) {

        this.address = address;
        this.port = port;
        this.ioThreads = ioThreads;
        this.eventThreads = eventThreads;
        this.ioHandler = ioHandler;
	}
    
	/**
	 * Opens and closes a probe socket with a backlog of 100. Any exception, such as a port already
	 * in use or an unresolvable host, becomes an IOException with the same message, so start stops
	 * before creating threads.
	 */
	public void checkPortBound() throws IOException {
		String message = "";
		boolean result = false;
		ServerSocket socket = null;
		try {
			socket = new ServerSocket(getPort(), 100,
					InetAddress.getByName(getAddress().equals("*") ? "0.0.0.0" : getAddress()));
			result =  false;
		} catch (Exception e) {
			message = e.getMessage();
			result =  true;
		} finally {
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e) {
					// the probe socket is only used to test the port
				}
		}
		
		if(result){
			throw new IOException(message);
		}	
	}
    
	public String getAddress()
	{
		return this.address;
	}
	
	public int getEventThreads()
	{
		return this.eventThreads;
	}
	
	public InetSocketAddress getInetSocketAddress()
	{
		return this.inetSocketAddress;
	}
	
	public int getIoThreads()
	{
		return this.ioThreads;
	}

	public void start() throws IOException {
		checkPortBound();
		ExecutorService bossExecutor = Executors.newCachedThreadPool();
		// Core size is ioThreads and idle threads are kept for 300 seconds. Passing 0 for both
		// memory limits leaves queued event memory unbounded.
		ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(
				this.getIoThreads(), 0, 0, 300, TimeUnit.SECONDS, new NamedThreadFactory("worker thread "));
		if (eventExecutor == null && this.getEventThreads() > 0) {
			eventExecutor  = new MemoryAwareThreadPoolExecutor(
					this.getEventThreads(), 0, 0, 300, TimeUnit.SECONDS, new NamedThreadFactory("event thread "));
		}

		// The factory is told to use ioThreads NIO worker threads, taken from the worker pool
		// above.
		bootstrap = new ServerBootstrap(
		        new NioServerSocketChannelFactory(
		                bossExecutor, workerExecutor, this.getIoThreads()));
		
		bootstrap.setPipelineFactory(new OneBFramePipelineFactory(eventExecutor, ioHandler));

		// Options prefixed with "child." go to every accepted connection; the others go to the
		// listening socket.
		bootstrap.setOption("reuseAddress", true);
		bootstrap.setOption("child.reuseAddress", true);
		// Writes on a connection mark it unwritable past 64 KiB (65536 bytes) queued, and writable
		// again below 32 KiB (32768 bytes).
		bootstrap.setOption("child.writeBufferHighWaterMark", 64 * 1024);
		bootstrap.setOption("child.writeBufferLowWaterMark", 32 * 1024);
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setOption("child.sendBufferSize", 65536);
        bootstrap.setOption("child.receiveBufferSize", 65536);            
		inetSocketAddress = new InetSocketAddress(
				this.getAddress().equals("*") ? "0.0.0.0" : this.getAddress(),
				this.getPort());
		// The Netty 3 bind call blocks until the socket is bound and throws ChannelException if it
		// cannot bind.
		serverChannel = bootstrap.bind(inetSocketAddress);
	}

	public void stop() {
		if (bootstrap != null) {
			if (serverChannel != null) {
				// Blocks without being interruptible until the listening socket is closed, before
				// the pools are released.
				serverChannel.close().awaitUninterruptibly();
			}
			bootstrap.releaseExternalResources();
			if (eventExecutor != null) {
				// The event pool finishes its queued tasks after shutdown. Nulling the field makes
				// the next start create a new one.
				eventExecutor.shutdown();
				eventExecutor = null;
			}
		}

	}
	
	private int getPort()
	{
		return this.port;
	}
	
}
