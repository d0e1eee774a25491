/*
 * Wraps an Android TelephonyManager so callers use the ITelephonyManager interface; most methods
 * forward unchanged, while the two MCC methods cut the country code out of an operator string.
 */
package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public final class TelephonyManagerAdapter implements ITelephonyManager {

	private final TelephonyManager	telephonyManager;

	public TelephonyManagerAdapter(TelephonyManager telephonyManager) {
		this.telephonyManager = telephonyManager;
	}//TelephonyManagerAdapter

	@Override
	public final String getNetworkOperator() {
		return telephonyManager.getNetworkOperator();
	}//getNetworkOperator

	@Override
	public final String getSimMcc() {
		// The operator string starts with the three-digit mobile country code, so a value such as
		// 12345 gives 123; null, empty or shorter values yield null.
		final String simOperator = telephonyManager.getSimOperator();
		String mcc = null;
		if (simOperator != null && simOperator.length() >= 3) {
			mcc = simOperator.substring(0, 3);
		}//if
		return mcc;
	}//getSimMcc

	@Override
	public final String getNetworkMcc() {
		// Same extraction as getSimMcc, but from the operator of the registered network rather
		// than the SIM, so the two results can differ.
		final String networkOperator = telephonyManager.getNetworkOperator();
		String mcc = null;
		if (networkOperator != null && networkOperator.length() >= 3) {
			mcc = networkOperator.substring(0, 3);
		}//if
		return mcc;
	}//getNetworkMcc

	@Override
	public final boolean isNetworkRoaming() {
		return telephonyManager.isNetworkRoaming();
	}//isNetworkRoaming

	@Override
	public final CellLocation getCellLocation() {
		return telephonyManager.getCellLocation();
	}//getCellLocation

	@Override
	public final void listen(PhoneStateListener listener, int events) {
		telephonyManager.listen(listener, events);
	}//listen

	@Override
	public final int getNetworkType() {
		return telephonyManager.getNetworkType();
	}
    }
