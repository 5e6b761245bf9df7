/*
 * Holds one lazily created singleton that builds a Netty 3 ClientBootstrap in init and hands it
 * out by client name. The holder class creates the instance on the first getInstance call. init
 * must run before getClientBootstrap, which otherwise returns null. The bootstrap uses separate
 * boss, I/O worker and ordered event pools and shares one ClientIoHandler across its pipelines.
 */
package com.brameto.server.netclient;

import com.brameto.common.frameclient.ClientIoHandler;
import com.brameto.common.frameclient.IBootstrapManager;
import com.brameto.common.frameclient.connection.EnderPipelineFactory;
import com.brameto.common.thread.CounterThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class DefaultBootstrapManager implements IBootstrapManager {

	private static class BootstrapManagerHolder {
		private static final IBootstrapManager INSTANCE = new DefaultBootstrapManager();
	}

	protected static final Logger logger = Logger.getLogger(DefaultBootstrapManager.class);
	private static final int EVENT_THREAD_POOL_SIZE = 20;
	private static final int IO_THREAD_POOL_SIZE = 6;

	public static IBootstrapManager getInstance() {
		return BootstrapManagerHolder.INSTANCE;
	}

	private final ChannelUpstreamHandler clientIoHandler = new ClientIoHandler();
	private ClientBootstrap enderBootstrap;

	private DefaultBootstrapManager() {
	}

	@Override
	public ClientBootstrap getClientBootstrap(String clientName) {
		ClientBootstrap bootstrap = null;
		// Only the one case name yields the bootstrap; any other name returns null.
		switch (clientName) {
		case "Yunda":
			bootstrap = enderBootstrap;
			break;
		}
		return bootstrap;
	}

	@Override
	public void init() {
		initYundaBootstrap();
	}

	private void initYundaBootstrap() {
		try {
			ExecutorService bossExecutor = Executors.newCachedThreadPool();
			// The two zeros turn off Netty's per-channel and total memory limits, and idle threads
			// above the core size are released after 300 s.
			ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(IO_THREAD_POOL_SIZE, 0, 0, 300,
					TimeUnit.SECONDS, new CounterThreadFactory("Camera Client Worker Thread "));
			// The ordered executor keeps each channel's events in sequence, while different
			// channels run on up to 20 threads.
			ExecutorService eventExecutor = new OrderedMemoryAwareThreadPoolExecutor(EVENT_THREAD_POOL_SIZE, 0, 0, 300,
					TimeUnit.SECONDS, new CounterThreadFactory("CameraClient Event Thread "));
			enderBootstrap = new ClientBootstrap(
					new NioClientSocketChannelFactory(bossExecutor, workerExecutor, IO_THREAD_POOL_SIZE));
			enderBootstrap.setPipelineFactory(new EnderPipelineFactory(eventExecutor, clientIoHandler));
			setSocketOptions(enderBootstrap);
		} catch (Exception ex) {
		}
	}

	private void setSocketOptions(ClientBootstrap bootstrap) {
		bootstrap.setOption("reuseAddress", true);
		bootstrap.setOption("child.reuseAddress", true);
		// A channel turns unwritable once more than 64 KiB is pending and becomes writable again
		// below 32 KiB.
		bootstrap.setOption("writeBufferHighWaterMark", 65536);
		bootstrap.setOption("writeBufferLowWaterMark", 32768);
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("sendBufferSize", 65536);
		bootstrap.setOption("receiveBufferSize", 65536);
	}

}
