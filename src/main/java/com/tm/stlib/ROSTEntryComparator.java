/*
 * Adapts ROSTHistoryEntry.compareBy to the Comparator interface, so history entries can be sorted
 * by one criterion fixed at construction.
 */
package com.tm.stlib;

import java.util.Comparator;

public class ROSTEntryComparator implements Comparator<ROSTHistoryEntry> {

	public static final int ORDER_BY_DATE = 0,
			ORDER_BY_NETWORK = ORDER_BY_DATE + 1,
			ORDER_BY_DOWNLOAD = ORDER_BY_NETWORK + 1,
			ORDER_BY_UPLOAD = ORDER_BY_DOWNLOAD + 1,
			ORDER_BY_PING = ORDER_BY_UPLOAD + 1;

	private final int order;

	public ROSTEntryComparator(int comparisonType) {
		// Any value outside the five ORDER_BY constants falls back to date order; for example, 7
		// sorts by time.
		switch (comparisonType) {
		case ORDER_BY_DATE:
		case ORDER_BY_NETWORK:
		case ORDER_BY_DOWNLOAD:
		case ORDER_BY_UPLOAD:
		case ORDER_BY_PING:
			order = comparisonType;
			break;
		default:
			order = ORDER_BY_DATE;
		}
	}

	@Override
	public int compare(ROSTHistoryEntry entryA, ROSTHistoryEntry entryB) {
		return entryA.compareBy(entryB, order);
	}

}
