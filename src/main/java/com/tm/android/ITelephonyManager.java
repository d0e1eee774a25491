/*
 * Abstracts the telephony queries used here (operator codes, roaming, cell location, network type)
 * and phone-state listener registration.
 */
package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

public interface ITelephonyManager {

	String getSimMcc();

	String getNetworkOperator();

	String getNetworkMcc();

	boolean isNetworkRoaming();

	CellLocation getCellLocation();

	void listen(PhoneStateListener listener, int events);

	int getNetworkType();

}
