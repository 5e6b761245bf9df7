package com.brameto.server.components.data;

/**
 * One physical slot of a PLC as the slot file maps it: the PLC's own slot id, the slot id the
 * upstream system uses, and the bag (bind UUID) and parcel count it holds now.
 */
public class FactualSlotInfo {

	private String plcAddress;

	/**
	 * Ids are kept as the text read from the slot file, and every lookup compares that text.
	 */
	private String plcSlotId;

	private String yundaSlotId;

	/**
	 * Machine name of the PLC the slot belongs to.
	 */
	private String pipleLine;

	/**
	 * A new bag id is set for every slot at each SlotManager.init.
	 */
	private String bindUUID;

	/**
	 * Parcels dropped into the current bag.
	 */
	private String packageNum = "0";

	/**
	 * YundaSlotPackCmd writes this to the slotFlag column. It is null until set.
	 */
	private String slotFlag;

	public String getPlcAddress() {
		return plcAddress;
	}

	public void setPlcAddress(String plcAddress) {
		this.plcAddress = plcAddress;
	}

	public String getPlcSlotId() {
		return plcSlotId;
	}

	public void setPlcSlotId(String plcSlotId) {
		this.plcSlotId = plcSlotId;
	}

	public String getYundaSlotId() {
		return yundaSlotId;
	}

	public void setYundaSlotId(String yundaSlotId) {
		this.yundaSlotId = yundaSlotId;
	}

	public String getPipleLine() {
		return pipleLine;
	}

	public void setPipleLine(String pipleLine) {
		this.pipleLine = pipleLine;
	}

	public String getBindUUID() {
		return bindUUID;
	}

	public void setBindUUID(String bindUUID) {
		this.bindUUID = bindUUID;
	}

	public String getPackageNum() {
		return packageNum;
	}

	/**
	 * The count is bound as text to the packageNum column.
	 */
	public void setPackageNum(String packageNum) {
		this.packageNum = packageNum;
	}

	public String getSlotFlag() {
		return slotFlag;
	}

	public void setSlotFlag(String slotFlag) {
		this.slotFlag = slotFlag;
	}

}
