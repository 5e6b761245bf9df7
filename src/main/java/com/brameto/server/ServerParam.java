/*
 * Holds the server's global settings as mutable statics. The defaults here are overwritten by
 * initGlobalConfiguration from etc/simba-server-config.xml, which also fills DefaultServerInfo
 * with the two listening endpoints and pushes sorter settings into the SorterParameter singleton.
 * An error while reading that file prints a message and ends the process with status 5000.
 * initRootLogger prepares the log directory and configures Log4j; it runs before the config file
 * is read, so it sees the default LOG_PATH.
 */
package com.brameto.server;

import com.brameto.GlobalParam;
import com.brameto.common.DefaultServerInfo;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogHelper;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.SorterParameter;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;

public class ServerParam {

	public static String ACCESS_LOG = "access.log";

	public static int CAR_NUMBER = 500;

	/**
	 * Relative to the working directory and built with the platform path separator.
	 */
	public static String CONFIG_XML_FILE = "etc" + GlobalParam.PATH_SEP + "simba-server-config.xml";

	public static int DECODER_THREAD_POOL_SIZE = 10;

	public static final String DEFAULT_ENCODING = "UTF-8";

	public static String ERROR_LOG = "error.log";

	/**
	 * This and IO_THREAD_POOL_SIZE are defaults only until initGlobalSectionConfiguration replaces
	 * them from event-threads and io-workers; both servers read the values when they are built.
	 */
	public static int EVENT_THREAD_POOL_SIZE = 5;

	public static final String FALSE_STRING = "false";

	public static int IO_THREAD_POOL_SIZE = 5;

	public static boolean IS_WINDOWS_SERVER = false;

	public static String LOG_PATH = "logs";

	public static String NEED_DEBUG = FALSE_STRING;

	public static final String SERVER_VERSION = "1.0";

	public static final String TRUE_STRING = "true";

	public static String VERBOSE_LOG = "verbose.log";

	/**
	 * Always written into SorterParameter as the turn number; it is not read from the config file.
	 */
	private static final int DEFAULT_TURN_NUMBER = 3;

	/**
	 * Null until initGlobalConfiguration runs.
	 */
	private static DefaultServerInfo serverInfo;

	public static DefaultServerInfo getServerInfo() {
		return serverInfo;
	}

	public Boolean bagIdNeedMd5;

	private final static Logger logger = Logger.getLogger(ServerParam.class);

	public static boolean isCodeValid = false;

	public static String endDate;

	/**
	 * The OS test compares the first three characters of os.name with "win", ignoring case, so
	 * "Windows 10" counts as Windows; a name shorter than three characters throws into the catch
	 * below. Sections are read in the order Connection, Global, DoubleSorter, plcmachine. A
	 * missing element or attribute, or a non-numeric port or count, throws and exits.
	 */
	static public void initGlobalConfiguration() {
		try {
			final String os = System.getProperty("os.name");
			IS_WINDOWS_SERVER = os.substring(0, 3).equalsIgnoreCase("win");
			ServerParam.serverInfo = new DefaultServerInfo();
			final Document rootMessage = ServerManager.getInstance().getXmlDocFromFile(new File(CONFIG_XML_FILE));
			final Element rootElement = rootMessage.getRootElement();

			ServerParam.initConnectionSectionConfiguration(rootElement);

			ServerParam.initGlobalSectionConfiguration(rootElement);

			// init plcaddress-doublesorteraddress
			ServerParam.initDoubleSorterAddress(rootElement);

			// init plcaddress- plcmachineName
			ServerParam.initPlcMachineName(rootElement);

		} catch (final Exception ex) {
			System.out.println("Init global server configuration " + CONFIG_XML_FILE + " error: " + ex);
			System.out.println("Server Started failed");
			System.exit(5000);
		}
	}

