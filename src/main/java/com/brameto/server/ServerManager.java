/*
 * Boots the sorter server as one eagerly created singleton whose init() runs fixed stages in
 * order: logging and configuration through ServerParam, the MySQL pool, the component singletons,
 * the frame and JSON TCP servers, the background tasks, a banner, and post-init hooks that end in
 * a registration-code query. Each stage reads state left by earlier ones: the servers take their
 * addresses and thread counts from ServerParam, and the final query goes through the pool handed
 * to SQLCommandExecutor. runMode must be set before init() is called. getXmlDocFromFile is the XML
 * loader used both here and by ServerParam.
 */
package com.brameto.server;

import com.brameto.GlobalParam;
import com.brameto.common.command.CommandParams;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.database.DbPool;
import com.brameto.common.database.DbPoolInterface;
import com.brameto.common.frameserver.FrameChannelHandler;
import com.brameto.common.frameserver.FrameChannelManager;
import com.brameto.common.frameserver.OneBFrameServer;
import com.brameto.common.jsonserver.JsonChannelHandler;
import com.brameto.common.jsonserver.JsonChannelManager;
import com.brameto.common.jsonserver.JsonServer;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogHelper;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.processor.JsonProcessor;
import com.brameto.common.processor.MessageProcessor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.FrameProcessor;
import com.brameto.server.components.PlatInstanceManager;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SortControllerManager;
import com.brameto.server.components.SorterParameter;
import com.brameto.server.components.SorterProtocolCreator;
import com.brameto.server.components.task.PacketOnInfoTask;
import com.brameto.server.components.task.PacketOnInterceptTask;
import com.brameto.server.components.task.ReUploadSortResultTask;
import com.brameto.server.components.task.SorterInfoIntoDatabaseTask;
import com.brameto.server.components.task.SorterStatusTask;
import com.brameto.server.framedecoder.FrameDecoderManager;
import com.brameto.server.jsonservice.JsonServiceManager;
import com.brameto.server.netclient.DefaultBootstrapManager;
import com.brameto.server.netclient.DefaultClientManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

public class ServerManager {

	private static final String CLIENT_CONFIG_FILE = "simba-client-config.xml";

	private static final String FACTUAL_SLOT_CONFIG_FILE = "simba-slot-config.xml";

	public static String getFactualSlotConfigFile() {
		return FACTUAL_SLOT_CONFIG_FILE;
	}

	/**
	 * Created when the class loads, which also builds the date format, the pool object and the
	 * five task objects; the pool is opened and the tasks are started only during init().
	 */
	private static ServerManager instance = new ServerManager();

	public static ServerManager getInstance() {
		return instance;
	}

	private static final String LOG_HEADERS_CONFIG_FILE = "simba-header-config.xml";

	private static final String LOG4J_CONFIG_FILE_DEBUG = "simba-log4j-debug.xml";

	private static final String LOG4J_CONFIG_FILE_VERBOSE = "simba-log4j-verbose.xml";

	private static final Logger logger = Logger.getLogger(ServerManager.class);

	private static final String MYSQL_DATABASE_CONFIG_FILE = "simba-mysql-config.xml";

	private static final String PLAT_CONFIG_FILE = "simba-plat-config.xml";

	/**
	 * The pattern gives 24-hour time to the second, and this single instance is returned to every
	 * caller of getDateformat.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private OneBFrameServer frameServer;

	private JsonServer jsonServer;

	/**
	 * Constructed with its config file name and the "mysql" label, but opened only in initDbPool.
	 */
	private final DbPoolInterface mysqlDbPool = new DbPool(MYSQL_DATABASE_CONFIG_FILE, "mysql");

	/**
	 * Compared with "debug" in initParam, so it must be non-null before init() runs.
	 */
	private String runMode;

	private int serialNumber;

	private final SorterStatusTask sorterStatusTask = new SorterStatusTask();

	private final PacketOnInfoTask sortInfoTask = new PacketOnInfoTask();

	private final PacketOnInterceptTask sortInterceptTask = new PacketOnInterceptTask();

	private final ReUploadSortResultTask reUploadSortResultTask = new ReUploadSortResultTask();

	private final SorterInfoIntoDatabaseTask sorterInfoIntoDatabaseTask = new SorterInfoIntoDatabaseTask();

	private ServerManager() {
		// do nothing;
	}

	public SimpleDateFormat getDateformat() {
		return dateFormat;
	}

	/**
	 * Null until buildFrameServer runs, and still null if constructing the server throws there.
	 */
	public OneBFrameServer getFrameServer() {
		return frameServer;
	}

