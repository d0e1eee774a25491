/*
 * A singleton broadcast receiver that watches Wi-Fi scans and connection changes and reports them
 * as metadata text. Scan broadcasts cache the latest results and feed an optional mobility
 * detector, which collects summaries that are flushed periodically. Connect and disconnect
 * transitions produce connection records carrying traffic deltas measured against a baseline taken
 * at connect time. buildText() produces the periodic connection report and re-arms the record
 * limit, and buildScanSummary() formats the top-ranked access points of a recent scan.
 */
package com.tm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.tm.android.IWifiManager;
import com.tm.android.Services;
import com.tm.config.FeatureFlags;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.NetworkMonitor;
import com.tm.monitoring.TMMessage;
import com.tm.traffic.AppTrafficData;
import com.tm.util.CodecUtils;
import com.tm.util.IClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

public final class WifiMonitor extends BroadcastReceiver implements TMMessage, TMMessage.CallBack {
	
	/**
	 * Created lazily by either getInstance overload; the constructor is private.
	 */
	private static WifiMonitor instance;
	
	private final String tag = "RO.Wifi";
	
	/**
	 * Minimum gap between mobility probes (30 s).
	 */
	private final long probeInterval = 30000L;
	/**
	 * Gap after which collected mobility summaries are flushed (15 min).
	 */
	private final long storeInterval = 900000L;
	/**
	 * Because the check is entryCounter <= maxEntries, up to 201 summaries are logged before
	 * resetEntryCounter() is needed.
	 */
	private final int maxEntries = 200;
	private int entryCounter = 0;
	
	private boolean wifiEnabled;
	private boolean mobilityEnabled;
	
	private AppTrafficData trafficCounter;
	/**
	 * Daily counter values taken at connect or at the last report; 0 means no baseline is set yet.
	 */
	private long wifiTrafficBase = 0L;
	private long mobileTrafficBase = 0L;
	
	private IWifiManager wifiManager;
	protected final IClock clock = Services.getClock();
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyy ; HH:mm:ss:SSS ; ");
	Date date = new Date();
	
	private MobilityDetector mobilityDetector = null;
	/**
	 * Keyed by wall-clock milliseconds, so two summaries logged in the same millisecond overwrite
	 * each other.
	 */
	private HashMap<Long, String> mobilityLog = new HashMap<>();
	protected long lastProbeTime;
	private long lastStoreTime;
	
	protected NetworkInfo.State lastState;
	protected ConnectionInfo connection;
	protected long scanWallTime;
	protected long connectTime;
	protected long scanElapsed;
	protected List<ScanResult> scanResults;
	protected boolean connectLogPending;
	/**
	 * Caps connection records between buildText() calls, which reset logCounter.
	 */
	protected final int logLimit = 200;
	protected int logCounter = 0;	
	private boolean plainSsid;	

	/**
	 * Reads the current scan results and Wi-Fi state immediately, so mobility detection starts
	 * only if both its feature flag and Wi-Fi are on at creation.
	 */
	private WifiMonitor() {
		lastState = NetworkInfo.State.UNKNOWN;
		connection = new ConnectionInfo();
		scanElapsed = clock.uptime();
		scanResults = null;
		plainSsid = FeatureFlags.isWifiSsidEnabled();			
		mobilityEnabled = FeatureFlags.isWifiMobilityEnabled();
		wifiManager = NetworkMonitor.getWifiManager();
		scanResults = wifiManager.getScanResults();
		wifiEnabled = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

		if (mobilityEnabled && wifiEnabled)
			startMobility();
	}
	
	/**
	 * Both timestamps restart, so the first probe waits a full probe interval and the first flush
	 * a full store interval.
	 */
	private void startMobility() {
		lastProbeTime = SystemClock.elapsedRealtime();
		lastStoreTime = SystemClock.elapsedRealtime();
		mobilityLog = new HashMap<>();
		mobilityDetector = new MobilityDetector(this.scanResults);
	}
	
	/**
	 * Flushes first so that summaries collected before Wi-Fi went off are still sent.
	 */
	private void stopMobility() {
		// flush the log
		flushMobilityLog();
		// stop the detector
		mobilityDetector = null;
	}
	
