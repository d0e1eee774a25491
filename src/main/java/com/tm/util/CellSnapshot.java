package com.tm.util;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;

/** A serving cell as the traffic and signal statistics key it: operator, cell, network type, roaming. */
public final class CellSnapshot {

	public final CellInfo cell = new CellInfo();
	public int simSlot = 0;
	public int status = 0;
	public boolean roaming = false;

	public final void update(final CellLocation location, final Integer operator, final int networkType, final boolean roaming) {
		cell.update(location);
		cell.operator = operator == null ? 0 : operator.intValue();
		this.status = networkType;
		this.roaming = roaming;
	}

	/** @return the key of the current serving cell, or "" when there is no telephony */
	public static String describeNetwork() {
		final TelephonyManager tm = CoreMediator.getTelephonyManager();
		if (tm == null) {
			return "";
		}
		final CellSnapshot snapshot = new CellSnapshot();
		Integer operator;
		try {
			operator = Integer.valueOf(tm.getNetworkOperator());
		} catch (final NumberFormatException e) {
			operator = null;
		}
		snapshot.update(CoreMediator.getCellLocation(tm), operator, tm.getNetworkType(), tm.isNetworkRoaming());
		return snapshot.toString();
	}

	@Override
	public final boolean equals(final Object o) {
		if (!(o instanceof CellSnapshot)) {
			return false;
		}
		final CellSnapshot other = (CellSnapshot) o;
		return cell.equals(other.cell) && simSlot == other.simSlot && status == other.status && roaming == other.roaming;
	}

	@Override
	public final int hashCode() {
		return ((cell.hashCode() * 31 + simSlot) * 31 + status) * 31 + (roaming ? 1 : 0);
	}

	@Override
	public final String toString() {
		return cell.operator + "|" + cell + "|" + status + "|" + (roaming ? 1 : 0) + "|" + simSlot;
	}
}
