package com.brameto.server.components;

import com.brameto.server.components.data.SortInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The parcels scanned by the upstream system and not yet dropped, by barcode; the PLC frames
 * name a parcel by its barcode.
 */
public class SortInfoManager {

	private static class SortInfoManagerHolder {
		private static final SortInfoManager INSTANCE = new SortInfoManager();
	}

	public static SortInfoManager getInstance() {
		return SortInfoManagerHolder.INSTANCE;
	}

	private final ConcurrentHashMap<String, SortInfo> sortInfos = new ConcurrentHashMap<String, SortInfo>();

	private SortInfoManager() {
	}

	public SortInfo createSortInfo() {
		return new SortInfo();
	}

	/**
	 * Keeps the parcel until its packet off; a new scan of the same barcode replaces it.
	 */
	public void addSortInfo(SortInfo sortInfo) {
		// A null barcode makes put throw NullPointerException.
		sortInfos.put(sortInfo.getBarcode(), sortInfo);
	}

	/**
	 * Returns the parcel a PLC frame names; for a barcode never scanned, a new SortInfo without
	 * data object, which the controllers log and pass over.
	 */
	public SortInfo getSortInfoFromPLC(String barcode) {
		SortInfo sortInfo = sortInfos.get(barcode);
		if (sortInfo == null) {
			// The new object is not stored, so every call for an unknown barcode returns a
			// different SortInfo.
			sortInfo = createSortInfo();
			sortInfo.setBarcode(barcode);
		}
		return sortInfo;
	}

	/**
	 * Removing a barcode that is not present does nothing.
	 */
	public void removeSortInfo(String barcode) {
		sortInfos.remove(barcode);
	}

}
