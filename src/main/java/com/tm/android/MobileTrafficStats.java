/*
 * Implements ITrafficStats by delegating straight to Android's static TrafficStats mobile
 * counters, which count bytes since device boot.
 */
package com.tm.android;

import android.net.TrafficStats;

public final class MobileTrafficStats implements ITrafficStats {

	@Override
	public final long getMobileRxBytes() {
		return TrafficStats.getMobileRxBytes();
	}//getMobileRxBytes

	@Override
	public final long getMobileTxBytes() {
		return TrafficStats.getMobileTxBytes();
	}//getMobileTxBytes
}//MobileTrafficStats
