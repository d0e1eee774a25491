/*
 * Holds the state of one Wi-Fi connection record, filled in by the monitor from connection events
 * and scan results and then written out as text. Scan results add signal level, frequency and
 * per-frequency access point counts. Traffic deltas are stored as longs but reported as strings.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.util.SparseIntArray;

import java.util.List;

public final class ConnectionInfo {
		
	String bssid;
	String ssid;
	long timestamp;
	int  level;
	NetworkInfo.State state;
	int  frequency;
	int linkSpeed;
	SparseIntArray frequencyCounts;
	
	private long wifiTraffic	= 0;	
	private long mobileTraffic	= 0;
	
	/**
	 * The constructor leaves ssid null, while reset() sets it to "", so a record that was never
	 * reset is written with a blank SSID field.
	 */
	public ConnectionInfo() {
		bssid = "";
		ssid  = null;
		level = 0;
		state = NetworkInfo.State.UNKNOWN;
		frequency = 0;
		linkSpeed = 0;
		frequencyCounts = new SparseIntArray();
		wifiTraffic=0;
	    mobileTraffic=0;
	}
	
	public final void reset() {
		bssid = "";
		ssid  = "";
		level = 0;
		state = NetworkInfo.State.UNKNOWN;
		frequency = 0;
		linkSpeed = 0;
		frequencyCounts.clear();		
		wifiTraffic=0;
		mobileTraffic=0;
	}
	
	public final void updateFromScan(List<ScanResult> scanResults, long scanElapsed, long connectTime, boolean plainSsid) {
		// Updates only for a known BSSID and a scan close to the connect time, e.g. connectTime
		// 1,000,000 and scanElapsed 1,200,000 gives 200,000 < 300,000, so the record is updated.
		if (bssid != null && bssid.length() > 0 && scanResults != null && (scanElapsed - connectTime) < 300000L) {
			frequencyCounts.clear();
			for (ScanResult r : scanResults) {
				// Every access point in the scan is counted under its frequency, not just the
				// connected one.
				frequencyCounts.put((int) r.frequency, frequencyCounts.get((int) r.frequency, 0) + 1);
				if (r.BSSID != null && r.BSSID.equals(bssid)) {
					this.frequency 	= r.frequency;
					this.level 		= r.level;
					if(plainSsid) {
											
						this.ssid  = r.SSID;
					}else {					
						this.ssid = SsidFilter.filterSsid(r.SSID);
					}
				}
			}
		}
	}	

	public final void setWifiTraffic(long wifi) {
		this.wifiTraffic = wifi;
	}
	
	public final String getWifiTraffic() {
		// Values outside the int range are reported as "0" rather than the real count.
		if(this.wifiTraffic<=Integer.MAX_VALUE && this.wifiTraffic>= Integer.MIN_VALUE) {
			return Long.valueOf(wifiTraffic).toString();
		}else {
			return "0";
		}	
	}
	public final void setMobileTraffic(long mob) {	
		this.mobileTraffic=mob;
	}
	public final String getMobileTraffic() {
		if(this.mobileTraffic<=Integer.MAX_VALUE && this.mobileTraffic>= Integer.MIN_VALUE) {
			return Long.valueOf(mobileTraffic).toString();
		}else {
			return "0";
		}
	}
}
