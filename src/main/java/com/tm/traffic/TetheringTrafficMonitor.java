package com.tm.traffic;

import com.tm.d.prefs.Preferences;
import com.tm.netstats.NetworkStats;
import com.tm.util.NetworkUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Finds the interface this device tethers through (Wi-Fi hotspot, USB, Bluetooth, or the interface stored as the
 * unknown tethering interface) and the bytes it moved since the last call, from /sys/class/net.
 */
public final class TetheringTrafficMonitor {

	public static final int UID_NONE = 0;
	public static final int UID_WIFI = 1;
	public static final int UID_USB = 2;
	public static final int UID_BLUETOOTH = 3;
	public static final int UID_OTHER = 4;

	private static final String[] WIFI_PREFIXES = { "ap", "swlan", "softap" };
	private static final String[] USB_PREFIXES = { "rndis", "usb" };
	private static final String[] BLUETOOTH_PREFIXES = { "bt-pan", "bnep" };

	private final HashMap<String, long[]> lastBytes = new HashMap<String, long[]>();
	private int uid = UID_NONE;
	private long deltaRx;
	private long deltaTx;
	private String activeInterfaces = "";

	public final void detectInterface() {
		uid = UID_NONE;
		deltaRx = 0;
		deltaTx = 0;
		final StringBuilder active = new StringBuilder();
		final String[] names = new File("/sys/class/net").list();
		if (names != null) {
			final String unknown = Preferences.getUnknownTetheringInterface();
			final boolean hotspot = NetworkUtils.isWifiApEnabled();
			for (final String name : names) {
				final int type = classify(name, unknown, hotspot);
				if (type == UID_NONE) {
					continue;
				}
				final long rx = NetworkStats.getRxBytes(name);
				final long tx = NetworkStats.getTxBytes(name);
				if (active.length() > 0) {
					active.append('#');
				}
				active.append(name);
				final long[] last = lastBytes.put(name, new long[] { rx, tx });
				if (last == null) {
					continue;
				}
				// counters restart when the interface comes up again
				final long dRx = rx >= last[0] ? rx - last[0] : rx;
				final long dTx = tx >= last[1] ? tx - last[1] : tx;
				if (dRx + dTx > deltaRx + deltaTx || uid == UID_NONE) {
					uid = type;
					deltaRx = dRx;
					deltaTx = dTx;
				}
			}
		}
		activeInterfaces = active.toString();
	}

	private static int classify(final String name, final String unknown, final boolean hotspot) {
		if (startsWithAny(name, WIFI_PREFIXES) || (hotspot && name.startsWith("wlan"))) {
			return UID_WIFI;
		}
		if (startsWithAny(name, USB_PREFIXES)) {
			return UID_USB;
		}
		if (startsWithAny(name, BLUETOOTH_PREFIXES)) {
			return UID_BLUETOOTH;
		}
		return name.equals(unknown) ? UID_OTHER : UID_NONE;
	}

	private static boolean startsWithAny(final String name, final String[] prefixes) {
		for (final String prefix : prefixes) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public final int getUid() {
		return uid;
	}

	public final long getDeltaRx() {
		return deltaRx;
	}

	public final long getDeltaTx() {
		return deltaTx;
	}

	/** @return the tethering interfaces seen, '#'-separated */
	public final String getActiveInterfaces() {
		return activeInterfaces;
	}
}
