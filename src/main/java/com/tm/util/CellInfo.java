package com.tm.util;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Identity of a serving cell: GSM/UMTS/LTE {@code lac#cid#psc} or CDMA {@code bsid#nid#sid}, empty when unknown;
 * with the network operator (MCC/MNC as number) when known.
 */
public final class CellInfo {

	private static final int NONE = 0;
	private static final int GSM = 1;
	private static final int CDMA = 2;

	private int type = NONE;
	private int id1 = -1;
	private int id2 = -1;
	private int id3 = -1;
	int operator = 0;

	public final void update(final CellLocation location) {
		if (location instanceof GsmCellLocation) {
			final GsmCellLocation gsm = (GsmCellLocation) location;
			set(GSM, gsm.getLac(), gsm.getCid(), gsm.getPsc());
		} else if (location instanceof CdmaCellLocation) {
			final CdmaCellLocation cdma = (CdmaCellLocation) location;
			set(CDMA, cdma.getBaseStationId(), cdma.getNetworkId(), cdma.getSystemId());
		} else {
			set(NONE, -1, -1, -1);
		}
	}

	public final void copyFrom(final CellInfo other) {
		set(other.type, other.id1, other.id2, other.id3);
		operator = other.operator;
	}

	public final boolean sameAs(final CellInfo other) {
		return other != null && type == other.type && id1 == other.id1 && id2 == other.id2 && id3 == other.id3
				&& operator == other.operator;
	}

	@Override
	public final boolean equals(final Object o) {
		return o instanceof CellInfo && sameAs((CellInfo) o);
	}

	@Override
	public final int hashCode() {
		return (((type * 31 + id1) * 31 + id2) * 31 + id3) * 31 + operator;
	}

	@Override
	public final String toString() {
		return type == NONE ? "" : id1 + "#" + id2 + "#" + id3;
	}

	private void set(final int t, final int a, final int b, final int c) {
		type = t;
		id1 = a;
		id2 = b;
		id3 = c;
	}
}
