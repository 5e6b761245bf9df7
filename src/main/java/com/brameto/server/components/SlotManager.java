package com.brameto.server.components;

import com.brameto.GlobalParam;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.common.utils.XmlTools;
import com.brameto.server.ServerManager;
import com.brameto.server.components.data.FactualSlotInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * The slots of etc/simba-slot-config.xml: for each PLC address the PLC slot id and the upstream
 * slot id of every slot, and the trash slots (upstream ids) for parcels without sort information
 * and for parcels whose slot stayed locked too long.
 */
public class SlotManager {

	private static class SlotManagerHolder {
		private static final SlotManager INSTANCE = new SlotManager();
	}

	private static final Logger logger = Logger.getLogger(SlotManager.class);

	public static SlotManager getInstance() {
		return SlotManagerHolder.INSTANCE;
	}

	/**
	 * Keyed by PLC address and PLC slot id, e.g. "127.0.0.1-3".
	 */
	private final ConcurrentHashMap<String, FactualSlotInfo> slotInfoList = new ConcurrentHashMap<String, FactualSlotInfo>();

	private final List<String> noInfoTrashSlots = new CopyOnWriteArrayList<String>();

	private final List<String> lockOverTimeTrashSlots = new CopyOnWriteArrayList<String>();

	private SlotManager() {
	}

	/**
	 * Reads the slots; every slot gets a new bag and a parcel count of 0, so a second call (the FB
	 * message) replaces every bag.
	 */
	public void init(String configFile) {
		try {
			Element root = XmlTools.getXmlDocFromFile(new File("etc" + GlobalParam.PATH_SEP + configFile)).getRootElement();
			// A file that cannot be read throws above, before the clear, so the old slots stay. A
			// missing Slots element throws after it and leaves no slots.
			slotInfoList.clear();
			for (Element element : root.getChild("Slots").getChildren()) {
				FactualSlotInfo slotInfo = new FactualSlotInfo();
				slotInfo.setPlcAddress(element.getAttributeValue("plcaddress"));
				slotInfo.setPlcSlotId(element.getAttributeValue("plcslot"));
				slotInfo.setYundaSlotId(element.getAttributeValue("yundaslot"));
				// A PLC address missing from plcmachinename leaves the machine name null, and the
				// bag id then starts with "null".
				slotInfo.setPipleLine(SorterParameter.getInstance().getPlcmachinename().get(slotInfo.getPlcAddress()));
				// Machine "M1" and upstream slot "12" give "M1-12-" followed by 17 time digits.
				slotInfo.setBindUUID(createSlotBindUUID(slotInfo.getPipleLine(), slotInfo.getYundaSlotId()));
				// When two elements have the same PLC address and PLC slot, the later one wins.
				slotInfoList.put(slotInfo.getPlcAddress() + "-" + slotInfo.getPlcSlotId(), slotInfo);
			}
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "Slot config " + configFile + " init error : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	/**
	 * Reads the TrashSlots element of the slot file; each child holds upstream slot ids separated by
	 * "|".
	 */
	public void initTrashSlots() {
		try {
			Element root = XmlTools.getXmlDocFromFile(
					new File("etc" + GlobalParam.PATH_SEP + ServerManager.getFactualSlotConfigFile())).getRootElement();
			Element trashElement = root.getChild("TrashSlots");
			// A missing NoInfo child empties noInfoTrashSlots and throws, leaving
			// lockOverTimeTrashSlots as it was. A missing TrashSlots element throws before either
			// list changes.
			fillSlots(noInfoTrashSlots, trashElement.getChildText("NoInfo"));
			fillSlots(lockOverTimeTrashSlots, trashElement.getChildText("LockOverTime"));
			LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
					"Trash slots : no info " + noInfoTrashSlots + ", lock overtime " + lockOverTimeTrashSlots, LogTask.INFO));
		} catch (Exception ex) {
			LoggerExecutor.getInstance().execute(
					new LogTask(new Log4jLogger(logger), "Trash slots init error : " + ex.getMessage(), LogTask.ERROR));
		}
	}

	public void postInitProcess() {
		LoggerExecutor.getInstance().execute(new LogTask(new Log4jLogger(logger),
				"SlotManager initialize successfully, slot count : " + slotInfoList.size(), LogTask.DEBUG));
	}

	/**
	 * A bag id made of the machine name, the upstream slot id and the time; its MD5 hex when
	 * bagId-need-md5 is true.
	 */
	public String createSlotBindUUID(String pipleLine, String yundaSlotId) {
		// Two calls for the same machine and slot in the same millisecond give the same id.
		String bindUUID = pipleLine + "-" + yundaSlotId + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		if (SorterParameter.getInstance().isBagIdMd5Flag()) {
			bindUUID = SorterProtocolCreator.getInstance().getMd5Val(bindUUID);
		}
		return bindUUID;
	}

	/**
	 * The comparison is by decimal text, so a file entry "05" never matches a dropped slot 5.
	 */
	public boolean droppedSlotIsLockoverTime(int droppedSlot) {
		return lockOverTimeTrashSlots.contains(String.valueOf(droppedSlot));
	}

	public boolean droppedSlotIsNoInfo(int droppedSlot) {
		return noInfoTrashSlots.contains(String.valueOf(droppedSlot));
	}

	public List<String> getLockOverTimeTrashSlots() {
		return lockOverTimeTrashSlots;
	}

	public List<String> getNoInfoTrashSlots() {
		return noInfoTrashSlots;
	}

	/**
	 * The arguments are slot, then address: the reverse of the key's order.
	 */
	public FactualSlotInfo getSlotInfoFromPLC(String plcSlotId, String plcAddress) {
		return slotInfoList.get(plcAddress + "-" + plcSlotId);
	}

	public FactualSlotInfo getSlotInfoFromYundaServer(String yundaSlotId, String plcAddress) {
		// This is a linear scan and returns the first slot matching both ids, or null when none
		// does.
		for (FactualSlotInfo slotInfo : slotInfoList.values()) {
			if (slotInfo.getPlcAddress().equals(plcAddress) && slotInfo.getYundaSlotId().equals(yundaSlotId)) {
				return slotInfo;
			}
		}
		return null;
	}

	public ConcurrentHashMap<String, FactualSlotInfo> getSlotInfoList() {
		return slotInfoList;
	}

	private void fillSlots(List<String> slots, String content) {
		slots.clear();
		// The bar is escaped because split takes a regular expression. " 3| 7 ||9 " gives ["3",
		// "7", "9"].
		for (String slot : content.trim().split("\\|")) {
			if (!slot.trim().equals("")) {
				slots.add(slot.trim());
			}
		}
	}

}
