package com.brameto.common.frameserver;

import com.brameto.common.frameserver.netty.TwoBFramePipelineFactory;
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
 *
 */

public class TwoBFrameServer {
    /**
     * Class-level logging support
     */
    protected static Logger logger = Logger.getLogger(TwoBFrameServer.class);

    /**
     * Local host representation, can be overridden by parameter to
     * {@link #TwoBFrameServer(String, int, int, int, ChannelUpstreamHandler)}.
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
     * Creates a server with the given settings.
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
    public TwoBFrameServer(String address, int port, int ioThreads,
                           int eventThreads, ChannelUpstreamHandler ioHandler) {
        // The constructor keeps address, port and thread counts exactly as given and checks none
        // of them; a null address fails later in checkPortBound when equals is called on it.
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
        // Stays empty unless binding fails, in which case it holds the exception message that is
        // thrown on.
        String message = "";
        boolean result = false;
        ServerSocket socket = null;

        try {
            socket = new ServerSocket(getPort(), 100,
                InetAddress.getByName((getAddress().equals("*") ? "0.0.0.0" : getAddress())));
            result = false;
        } catch (Exception e) {
            // Any failure counts as "cannot bind", including an unknown host name, not only a port
            // that is in use.
            message = e.getMessage();
            result = true;
        } finally {
            if (socket != null) {
                try {
                    // The probe socket is always closed, so the real bind in start can take the
                    // same port; a failure to close is ignored.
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
     * @return Server hostname in use.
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
     *
     */
    public void start() throws IOException {
        // Runs before any executor is created, so a port that is busy throws here and leaves no
        // threads behind.
        checkPortBound();
        ExecutorService bossExecutor = Executors.newCachedThreadPool();
        // The IO worker pool gets ioThreads core threads. The two zeros switch off the per-channel
        // and total memory limits, and idle threads are kept for 300 seconds.
        ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(
            getIoThreads(), 0, 0, 300, TimeUnit.SECONDS,
                new NamedThreadFactory("worker thread "));

        // If event threads is zero, presume that user does not want these at
        // all. Otherwise user can use a variable number of threads.
        if (this.eventExecutor == null && getEventThreads() > 0) {
            // Made only when none is held and eventThreads is above zero; otherwise it stays null
            // and is passed to the pipeline factory as null. A subclass can set eventExecutor
            // beforehand to supply its own.
            this.eventExecutor = new MemoryAwareThreadPoolExecutor(getEventThreads(),
                0, 0, 300, TimeUnit.SECONDS, new NamedThreadFactory(
                    "event thread "));
        }

        // The boss pool is cached and unbounded, and the worker count given to the channel factory
        // equals the size of the worker pool.
        bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(bossExecutor,
                    workerExecutor, getIoThreads()));
        bootstrap.setPipelineFactory(new TwoBFramePipelineFactory(
                this.eventExecutor, this.ioHandler));

        // Allow addresses to be reused.
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.reuseAddress", true);

        // Write buffer water marks and no Nagle delay on child channels.
        bootstrap.setOption("child.writeBufferHighWaterMark", 65536);
        // Writability switches off above 64 KiB of queued writes and back on below 32 KiB, so the
        // low mark must stay under the high mark.
        bootstrap.setOption("child.writeBufferLowWaterMark", 32768);
        bootstrap.setOption("child.tcpNoDelay", true);

        // Enlarge the child socket buffers.
        bootstrap.setOption("child.sendBufferSize", 65536);
        bootstrap.setOption("child.receiveBufferSize", 65536);

        // Kept in a field so getInetSocketAddress can report it; it stays null until start has
        // run.
        this.inetSocketAddress = new InetSocketAddress(
                (getAddress().equals("*") ? "0.0.0.0" : getAddress()),
                getPort());
        // Bind failures that occur between the probe and this call throw from here instead of from
        // checkPortBound.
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
            // Shuts down the boss and worker executors given to the channel factory. The event
            // executor is not passed to the bootstrap, so it is shut down here and made again by
            // the next start. Before start, stop does nothing.
            this.bootstrap.releaseExternalResources();
            if (this.eventExecutor != null) {
                this.eventExecutor.shutdown();
                this.eventExecutor = null;
            }
        }
    }

    /**
     * @return Port used by the server.
     */
    private int getPort() {
        return this.port;
    }
}
