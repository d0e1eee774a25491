/*
 * Holds one snapshot of the device's network state. ROSpeedTest fills it in through the
 * package-private fields when a speed test task starts or ends, and toString shows N/A for
 * anything unknown.
 */
package com.tm.stlib;

public class ROEnvironment {

	boolean wifi;
	String mcc, mnc, lac, cid, rat;
	/**
	 * Integer.MIN_VALUE marks an unknown strength. No int can be below it, so any real reading
	 * replaces it.
	 */
	private int signalStrength = Integer.MIN_VALUE;

	public boolean isWifi() {
		return wifi;
	}

	public String getMCC() {
		return mcc;
	}

	public String getMNC() {
		return mnc;
	}

	public String getLAC() {
		return lac;
	}

	public String getCID() {
		return cid;
	}

	public String getRAT() {
		return rat;
	}

	final void setSignalStrength(int strength) {
		this.signalStrength = strength;
	}

	public Integer getSignalStrength() {
		return signalStrength > Integer.MIN_VALUE ? signalStrength : null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("wifi: ").append(wifi);
		sb.append("\nCID: ").append(cid != null ? cid : "N/A");
		sb.append("\nLAC: ").append(lac != null ? lac : "N/A");
		sb.append("\nMCC: ").append(mcc != null ? mcc : "N/A");
		sb.append("\nMNC: ").append(mnc != null ? mnc : "N/A");
		sb.append("\nRAT: ").append(rat != null ? rat : "N/A");
		sb.append("\nSignal strength [dBm]: ");
		if (signalStrength > Integer.MIN_VALUE) {
			sb.append(signalStrength);
		} else {
			sb.append("N/A");
		}
		return sb.toString();
	}

}
