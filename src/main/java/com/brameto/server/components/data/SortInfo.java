/*
 * Holds what is known about one parcel as it passes through the sorter, as plain mutable fields
 * with getters and setters that check nothing. PlatInstance fills barcode, plat id, ST id, scan
 * time and the request JSON from a scan request and stores the object in SortInfoManager under its
 * barcode. SorterProtocolCreator then reads barcode, plat id, car id and the slot list to build
 * the frames sent to the PLC. Nothing here is synchronized, so threads that share one parcel must
 * order their own access.
 */
package com.brameto.server.components.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One parcel on its way through the sorter: the scan request from the upstream system (dataObj),
 * the PLC's packet on and packet off, and the sort result uploaded for it.
 */
public class SortInfo {

	/**
	 * Key of the parcel in SortInfoManager; SorterProtocolCreator sends it as US-ASCII, padded
	 * with spaces or cut to the protocol barcode length, so a longer barcode reaches the PLC
	 * truncated.
	 */
	private String barcode;

	/**
	 * SorterProtocolCreator takes the text after the last '-' as the car number, e.g. "M1-0012"
	 * gives 12, so that tail must parse as a decimal integer or building the 0x07 frame throws.
	 */
	private String carId;

	/**
	 * Parsed as an integer and sent as a single byte in command 0x04, so only the low 8 bits
	 * arrive, e.g. 257 is sent as 1.
	 */
	private String platId;

	private String platMode;

	private String plcId;

	private String plcmachinename;

	/**
	 * Id of the upstream ST request; the SM result and its ACK-SM carry it.
	 */
	private String ydStId;

	private String databaseId;

	/**
	 * The whole scan request JSON; it stays null for a SortInfo that SortInfoManager creates for a
	 * barcode that was never scanned.
	 */
	private JSONObject dataObj;

	/**
	 * PLC slot ids sent to the PLC for this parcel.
	 */
	private final List<Integer> slotsList = new ArrayList<Integer>();

	private int obr;

	private int weight;

	private int droppedSlotId;

	private int droppedErrorCode;

	private int droppedDeflection;

	private int interceptFlag;

	private int uploadFlag;

	/**
	 * Bag id of the slot the parcel fell in.
	 */
	private String packCode;

	private String resultBuffer;

	private String complementResult;

	/**
	 * Copied as text from the request's recvTime field, without parsing.
	 */
	private String timeScanned;

	private String timePacketOn;

	private String timePacketOff;

	private String timeComplement;

	private long lastSendTime;

	private boolean needUpdateFlag;

	private boolean hasIntoDataBase;

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getCarId() {
		return carId;
	}

	public void setCarId(String carId) {
		this.carId = carId;
	}

	public String getPlatId() {
		return platId;
	}

	public void setPlatId(String platId) {
		this.platId = platId;
	}

	public String getPlatMode() {
		return platMode;
	}

	public String getPlcId() {
		return plcId;
	}

	public void setPlcId(String plcId) {
		this.plcId = plcId;
	}

	public String getPlcmachinename() {
		return plcmachinename;
	}

	public void setPlcmachinename(String plcmachinename) {
		this.plcmachinename = plcmachinename;
	}

	public String getYdStId() {
		return ydStId;
	}

	public void setYdStId(String ydStId) {
		this.ydStId = ydStId;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(String databaseId) {
		this.databaseId = databaseId;
	}

	public JSONObject getDataObj() {
		return dataObj;
	}

	public void setDataObj(JSONObject dataObj) {
		this.dataObj = dataObj;
	}

	/**
	 * Returns the live list, not a copy, so callers add slots in place; a frame carries only the
	 * low 8 bits of the list size and the low 16 bits of each slot id.
	 */
	public List<Integer> getSlotsList() {
		return slotsList;
	}

	public int getObr() {
		return obr;
	}

	public void setObr(int obr) {
		this.obr = obr;
	}

	public int getWeight() {
		return weight;
	}

	public int getDroppedSlotId() {
		return droppedSlotId;
	}

	public void setDroppedSlotId(int droppedSlotId) {
		this.droppedSlotId = droppedSlotId;
	}

	public int getDroppedErrorCode() {
		return droppedErrorCode;
	}

	public int getDroppedDeflection() {
		return droppedDeflection;
	}

	public int getInterceptFlag() {
		return interceptFlag;
	}

	public void setInterceptFlag(int interceptFlag) {
		this.interceptFlag = interceptFlag;
	}

	public int getUploadFlag() {
		return uploadFlag;
	}

	public void setUploadFlag(int uploadFlag) {
		this.uploadFlag = uploadFlag;
	}

	public String getPackCode() {
		return packCode;
	}

	public void setPackCode(String packCode) {
		this.packCode = packCode;
	}

	public String getResultBuffer() {
		return resultBuffer;
	}

	public void setResultBuffer(String resultBuffer) {
		this.resultBuffer = resultBuffer;
	}

	public String getComplementResult() {
		return complementResult;
	}

	public void setComplementResult(String complementResult) {
		this.complementResult = complementResult;
	}

	public String getTimeScanned() {
		return timeScanned;
	}

	public void setTimeScanned(String timeScanned) {
		this.timeScanned = timeScanned;
	}

	public String getTimePacketOn() {
		return timePacketOn;
	}

	public void setTimePacketOn(String timePacketOn) {
		this.timePacketOn = timePacketOn;
	}

	public String getTimePacketOff() {
		return timePacketOff;
	}

	public void setTimePacketOff(String timePacketOff) {
		this.timePacketOff = timePacketOff;
	}

	public String getTimeComplement() {
		return timeComplement;
	}

	public void setTimeComplement(String timeComplement) {
		this.timeComplement = timeComplement;
	}

	public long getLastSendTime() {
		return lastSendTime;
	}

	public void setLastSendTime(long lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	public boolean isNeedUpdateFlag() {
		return needUpdateFlag;
	}

	public void setNeedUpdateFlag(boolean needUpdateFlag) {
		this.needUpdateFlag = needUpdateFlag;
	}

	public boolean getHasIntoDataBase() {
		return hasIntoDataBase;
	}

	public void setHasIntoDataBase(boolean hasIntoDataBase) {
		this.hasIntoDataBase = hasIntoDataBase;
	}

}
