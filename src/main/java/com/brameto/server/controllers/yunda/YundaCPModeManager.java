/*
 * Holds a thread-safe map from barcode to SortInfo, created once through a lazily loaded holder
 * class. Callers add, check, fetch and remove entries by barcode.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.server.components.data.SortInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Parcels put on the sorter without slots, by barcode, waiting for the upstream complement (CP)
 * until they drop.
 */
public class YundaCPModeManager {

	private static class YundaCPModeManagerHolder {
		private static final YundaCPModeManager INSTANCE = new YundaCPModeManager();
	}

	public static YundaCPModeManager getInstance() {
		return YundaCPModeManagerHolder.INSTANCE;
	}

	private final ConcurrentHashMap<String, SortInfo> complementList = new ConcurrentHashMap<String, SortInfo>();

	private YundaCPModeManager() {
	}

	public void addSortInfoToCP(SortInfo sortInfo) {
		// A second parcel with the same barcode replaces the first entry.
		complementList.put(sortInfo.getBarcode(), sortInfo);
	}

	public boolean ComplementListContainBarcode(String barcode) {
		return complementList.containsKey(barcode);
	}

	public SortInfo getSortInfoByBarcode(String barcode) {
		// Returns null when the barcode is absent.
		return complementList.get(barcode);
	}

	public void removeSortInfoByBarcode(String barcode) {
		complementList.remove(barcode);
	}

}
