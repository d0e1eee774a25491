/*
 * Abstracts Wi-Fi queries: current BSSID, connection info, latest scan results and the adapter
 * state.
 */
package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

public interface IWifiManager {

	public String getBssid();

	public WifiInfo getConnectionInfo();

	public List<ScanResult> getScanResults();

	public int getWifiState();
    }