	public String getRunMode() {
		return runMode;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public PacketOnInfoTask getSortInfoTask() {
		return this.sortInfoTask;
	}

	/**
	 * Parses the file with a non-validating SAX2 reader built from the named driver class. When
	 * the build fails, xmlDoc is still null, so the exception is rethrown to the caller instead of
	 * a null being returned. ServerParam.initGlobalConfiguration exits the process on that
	 * exception, while initSendHeaders only logs it.
	 */
	public Document getXmlDocFromFile(final File fp) throws Exception {
		Document xmlDoc = null;
		try {
			SAXBuilder builder = null;
			try {
				final String driver = "org.apache.crimson.parser.XMLReaderImpl";
				builder = new SAXBuilder(new XMLReaderSAX2Factory(false, driver));
				xmlDoc = builder.build(fp);
			} catch (final Exception ex) {
				if (xmlDoc == null) {
					throw ex;
				}
			}
			return xmlDoc;
		} catch (final Throwable e) {
			throw e;
		}
	}

	/**
	 * Stage order matters. initParam sets up logging and loads ServerParam, which the server
	 * stages read. initDatabase must come before postInitProcess, because whenInitProcessEnd sends
	 * SQL through the pool. The servers start before the tasks, and a failure in a server stage is
	 * logged without stopping the later stages.
	 */
	public void init() {
		// First Level
		initParam();
		// Second Level
		initDatabase();
		// Third Level
		initServerInstance();
		// Fourth Level
		buildAllServers();
		// Fifth Level
		startSingleThreadTasks();
		// Sixth Level
		ServerParam.printStartedInfo();

		/**
		 * post init process
		 */
		postInitProcess();

	}

	public void setFrameMessageServer(final OneBFrameServer frameSorterServer) {
		this.frameServer = frameSorterServer;
	}

	public void setRunMode(final String runMode) {
		this.runMode = runMode;
	}

	public void setSerialNumber(final int serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Each builder catches its own exceptions, so a failed frame server still lets the JSON server
	 * start.
	 */
	protected void buildAllServers() {
		// First the first server
		buildFrameServer();
		// Then the sencond
		buildJsonServer();
	}

	/**
	 * init(true) opens the pool before it is handed to SQLCommandExecutor, so commands issued
	 * later in init use a ready pool.
	 */
	protected void initDbPool() {
		this.mysqlDbPool.init(true);
		SQLCommandExecutor.getInstance().setDbPool(this.mysqlDbPool);
	}

	/**
	 * The IPv4 property is set before any server socket is created. The match on "debug" is
	 * case-sensitive, and any other mode picks the verbose Log4j config. initRootLogger runs while
	 * ServerParam.LOG_PATH still holds its default, since the config file is read only afterwards.
	 */
	protected void initParam() {
		System.setProperty("java.net.preferIPv4Stack", "true");
		if (this.runMode.equals("debug")) {
			ServerParam.initRootLogger(LOG4J_CONFIG_FILE_DEBUG);
		} else {
			ServerParam.initRootLogger(LOG4J_CONFIG_FILE_VERBOSE);
		}
		ServerParam.initGlobalConfiguration();
	}

	public SorterInfoIntoDatabaseTask getSorterInfoIntoDatabaseTask() {
		return sorterInfoIntoDatabaseTask;
	}

	/**
	 * Wires FrameDecoderManager and FrameChannelManager into a FrameProcessor behind a
	 * FrameChannelHandler, then binds to the frame-sorter address, port and thread counts loaded
	 * by ServerParam. The started line goes both to the asynchronous log queue and to stdout, and
	 * any exception is only logged.
	 */
	private void buildFrameServer() {
		System.out.println("【Server Init】 Starting the tcp server of frame message ...");
		try {
			final FrameProcessor frameMessageProcessor = new FrameProcessor(FrameDecoderManager.getInstance(),
			        FrameChannelManager.getInstance());
			final FrameChannelHandler handler = new FrameChannelHandler(frameMessageProcessor);
			setFrameMessageServer(new OneBFrameServer(ServerParam.getServerInfo().getDefaultServerAddress(),
			        ServerParam.getServerInfo().getDefaultServerPort(), ServerParam.IO_THREAD_POOL_SIZE,
			        ServerParam.EVENT_THREAD_POOL_SIZE, handler));
			getFrameServer().start();
			final String printInfo = "【Server Init】Starting the frame sorter server on: "
			        + getFrameServer().getInetSocketAddress().toString();
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), printInfo, LogTask.INFO));
			System.out.println(printInfo);
		} catch (final Exception e) {
			LogHelper.error(e.toString());
		}
	}

	/**
	 * Same wiring as buildFrameServer, using JsonServiceManager and JsonChannelManager on the
	 * json-content-server address and port.
	 */
	private void buildJsonServer() {
		System.out.println("【Server Init】 Starting the json server for service ...");
		try {
			final MessageProcessor jsonMessageProcessor = new JsonProcessor(JsonServiceManager.getInstance(),
			        JsonChannelManager.getInstance());
			final JsonChannelHandler handler = new JsonChannelHandler(jsonMessageProcessor);
			this.jsonServer = new JsonServer(ServerParam.getServerInfo().getJsonServerAddress(),
			        ServerParam.getServerInfo().getJsonServerPort(), ServerParam.IO_THREAD_POOL_SIZE,
			        ServerParam.EVENT_THREAD_POOL_SIZE, handler);
			this.jsonServer.start();
			final String printInfo = "【Server Init】Starting the json server on: "
			        + this.jsonServer.getInetSocketAddress().toString();
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), printInfo, LogTask.INFO));
			System.out.println(printInfo);
		} catch (final Exception e) {
			LogHelper.error(e.toString());
		}
	}

	private void initClientBootstrap() {
		// First init the ClientBootstrap
		DefaultBootstrapManager.getInstance().init();
	}

	private void initClientManager() {
		// Second init the defaultClientManager
		DefaultClientManager.getInstance().init(CLIENT_CONFIG_FILE);
	}

	private void initCommandParams() {
		CommandParams.getInstance().init();
	}

	private void initDatabase() {
		initDbPool();
	}

	private void initFrameDecodeManager() {
		FrameDecoderManager.getInstance().init();
	}

	private void initJsonServiceManager() {
		JsonServiceManager.getInstance().init();
	}

	private void initPlatInstanceManager() {
		PlatInstanceManager.getInstance().init(PLAT_CONFIG_FILE);
	}

	/**
	 * Reads etc/simba-header-config.xml and registers each Headers child's "value" attribute with
	 * FrameChannelManager. Any error, including a missing Headers element, is only logged as an
	 * error and leaves the headers registered so far in place.
	 */
	private void initSendHeaders() {
		try {
			final Document rootDoc = ServerManager.getInstance()
			        .getXmlDocFromFile(new File("etc" + GlobalParam.PATH_SEP + LOG_HEADERS_CONFIG_FILE));
			final Element root = rootDoc.getRootElement();
			final Element headersElement = root.getChild("Headers");
			final List<Element> headers = headersElement.getChildren();
			for (final Element element : headers) {
				final String value = element.getAttributeValue("value");
				FrameChannelManager.getInstance().addHeader(value);
			}
		} catch (final Exception ex) {
			LoggerExecutor.getInstance().execute(
			        new LogTask(new Log4jLogger(logger), "Send headers init error : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	/**
	 * Runs after initDatabase and before the servers are built, so the decoder and service
	 * managers are initialised before the frame and JSON handlers are created.
	 * initSorterParameters comes last, after ServerParam has already filled in the slot number and
	 * the other SorterParameter values.
	 */
	private void initServerInstance() {

		// First init the FrameDecodeManager
		initFrameDecodeManager();

		// Second init the JsonServiceManager
		initJsonServiceManager();

		// Third init the CommandParams
		initCommandParams();

		// Forth init the PlatInstanceManager
		initPlatInstanceManager();

		// Startup the slot manager
		initSlotManager();

		// Startup the SortControllerManager
		initSortControllerManager();

		// Startup the sort command manager
		initSortCommandManager();

		// Startup the client bootstrap
		initClientBootstrap();

		// Startup the client manager
		initClientManager();

		// init the send heads
		initSendHeaders();

		initSorterParameters();
	}

	/**
	 * Trash slots are set up before the slot config file is loaded.
	 */
	private void initSlotManager() {
		SlotManager.getInstance().initTrashSlots();
		SlotManager.getInstance().init(ServerManager.getFactualSlotConfigFile());
	}

	private void initSortCommandManager() {
		SorterProtocolCreator.getInstance().init();
	}

	private void initSortControllerManager() {
		SortControllerManager.getInstance().init();
	}

	private void initSorterParameters() {
		SorterParameter.getInstance().init();
	}

	/**
	 * The four managers get their post-init hooks only after the servers and tasks are running;
	 * the registration-code query is sent last.
	 */
	private void postInitProcess() {
		FrameDecoderManager.getInstance().postInitProcess();

		JsonServiceManager.getInstance().postInitProcess();

		PlatInstanceManager.getInstance().postInitProcess();

		SlotManager.getInstance().postInitProcess();

		whenInitProcessEnd();
	}

	/**
	 * Starts the five tasks created at class load; sortInfoTask and sorterInfoIntoDatabaseTask are
	 * also reachable through getters.
	 */
	private void startSingleThreadTasks() {
		sorterStatusTask.start();
		sortInfoTask.start();
		reUploadSortResultTask.start();
		sorterInfoIntoDatabaseTask.start();
		sortInterceptTask.start();

	}

	/**
	 * Runs through the pool that initDbPool gave to SQLCommandExecutor; the command is created
	 * with a null parameter argument.
	 */
	private void whenInitProcessEnd() {
		// A registration code stored before this start is put in force again.
		SQLCommandExecutor.getInstance().executeCmd(CommandCreator.getInstance().createCommand("QueryRegCode", null));
	}
}
