package com.brameto.server.components;

import com.brameto.GlobalParam;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.utils.XmlTools;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * The plats of etc/simba-plat-config.xml, by plat id.
 */
public class PlatInstanceManager {

	private static class PlatInstanceManagerHolder {
		private static final PlatInstanceManager INSTANCE = new PlatInstanceManager();
	}

	private static final Logger logger = Logger.getLogger(PlatInstanceManager.class);

	public static PlatInstanceManager getInstance() {
		return PlatInstanceManagerHolder.INSTANCE;
	}

	private final ConcurrentHashMap<String, PlatInstance> platInstances = new ConcurrentHashMap<String, PlatInstance>();

	private PlatInstanceManager() {
	}

	/**
	 * Returns the plat with this id, or null for an unknown or null id.
	 */
	public PlatInstance getPlatInstanceById(String platId) {
		// ConcurrentHashMap.get throws NullPointerException for a null key.
		if (platId == null) {
			return null;
		}
		return platInstances.get(platId);
	}

	/**
	 * Each child of the root is one plat with its "id" and the "plcaddress" of its PLC.
	 */
	public void init(String configFile) {
		try {
			// The path is relative to the working directory, as etc/ followed by the file name.
			Element root = XmlTools.getXmlDocFromFile(new File("etc" + GlobalParam.PATH_SEP + configFile)).getRootElement();
			for (Element element : root.getChildren()) {
				PlatInstance plat = new PlatInstance(element.getAttributeValue("id"), element.getAttributeValue("plcaddress"));
				// A duplicate id keeps the later element. A missing id makes put throw and ends
				// the loop, but the plats read before it stay.
				platInstances.put(plat.getPlatId(), plat);
			}
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "Plat config " + configFile + " init error : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	/**
	 * The list is empty when init failed.
	 */
	public void postInitProcess() {
		LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
				"PlatInstanceManager initialize successfully, plats : " + platInstances.keySet(), LogTask.DEBUG));
	}

}