	/**
	 * A null trafficData keeps whatever counter was set before.
	 */
	public static WifiMonitor getInstance(AppTrafficData trafficData) {
		if (instance == null) {
			instance = new WifiMonitor();
		}
		if (trafficData != null) {
			instance.trafficCounter = trafficData;
		}
		return instance;
	}
	public static WifiMonitor getInstance() {
		if (instance == null) {
			instance = new WifiMonitor();
		}
		return instance;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				
				scanResults = wifiManager.getScanResults();
				scanElapsed = clock.uptime();
				scanWallTime = clock.now();
								
				// After a connect the record is sent once from the cached scan and again here with
				// fresh scan data, then the pending flag is cleared.
				if (connectLogPending) {
					connection.updateFromScan(scanResults, scanElapsed, connectTime, plainSsid);
					logConnection();
					connectLogPending = false;
				}
				
				// Probes at most once per probe interval, even if scans arrive more often.
				if (mobilityDetector != null && (SystemClock.elapsedRealtime() - lastProbeTime) > probeInterval) {
					if (mobilityDetector != null) {
						if (entryCounter <= maxEntries) {
							// update the "last probe" timestamp
							lastProbeTime = SystemClock.elapsedRealtime();
							// update the detector
							mobilityDetector.update(scanResults);
							// Summaries are logged while the probability is nonzero plus the first
							// zero after it, e.g. probabilities 0,5,7,0,0 after a reset log the
							// first 0, 5, 7 and the next 0, then stop until the value rises again.
							long p = mobilityDetector.getProbability(); // probability in %
							// check if there is a nonzero probability
							if ((p > 0) && !hasProbability)
								hasProbability = true;
							// if there have been entries...
							if (hasProbability) { 
								// don't need to check again and again...
								if (p == 0)
									hasProbability = false;
								// append the summary to the log
								if (mobilityLog != null)
									mobilityLog.put(System.currentTimeMillis(), mobilityDetector.getSummary());
								// Only logged summaries count toward the maxEntries cap.
								entryCounter++;
							}
							
							// if the last store is too far in the past...
							if ((lastProbeTime - lastStoreTime) > storeInterval) {
								// The flush is driven by probe time, so without scans nothing is
								// flushed.
								lastStoreTime = lastProbeTime;
								// write the log
								flushMobilityLog();
							}
						}
					}
				}
				
			} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
				if(intent != null) {					
					try {
						Bundle extras = intent.getExtras();
						
						if (extras != null) {
							NetworkInfo info = (NetworkInfo) extras.get(WifiManager.EXTRA_NETWORK_INFO);
							
							if (info != null) {
								NetworkInfo.State state = info.getState();
								
								// Repeated broadcasts for the same state are ignored.
								if (lastState.ordinal() != state.ordinal()) {
									
									// Only CONNECTED and DISCONNECTED produce records; other
									// states, and any transition once logLimit is reached, leave
									// lastState unchanged.
									boolean valid = false;
									valid |= state == NetworkInfo.State.CONNECTED;
									valid |= state == NetworkInfo.State.DISCONNECTED;
									
									if (valid && logCounter < logLimit) {
										// Clears traffic, frequency counts and SSID so each record
										// starts fresh.
										connection.reset();
										connection.state = state;
										connection.timestamp = clock.now();
										connection.state = info.getState();

										if (state == NetworkInfo.State.CONNECTED) {
											WifiInfo wi = wifiManager.getConnectionInfo();
												
											// Starts the 5-minute window in which scan results may
											// refine this connection record.
											connectTime = clock.uptime();

											if (wi != null) {
												connection.linkSpeed = wi.getLinkSpeed();
												connection.bssid = wi.getBSSID();
												if (plainSsid) {
													connection.ssid = wi.getSSID();
												} else {
													connection.ssid = SsidFilter.filterSsid(wi.getSSID());
												}
												// Uses the cached scan, logs at once, and marks the
												// record pending so the next scan sends an updated
												// copy.
												connection.updateFromScan(scanResults, scanElapsed, connectTime, plainSsid);
												logConnection();
												connectLogPending = true;
												
												// A baseline is taken only if none exists;
												// buildText() may already have set one.
												if (wifiTrafficBase == 0 && trafficCounter != null) {
													wifiTrafficBase = trafficCounter.getDailyTotalRx();
												}
												
												if (mobileTrafficBase == 0 && trafficCounter != null) {
													mobileTrafficBase = trafficCounter.getDailyTotalTx();
												}
											}
										} else if (state == NetworkInfo.State.DISCONNECTED){
											
											// Reports the traffic since the baseline, e.g.
											// baseline 1000 and current 1500 gives 500, then
											// clears the baseline.
											if (wifiTrafficBase > 0 && trafficCounter != null) {
												connection.setWifiTraffic(trafficCounter.getDailyTotalRx() - wifiTrafficBase);
												wifiTrafficBase = 0;
											}
											
											if (mobileTrafficBase > 0 && trafficCounter != null) {
												connection.setMobileTraffic(trafficCounter.getDailyTotalTx() - mobileTrafficBase);
												mobileTrafficBase = 0;
											}
											
											logConnection();
											connectLogPending = false;	
										}
										
										lastState = state;																				
									}
								}
							}
						}
					} catch(Exception e) {
						CoreMediator.logError(e);
					}
				}
				
