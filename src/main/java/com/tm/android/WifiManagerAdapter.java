/*
 * Wraps an Android WifiManager behind IWifiManager; getBssid and isWifiEnabled tolerate a null
 * manager, while the other methods call it directly.
 */
package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public final class WifiManagerAdapter implements IWifiManager {
	WifiManager	wifiManager	= null;

	public WifiManagerAdapter(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}//WifiManagerAdapter

	public final boolean isWifiEnabled() {
		// A null manager reads as Wi-Fi disabled rather than throwing.
		return wifiManager == null ? false : wifiManager.isWifiEnabled();
	}//isWifiEnabled

	@Override
	public final String getBssid() {
        // Stays null when there is no manager or no connection info.
        String bssid = null;
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                bssid = connectionInfo.getBSSID();
            }//if
        }//if

		return bssid;
    }//getBssid

	@Override
    public final WifiInfo getConnectionInfo() {
        // Unlike getBssid, this and the methods below need a non-null manager.
        return wifiManager.getConnectionInfo();
    }//getConnectionInfo

	@Override
    public final List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }//getScanResults

	@Override
    public final int getWifiState() {
        return wifiManager.getWifiState();
    }//getWifiState
}//WifiManagerAdapter