	/**
	 * An existing LOG_PATH must be writable, and a missing one must be creatable with a single
	 * mkdir; otherwise the process exits with status 5000. The three log file paths are joined
	 * under LOG_PATH and passed to LogHelper with the chosen config, and any exception from
	 * LogHelper.configure is dropped.
	 */
	public static void initRootLogger(String configFile) {
		final File fp = new File(LOG_PATH);
		if (fp.exists()) {
			final boolean canWrite = fp.canWrite();
			if (!canWrite) {
				System.out.println("Fatal Error: Log path: " + LOG_PATH + " can't write");
				System.exit(5000);
			}
		} else {
			if (!fp.mkdir()) {
				System.out.println("Fatal Error: Data path: " + LOG_PATH + " can't create");
				System.exit(5000);
			}
		}
		final String accessLogPath = LOG_PATH + GlobalParam.PATH_SEP + ACCESS_LOG;
		final String errorLogPath = LOG_PATH + GlobalParam.PATH_SEP + ERROR_LOG;
		final String verboseLogPath = LOG_PATH + GlobalParam.PATH_SEP + VERBOSE_LOG;
		try {
			LogHelper.configure(configFile, verboseLogPath, accessLogPath, errorLogPath);
		} catch (final Exception e) {
		}
	}

	public static void printStartedInfo() {
		System.out.println("Simba Server has been Started!");
		System.out.println("*****************************************");
		System.out.println("*                                       *");
		System.out.println("*                                       *");
		System.out.println("*      Simba-Yunda-Sorter-Server-4.0    *");
		System.out.println("*                                       *");
		System.out.println("*                                       *");
		System.out.println("*****************************************");
		System.out.println(" ");
	}

