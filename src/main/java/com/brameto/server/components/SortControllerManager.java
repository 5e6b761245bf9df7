/*
 * Routes each sorter event to one controller per event kind: scans, packet on and off,
 * complements, slot packs and unlocks, and machine start, close and status. A single instance,
 * made lazily by the holder class, keeps nine controller fields that init fills with the Yunda
 * implementations; until init runs every field is null, so each on* method needs init to have been
 * called first or it throws a NullPointerException. Each on* method passes its argument straight
 * on, adding no checks or logging of its own. Parcel events carry a SortInfo, slot events a
 * FactualSlotInfo and machine events a MachineInfo.
 */
package com.brameto.server.components;

import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.components.data.MachineInfo;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.IComplementController;
import com.brameto.server.controllers.IMachineCloseController;
import com.brameto.server.controllers.IMachineStartController;
import com.brameto.server.controllers.IMachineStatusController;
import com.brameto.server.controllers.IPacketOffController;
import com.brameto.server.controllers.IPacketOnController;
import com.brameto.server.controllers.IScannedController;
import com.brameto.server.controllers.ISlotPackController;
import com.brameto.server.controllers.ISlotUnlockController;
import com.brameto.server.controllers.yunda.YundaComplementController;
import com.brameto.server.controllers.yunda.YundaMachineCloseController;
import com.brameto.server.controllers.yunda.YundaMachineStartController;
import com.brameto.server.controllers.yunda.YundaMachineStatusController;
import com.brameto.server.controllers.yunda.YundaPacketOffController;
import com.brameto.server.controllers.yunda.YundaPacketOnController;
import com.brameto.server.controllers.yunda.YundaScannedController;
import com.brameto.server.controllers.yunda.YundaSlotPackController;
import com.brameto.server.controllers.yunda.YundaSlotUnlockController;

import org.apache.log4j.Logger;

/**
 * Hands each sorter message to the controller of its kind; init creates the Yunda controllers.
 */
public class SortControllerManager {

	/**
	 * The JVM loads this holder only on the first getInstance call, so the instance is created
	 * lazily and exactly once without explicit locking.
	 */
	private static class SortControllerManagerHolder {
		private static final SortControllerManager INSTANCE = new SortControllerManager();
	}

	private static final Logger logger = Logger.getLogger(SortControllerManager.class);

	public static SortControllerManager getInstance() {
		return SortControllerManagerHolder.INSTANCE;
	}

	private IScannedController scannedController;

	private IPacketOnController packetOnController;

	private IPacketOffController packetOffController;

	private IComplementController complementController;

	private ISlotPackController slotPackController;

	private ISlotUnlockController slotUnlockController;

	private IMachineStartController machineStartController;

	private IMachineCloseController machineCloseController;

	private IMachineStatusController machineStatusController;

	private SortControllerManager() {
	}

	/**
	 * Replaces every controller with a new Yunda one, so calling it again drops the old
	 * controllers and whatever they hold; the debug line is logged only after all nine fields are
	 * set.
	 */
	public void init() {
		scannedController = new YundaScannedController();
		packetOnController = new YundaPacketOnController();
		packetOffController = new YundaPacketOffController();
		complementController = new YundaComplementController();
		slotPackController = new YundaSlotPackController();
		slotUnlockController = new YundaSlotUnlockController();
		machineStartController = new YundaMachineStartController();
		machineCloseController = new YundaMachineCloseController();
		machineStatusController = new YundaMachineStatusController();
		LoggerExecutor.getInstance().execute(
				new LogTask(new Log4jLogger(logger), "SortControllerManager initialize successfully", LogTask.DEBUG));
	}

	/**
	 * PlatInstance.handleScannedCommand calls this right after adding the parcel to
	 * SortInfoManager, so the parcel can already be found there by barcode.
	 */
	public void onScannedMessage(SortInfo sortInfo) {
		scannedController.onScannedMessage(sortInfo);
	}

	public void onPacketOnMessage(SortInfo sortInfo) {
		packetOnController.onPacketOnMessage(sortInfo);
	}

	public void onPacketOffMessage(SortInfo sortInfo) {
		packetOffController.onPacketOffMessage(sortInfo);
	}

	public void onComplementMessage(SortInfo sortInfo) {
		complementController.onComplementMessage(sortInfo);
	}

	public void onSlotPackMessage(FactualSlotInfo slotInfo) {
		slotPackController.onSlotPackMessage(slotInfo);
	}

	public void onSlotUnlockMessage(FactualSlotInfo slotInfo) {
		slotUnlockController.onSlotUnlockMessage(slotInfo);
	}

	/**
	 * Start, close and status events each pass a MachineInfo that carries the PLC's channel and
	 * its last reported state.
	 */
	public void onMachineStartMessage(MachineInfo machineInfo) {
		machineStartController.onMachineStartMessage(machineInfo);
	}

	public void onMachineCloseMessage(MachineInfo machineInfo) {
		machineCloseController.onMachineCloseMessage(machineInfo);
	}

	public void onMachineStatusMessage(MachineInfo machineInfo) {
		machineStatusController.onMachineStatusMessage(machineInfo);
	}

}
