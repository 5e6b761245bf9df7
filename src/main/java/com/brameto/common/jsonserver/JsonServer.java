package com.brameto.common.jsonserver;

import com.brameto.common.jsonserver.netty.JsonPipelineFactory;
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

public class JsonServer {
    /**
     * Class-level logging support
     */
    protected static Logger logger = Logger.getLogger(JsonServer.class);

    /**
     * Local host representation, can be overridden by parameter to
     * {@link #JsonServer(String, int, int, int, ChannelUpstreamHandler)}.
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
     * Creates a JSON server with the given settings.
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
    public JsonServer(String address, int port, int ioThreads,
        int eventThreads, ChannelUpstreamHandler ioHandler) {
        // Values are kept as given. A null address fails with NullPointerException in
        // checkPortBound and start.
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
            // Probes the bind with a short-lived socket, backlog 100, before anything is created.
            // "*" means the wildcard address 0.0.0.0.
            socket = new ServerSocket(getPort(), 100,
                InetAddress.getByName((getAddress().equals("*") ? "0.0.0.0" : getAddress())));
            result = false;
        } catch (Exception e) {
            // Any exception, such as an unknown host or a port in use, becomes an IOException that
            // keeps only the message.
            message = e.getMessage();
            result = true;
        } finally {
            if (socket != null) {
                try {
                    // Always released so that the later bind in start is not blocked by the probe;
                    // close errors are ignored.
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
        return address;
    }

    /**
     * Returns the number of event threads assigned.
     *
     * @return Event threads assigned.
     */
    public int getEventThreads() {
        return eventThreads;
    }

    /**
     * Returns the IP socket address that the server is listening on.
     *
     * @return IP Socket address the server listens to.
     */
    public InetSocketAddress getInetSocketAddress() {
        return inetSocketAddress;
    }

    /**
     * Returns the number of IO threads assigned.
     *
     * @return IO threads assigned.
     */
    public int getIoThreads() {
        return ioThreads;
    }

    /**
     * Starts the Netty server from the given class and parameters.
     *
     */
    public void start() throws IOException {
        // Runs first so that a failure leaves no executors or threads behind.
        checkPortBound();
        ExecutorService bossExecutor = Executors.newCachedThreadPool();
        // ioThreads core threads; the two zeros set no memory limits, and idle threads are kept
        // for 300 seconds.
        ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(
            getIoThreads(), 0, 0, 300, TimeUnit.SECONDS,
                new NamedThreadFactory("worker thread "));

        // If event threads is zero, presume that user does not want these at
        // all. Otherwise user can use a variable number of threads.
        if (eventExecutor == null && getEventThreads() > 0) {
            // Made only when none is held, and only when eventThreads is above zero; with 0 a null
            // executor is passed to the pipeline factory.
            eventExecutor = new MemoryAwareThreadPoolExecutor(getEventThreads(),
                0, 0, 300, TimeUnit.SECONDS, new NamedThreadFactory(
                    "event thread "));
        }

        // The boss pool is unbounded and cached; the worker count matches the worker pool size.
        bootstrap = new ServerBootstrap(
            new NioServerSocketChannelFactory(bossExecutor,
                workerExecutor, getIoThreads()));
        bootstrap.setPipelineFactory(new JsonPipelineFactory(
            eventExecutor, ioHandler));

        // Allow addresses to be reused.
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.reuseAddress", true);

        // Write buffer water marks and no Nagle delay on child channels.
        bootstrap.setOption("child.writeBufferHighWaterMark", 65536);
        // The channel becomes unwritable above 64 KiB queued and writable again below 32 KiB.
        bootstrap.setOption("child.writeBufferLowWaterMark", 32768);
        bootstrap.setOption("child.tcpNoDelay", true);

        // Enlarge the child socket buffers.
        bootstrap.setOption("child.sendBufferSize", 65536);
        bootstrap.setOption("child.receiveBufferSize", 65536);

        // Set only during start; it is null before then.
        inetSocketAddress = new InetSocketAddress(
            (getAddress().equals("*") ? "0.0.0.0" : getAddress()),
                getPort());
        serverChannel = bootstrap.bind(inetSocketAddress);

    }

    /**
     * Stop this server.
     */
    public void stop() {
        if (bootstrap != null) {
            if (serverChannel != null) {
                serverChannel.close().awaitUninterruptibly();
            }
            // Stops the boss and worker pools. The event executor is not passed to the bootstrap,
            // so it is shut down here and made again by the next start; before start nothing
            // happens.
            bootstrap.releaseExternalResources();
            if (eventExecutor != null) {
                eventExecutor.shutdown();
                eventExecutor = null;
            }
        }
    }

    /**
     * @return Port used by the server.
     */
    private int getPort() {
        return port;
    }
}