	/**
	 * Converts every slash to the platform separator, then drops one trailing separator. With "\"
	 * as the separator, "logs/a/" becomes "logs\a\" and then "logs\a". The path must be non-empty,
	 * since the trailing check takes its last character.
	 */
	public static String replaceSlash(final String path) {
		String result = path;
		if (GlobalParam.PATH_SEP.equals("\\")) {
			result = result.replaceAll("/", "\\\\");
		} else {
			result = result.replaceAll("\\\\", "/");
		}
		if (result.substring(result.length() - 1).equals(GlobalParam.PATH_SEP)) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Reads the ip and port attributes of frame-sorter-server and json-content-server under
	 * Connection. Ports go through Integer.parseInt, so a non-numeric value throws into
	 * initGlobalConfiguration's catch.
	 */
	private static void initConnectionSectionConfiguration(final Element rootElement) {
		final Element connElement = rootElement.getChild("Connection");
		final String frameServerAddress = connElement.getChild("frame-sorter-server").getAttribute("ip").getValue();
		ServerParam.serverInfo.setDefaultServerAddress(frameServerAddress);
		ServerParam.serverInfo.setDefaultServerPort(Integer
		        .parseInt(connElement.getChild("frame-sorter-server").getAttribute("port").getValue()));
		final String jsonServerAddress = connElement.getChild("json-content-server").getAttribute("ip").getValue();
		ServerParam.serverInfo.setJsonServerAddress(jsonServerAddress);
		ServerParam.serverInfo.setJsonServerPort(Integer
		        .parseInt(connElement.getChild("json-content-server").getAttribute("port").getValue()));
	}

	/**
	 * init parameters of doubleSorter
	 */
	private static void initDoubleSorterAddress(Element rootElement) {

		Element doubleSorterElement = rootElement.getChild("DoubleSorter");
		List<Element> doubleSorters = doubleSorterElement.getChildren();
		// Cleared first, so a repeated call leaves only the entries from the current file.
		SorterParameter.getInstance().getDoublesorteraddress().clear();
		for (Element element : doubleSorters) {
			String upaddress = element.getAttributeValue("up");
			String downaddress = element.getAttributeValue("down");
			// The split is on a literal "|": up="A|B" with down="C" stores A→C and B→C, and each
			// pair is logged. A missing up attribute gives null here and throws.
			String[] upAddresses = upaddress.split("\\|");
			for (String plcUpstring : upAddresses) {
				LoggerExecutor.getInstance().execute(
				        new LogTask(new Log4jLogger(logger),
				                "server-config :DoubleSorter upPLC-::" + plcUpstring + "  lockPLC::" + downaddress,
				                LogTask.INFO));
				SorterParameter.getInstance().getDoublesorteraddress().put(plcUpstring, downaddress);
			}

		}

	}

	/**
	 * Thread counts, car number, log path and debug flag go into ServerParam; slot number, PLC
	 * slot-package address, plat numbers, hours and days are passed to SorterParameter as read.
	 * Each boolean flag is true only when its text equals "true", ignoring case; any other text,
	 * including empty, gives false. Every child read here is required, because getChild returns
	 * null for a missing one and the call on it throws.
	 */
	private static void initGlobalSectionConfiguration(final Element rootElement) throws Exception {
		final Element globalElement = rootElement.getChild("Global");
		ServerParam.EVENT_THREAD_POOL_SIZE = Integer.parseInt(globalElement.getChild("event-threads").getText());
		ServerParam.IO_THREAD_POOL_SIZE = Integer.parseInt(globalElement.getChild("io-workers").getText());
		ServerParam.DECODER_THREAD_POOL_SIZE = Integer.parseInt(globalElement.getChild("decoder-workers").getText());
		ServerParam.CAR_NUMBER = Integer.parseInt(globalElement.getChild("car-number").getText());
		// LOG_PATH changes here only after initRootLogger has already used the default.
		ServerParam.LOG_PATH = globalElement.getChild("log-path").getText();
		ServerParam.NEED_DEBUG = globalElement.getChild("need-debug").getText();
		final String slotNumberStr = globalElement.getChild("slot-number").getText();
		final int slotNumber = Integer.parseInt(slotNumberStr);
		SorterParameter.getInstance().setSlotNumber(slotNumber);
		SorterParameter.getInstance().setTurnNumber(ServerParam.DEFAULT_TURN_NUMBER);
		final String plcSlotPackageAddress = globalElement.getChild("PLCSlotPackaggAddress").getText();
		SorterParameter.getInstance().setPlcSlotPackageAddress(plcSlotPackageAddress);
		// get the plat-id list
		final String platIds = globalElement.getChild("plat-numbers").getText();
		SorterParameter.getInstance().setPlatnumbers(platIds);

		// get the bagId MD5 Flag
		final String bagIdMD5Flag = globalElement.getChild("bagId-need-md5").getText();
		if (bagIdMD5Flag.equalsIgnoreCase("true")) {
			SorterParameter.getInstance().setBagIdMd5Flag(true);
		} else {
			SorterParameter.getInstance().setBagIdMd5Flag(false);
		}

		// get the intercept mode
		final String interceptMode = globalElement.getChild("intercept-mode").getText();
		if (interceptMode.equalsIgnoreCase("true")) {
			SorterParameter.getInstance().setInterceptMode(true);
		} else {
			SorterParameter.getInstance().setInterceptMode(false);
		}

		// get the before hours
		final String hours = globalElement.getChild("before-hours").getText();
		SorterParameter.getInstance().setBeforeHours(hours);

		// get the before days
		final String days = globalElement.getChild("before-days").getText();
		SorterParameter.getInstance().setBeforeDays(days);

		final String simulateMode = globalElement.getChild("simulate-mode").getText();
		if (simulateMode.equalsIgnoreCase("true")) {
			SorterParameter.getInstance().setSimulateMode(true);
		} else {
			SorterParameter.getInstance().setSimulateMode(false);
		}

		final String newThreadEachReq = globalElement.getChild("newThreadEachReq").getText();
		if (newThreadEachReq.equalsIgnoreCase("true")) {
			SorterParameter.getInstance().setNewThreadEachRequest(true);
		} else {
			SorterParameter.getInstance().setNewThreadEachRequest(false);
		}

		final String autoReplacePackage = globalElement.getChild("auto-replace-package").getText();
		if (autoReplacePackage.equalsIgnoreCase("true")) {
			SorterParameter.getInstance().setAutoReplacePackage(true);
		} else {
			SorterParameter.getInstance().setAutoReplacePackage(false);
		}

	}

	private static void initPlcMachineName(final Element rootElement) {

		Element plcMachineElement = rootElement.getChild("plcmachine");
		List<Element> plcs = plcMachineElement.getChildren();
		// Cleared first; then each child maps its plcaddress attribute to its plcmachine
		// attribute.
		SorterParameter.getInstance().getPlcmachinename().clear();
		for (Element element : plcs) {
			String plcaddress = element.getAttributeValue("plcaddress");
			String plcmachine = element.getAttributeValue("plcmachine");
			SorterParameter.getInstance().getPlcmachinename().put(plcaddress, plcmachine);

		}

	}

}
