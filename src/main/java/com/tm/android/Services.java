/*
 * Holds one process-wide set of platform service wrappers (telephony, Wi-Fi, clock, traffic stats)
 * behind static getters. Builder.build fills every null field with a default wrapper around the
 * real Android service, then creates the single Services instance from the builder. The getters
 * read that shared static instance, so build must run before any of them is called.
 */
package com.tm.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tm.util.IClock;
import com.tm.util.SystemClock2;

public final class Services {
	public static final class Builder {
		private ITelephonyManager	telephonyManager	= null;
		private IWifiManager		wifiManager			= null;
		private IClock				clock				= null;
        private ITrafficStats trafficStats = null;

        public final Services build(Context context) {
			// Without a context the telephony and Wi-Fi wrappers stay null, and their getters will
			// then return null.
			if (telephonyManager == null && context != null) {
				final TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager = new TelephonyManagerAdapter(systemService);
			}// if

			if (wifiManager == null && context != null) {
				final WifiManager systemService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wifiManager = new WifiManagerAdapter(systemService);
			}// if

			if (clock == null) {
                clock = new SystemClock2();
			}// if

			if (trafficStats == null) {
                trafficStats = new MobileTrafficStats();
            }//if

			// Only the first build creates the instance; later calls return it unchanged and
			// ignore this builder's fields.
			if (instance == null) {
				instance = new Services(this);
			}//if

			return instance;
            }//build
	}//Builder

    static Services instance;

	final IClock				clock;
	final ITelephonyManager		telephonyManager;
	final IWifiManager			wifiManager;
	final ITrafficStats trafficStats;

	private Services(Builder builder) {
		this.telephonyManager = builder.telephonyManager;
		this.wifiManager = builder.wifiManager;
		this.clock = builder.clock;
        this.trafficStats = builder.trafficStats;
    }//Services

    /**
     * Like every getter here, this throws NullPointerException until build has run, because
     * instance is still null.
     */
    public static IClock getClock() {
        return instance.clock;
    }//getClock

	public final static ITelephonyManager getTelephonyManager() {
		return instance.telephonyManager;
	}//getTelephonyManager

	public final static IWifiManager getWifiManager() {
		return instance.wifiManager;
	}//getWifiManager

    public static ITrafficStats getTrafficStats() {
        return instance.trafficStats;
    }//getTrafficStats
}//Services
