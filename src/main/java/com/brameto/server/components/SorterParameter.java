package com.brameto.server.components;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The sorter's parameters, filled by ServerParam from etc/simba-server-config.xml, and the times
 * of the last messages from the upstream system.
 */
public class SorterParameter {

	private static class SorterParameterHolder {
		private static final SorterParameter INSTANCE = new SorterParameter();
	}

	private static final Logger logger = Logger.getLogger(SorterParameter.class);

	public static SorterParameter getInstance() {
		return SorterParameterHolder.INSTANCE;
	}

	private int slotNumber;

	private int turnNumber;

	private String plcSlotPackageAddress;

	private String platnumbers;

	private boolean bagIdMd5Flag;

	private boolean interceptMode;

	private String beforeHours;

	private String beforeDays;

	private boolean simulateMode;

	private boolean newThreadEachRequest;

	private boolean autoReplacePackage;

	/**
	 * Time of the last frame from the upstream system; ClientNetTask drops the link after 20 s
	 * without one.
	 */
	private volatile long recvMessageOverTime;

	/**
	 * Volatile for the same reason as recvMessageOverTime.
	 */
	private volatile long lastRcvSTTime;

	/**
	 * Sorter PLC address (DoubleSorter "up") to the slot-pack PLC address ("down").
	 */
	private final Map<String, String> doublesorteraddress = new HashMap<String, String>();

	/**
	 * PLC address to the machine name used in the upstream messages.
	 */
	private final Map<String, String> plcmachinename = new HashMap<String, String>();

	private SorterParameter() {
	}

	/**
	 * Runs once the configuration is read: the upstream silence is counted from here on.
	 */
	public void init() {
		setRecvMessageOverTime(System.currentTimeMillis());
		LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger), "SorterParameter: slot number ["
				+ slotNumber + "], turn number [" + turnNumber + "], plats [" + platnumbers + "], intercept mode ["
				+ interceptMode + "], bagId md5 [" + bagIdMd5Flag + "]", LogTask.INFO));
	}

	/**
	 * Returns the slot-pack PLC address the DoubleSorter table gives for a sorter PLC address, or
	 * null when it has none.
	 */
	public String getSlotPacketAddress(String address) {
		// HashMap accepts a null key, so a null address returns null.
		return doublesorteraddress.get(address);
	}

	public Map<String, String> getDoublesorteraddress() {
		return doublesorteraddress;
	}

	/**
	 * Both getters return the live maps, so anything put through them is seen by every reader.
	 */
	public Map<String, String> getPlcmachinename() {
		return plcmachinename;
	}

	public int getSlotNumber() {
		return slotNumber;
	}

	public void setSlotNumber(int slotNumber) {
		this.slotNumber = slotNumber;
	}

	public int getTurnNumber() {
		return turnNumber;
	}

	public void setTurnNumber(int turnNumber) {
		this.turnNumber = turnNumber;
	}

	public String getPlcSlotPackageAddress() {
		return plcSlotPackageAddress;
	}

	public void setPlcSlotPackageAddress(String plcSlotPackageAddress) {
		this.plcSlotPackageAddress = plcSlotPackageAddress;
	}

	public void setPlatnumbers(String platnumbers) {
		this.platnumbers = platnumbers;
	}

	/**
	 * Read at each createSlotBindUUID call, so a change affects only bag ids made afterwards.
	 */
	public boolean isBagIdMd5Flag() {
		return bagIdMd5Flag;
	}

	public void setBagIdMd5Flag(boolean bagIdMd5Flag) {
		this.bagIdMd5Flag = bagIdMd5Flag;
	}

	public boolean isInterceptMode() {
		return interceptMode;
	}

	public void setInterceptMode(boolean interceptMode) {
		this.interceptMode = interceptMode;
	}

	public String getBeforeHours() {
		return beforeHours;
	}

	public void setBeforeHours(String beforeHours) {
		this.beforeHours = beforeHours;
	}

	public String getBeforeDays() {
		return beforeDays;
	}

	public void setBeforeDays(String beforeDays) {
		this.beforeDays = beforeDays;
	}

	public void setSimulateMode(boolean simulateMode) {
		this.simulateMode = simulateMode;
	}

	public boolean isNewThreadEachRequest() {
		return newThreadEachRequest;
	}

	public void setNewThreadEachRequest(boolean newThreadEachRequest) {
		this.newThreadEachRequest = newThreadEachRequest;
	}

	public boolean isAutoReplacePackage() {
		return autoReplacePackage;
	}

	public void setAutoReplacePackage(boolean autoReplacePackage) {
		this.autoReplacePackage = autoReplacePackage;
	}

	public long getRecvMessageOverTime() {
		return recvMessageOverTime;
	}

	/**
	 * The field is volatile, so a time set by one thread is seen by the thread checking the
	 * silence. A volatile long is also read and written atomically.
	 */
	public void setRecvMessageOverTime(long recvMessageOverTime) {
		this.recvMessageOverTime = recvMessageOverTime;
	}

	public void setLastRcvSTTime(long lastRcvSTTime) {
		this.lastRcvSTTime = lastRcvSTTime;
	}

}