				// Every network state broadcast also checks whether Wi-Fi was switched on or off,
				// starting or stopping mobility detection to match.
				if (mobilityEnabled && intent != null) {
					try {
						if (!wifiEnabled && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
							startMobility();
							wifiEnabled = true;
						} else if (wifiEnabled && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
							wifiEnabled = false;
							stopMobility();
						}
					} catch(Exception e) {
					}									
				}
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}
	
	/**
	 * Flushes, re-opens the entry cap and sets hasProbability so the next probe is logged even
	 * with probability 0.
	 */
	public final void resetEntryCounter() {
		// write the log
		flushMobilityLog();
		// reset the entries counter
		entryCounter = 0;
		// update the last store timestamp
		lastStoreTime = SystemClock.elapsedRealtime();
		// reset
		hasProbability = true;
	}
	
	private boolean hasProbability = true; 
	/**
	 * Sends mobW{v{1}t{time}e{age summary}...}, where age is seconds in hex, e.g. an entry 90,000
	 * ms old gives "5a"; entry order follows the HashMap. The log is always replaced with an empty
	 * map, even when nothing was sent.
	 */
	private void flushMobilityLog() {
		if (mobilityLog != null && mobilityLog.size() > 0) {
			long now = System.currentTimeMillis();
			StringBuilder log = new StringBuilder();
			log.append("mobW{v{1}t{" + CodecUtils.formatTimeWithOffset(now) + "}");
			for (Long ts : mobilityLog.keySet()) {
				log.append("e{" + Long.toHexString((now - ts) / 1000)
						+ mobilityLog.get(ts) +"}");
			}
			log.append("}");
			CoreMediator.getManager().sendMetadata("Wifi", log.toString());
		}
		mobilityLog = new HashMap<>();
	}
	
	/**
	 * Each record counts against logLimit.
	 */
	private void logConnection() {
		StringBuilder s = new StringBuilder();
		WifiMonitor.appendConnection(s, connection);
		CoreMediator.getManager().sendMetadata("Wifi", s.toString());
		logCounter++;
	}
	
	/**
	 * Returns null unless a connected BSSID is known or a non-empty scan is less than 5 minutes
	 * old.
	 */
	public final StringBuilder buildScanSummary() {
		StringBuilder result = null;
		final WifiInfo wi = wifiManager.getConnectionInfo();
		boolean includeConnectedState = wi != null && wi.getBSSID() != null && wi.getBSSID().length() > 0;
		boolean includeScanResults = clock.uptime() - scanElapsed < 300000L && scanResults != null && scanResults.size() > 0;
		
		if (includeConnectedState || includeScanResults) {
			result = new StringBuilder();
			result.append("wi{v{3}");
			String connectedBssid = includeConnectedState ? wi.getBSSID() : "";
			
			if (includeScanResults) {
				result.append("t{" + CodecUtils.formatTimeWithOffset(scanWallTime) + "}");
				// Results are polled in WifiSignalComparator order, and only the first five are
				// written as top entries.
				PriorityQueue<ScanResult> rankedList = new PriorityQueue<>(10, new WifiSignalComparator());
				SparseIntArray bands = new SparseIntArray();
				
				for (ScanResult r : scanResults) {
					rankedList.add(r);
					// Counts access points per frequency for the f{} block.
					int idx = bands.get((int) r.frequency, 0);
					bands.put((int) r.frequency, ++idx);
				}

				boolean connectedBssidIncluded = false;
				// The connected access point is tagged s{, the others w{.
				for (int i = 0; i < 5 && !rankedList.isEmpty(); ++i) {
					ScanResult r = rankedList.poll();
					if (r.BSSID != null && r.BSSID.equals(connectedBssid)) {
						result.append("s{");
						connectedBssidIncluded = true;
					} else {
						result.append("w{");
					}
					appendBssid(result, r.BSSID);
					appendSsid(result, r.SSID);
					result.append("|" + r.frequency);
					result.append("|" + r.level);
					result.append("}");
				}
				
				// the connected access point is not among the top 5 hits
				if (!connectedBssidIncluded) {
					// append it from the remaining results
					for(ScanResult r; (r = rankedList.poll()) != null; ) {
						// Searches the rest of the queue so the connected access point is still
						// reported; each matching BSSID is appended.
						if (r.BSSID != null && r.BSSID.equals(connectedBssid)) {
							result.append("s{");
							appendBssid(result, r.BSSID);
							appendSsid(result, r.SSID);
							result.append("|" + r.frequency);
							result.append("|" + r.level);
							result.append("}");
						}
					}
				}
				rankedList.clear();

				// append info about frequencies and their entries
				if (bands.size() > 0) {
					result.append("f{");
					for (int i = 0; i < bands.size(); i++) {
						result.append("e{" + bands.keyAt(i) + "|" + bands.valueAt(i) + "}");
					}
					result.append("}");
				}
			} else if (includeConnectedState && !includeScanResults) {
				result.append("t{" + CodecUtils.formatTimeWithOffset(clock.now()) + "}");
				result.append("s{");
				appendBssid(result, wi.getBSSID());
				appendSsid(result, wi.getSSID());
				result.append("|" + -1); // frequency unknown
				result.append("|" + wi.getRssi());
				result.append("}");
			}
			result.append("}");
		}

		return result;
	}

	/**
	 * Drops colons, e.g. "aa:bb:cc" becomes "aabbcc".
	 */
	private static void appendBssid(StringBuilder result, String bssid) {
		if (bssid != null)
			for (int j = 0; j < bssid.length(); j++)
				if (bssid.charAt(j) != ':')
					result.append(bssid.charAt(j));
	}
	
	/**
	 * Writes e{bssid|ssid|time|level|frequency|linkSpeed|state|wifiTraffic|mobileTraffic} followed
	 * by an optional f{} block of per-frequency counts. State codes are CONNECTED 1, DISCONNECTED
	 * 2, CONNECTING 3, DISCONNECTING 4, SUSPENDED 5 and any other 6.
	 */
	private static void appendConnection(StringBuilder result, ConnectionInfo c) {
		if (c != null && c.bssid != null) {
			result.append("e{");
			for (int j = 0; j < c.bssid.length(); j++) {
				char ch = c.bssid.charAt(j);
				if (ch != ':') {
					result.append(ch);
				}
			}
			if (c.ssid != null) {
				result.append("|" + c.ssid);
			} else {
				result.append("| ");
			}
			result.append("|" + CodecUtils.formatTimeWithOffset(c.timestamp));
			result.append("|" + c.level);
			result.append("|" + c.frequency);
			result.append("|" + c.linkSpeed);
            result.append("|" + (c.state == NetworkInfo.State.CONNECTED ? 1 : 
            		c.state == NetworkInfo.State.DISCONNECTED ? 2 : 
            			c.state == NetworkInfo.State.CONNECTING ? 3 : 
            				c.state == NetworkInfo.State.DISCONNECTING ? 4 : 
            					c.state == NetworkInfo.State.SUSPENDED ? 5 : 6));
            result.append("|" + c.getWifiTraffic());
            result.append("|" + c.getMobileTraffic() + "}");
			
            if (c.frequencyCounts != null && c.frequencyCounts.size() > 0) {
				result.append("f{");
				for (int i = 0; i < c.frequencyCounts.size(); i++) {
					result.append("e{" + c.frequencyCounts.keyAt(i) + "|" + c.frequencyCounts.valueAt(i) + "}");
				}
				result.append("}");
			}
		}
	}
	
	@Override
	public final String getText() {
		return "Wifi";
	}

	@Override
	public final String getTitle() {
		return "v{4}";
	}

	@Override
	public final TMMessage.CallBack getCallBack() {
		return this;
	}

	@Override
	public final StringBuilder buildText() {
		// While connected, each report carries the traffic since the previous baseline and then
		// rebases, e.g. baseline 2000 and current 2600 reports 600 with the new baseline 2600;
		// without a baseline only the baseline is set.
		connection.timestamp = clock.now();
		
		if (lastState == NetworkInfo.State.CONNECTED && trafficCounter != null) {
			if (wifiTrafficBase > 0) {
				connection.setWifiTraffic(trafficCounter.getDailyTotalRx() - wifiTrafficBase);
			}
			wifiTrafficBase = trafficCounter.getDailyTotalRx();
			
			if (mobileTrafficBase > 0) {
				connection.setMobileTraffic(trafficCounter.getDailyTotalTx() - mobileTrafficBase);
			}
			mobileTrafficBase = trafficCounter.getDailyTotalTx();
		}
		
		StringBuilder s = new StringBuilder();
		appendConnection(s, connection);
		
		// The returned text already holds the deltas; zeroing first means the record that
		// logConnection() sends carries zero traffic, so the deltas are not reported twice.
		connection.setWifiTraffic(0);
		connection.setMobileTraffic(0);
		logConnection();
		logCounter = 0;

		return s;
	}	
	
	public final int getWifiState() {
		return wifiManager.getWifiState();
	}
	
	/**
	 * In plain mode a null SSID is written as "|null"; otherwise filtered-out names leave just
	 * "|".
	 */
	private void appendSsid(StringBuilder result, String SSID) {
		if(plainSsid) {
			result.append("|" + SSID);
		}else {
			final String filteredSSID = SsidFilter.filterSsid(SSID);
			if (filteredSSID.length() > 0) {
				result.append("|" + filteredSSID);
			} else {
				result.append("|");
			}
		}
		
	}
}
