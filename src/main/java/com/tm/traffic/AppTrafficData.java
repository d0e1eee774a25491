/*
 * Tracks network traffic per Android UID in a Hashtable of UidTraffic traces, where a few fixed
 * keys below 12 hold the total, tethering and debug traces instead of apps. Cumulative byte
 * counters are read from TrafficStats or parsed from /proc/net/dev, turned into deltas against
 * stored baselines, and recorded through updateEntry; tethering deltas come from
 * TetheringTrafficMonitor. refreshUids, appendReport, buildVisibleList, resetCounters and
 * restoreTraces hold a ReentrantLock while they touch the traces. Before a report, the visible
 * list or a database snapshot is built, normalizeCounters scales down app records that exceed the
 * matching total record and then merges neighbouring records from the same hour. Daily counters,
 * mobile baselines and per-app summaries are kept in SharedPreferences so that restoreTraces can
 * rebuild traffic that was never written to the StatsDatabase.
 */
package com.tm.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.tm.config.FeatureFlags;
import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringCounters;
import com.tm.monitoring.NetworkMonitor;
import com.tm.monitoring.UidTrafficStats;
import com.tm.netstats.ByteCounters;
import com.tm.util.CodecUtils;
import com.tm.util.IDBSerialization;
import com.tm.util.NetworkUtils;
import com.tm.util.StatsDatabase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * As an IDBSerialization, isReady stores a cloned snapshot of the traces in tracesBackup, writeTo
 * saves that snapshot and drops it, and flush drops it without saving.
 */
public final class AppTrafficData implements IDBSerialization {

	/**
	 * Holds one reading of the cumulative byte counters: all interfaces and the mobile subset,
	 * receive and transmit. The same instance is reused, and it is reset before every read.
	 */
	private final static class TrafficSnapshot {
		long totalRx;
		long totalTx;
		long mobileRx;
		long mobileTx;
		
		public TrafficSnapshot() {
			reset();
		}
		
		final void reset() {
			totalRx = 0L;
			totalTx = 0L;
			mobileRx = 0L;
			mobileTx = 0L;
		}
	}
	
	/**
	 * Keyed by UID. initDefaultTraces seeds keys 1, 5, 7, 8, 10, 11, 1013 and 1019. Keys below 12
	 * are treated as special traces in normalizeCounters and buildVisibleList, and only keys above
	 * 12 are summarized in updateTraces or removed by removeUnknownUids.
	 */
	private final Hashtable<Integer, UidTraffic> traces;

	/**
	 * Set by isReady to a clone of traces, then cleared by writeTo after saving or by flush, so
	 * each snapshot is written at most once.
	 */
	private Hashtable<Integer, UidTraffic> tracesBackup = null;
	/**
	 * visibleStats and visibleNames are parallel lists that buildVisibleList replaces on each
	 * call. The name at index i labels the stats at index i.
	 */
	private List<UsageTotals> visibleStats;
	private List<String> visibleNames;
	private Date backupDate;
	private Date restoreDate;
	/**
	 * Size of the last non-null UID list passed to refreshUids. It is used only in the report.
	 */
	private int registeredUidCount;
	/**
	 * These four database counters, like backupMode and restoreDuration, are written to the report
	 * and reset by appendReport, so each report covers the time since the previous one.
	 */
	private int dbUpdateCount;
	private int dbRestoreCount;
	private int dbUpdateFailCount;
	private int dbRestoreFailCount;
	private long restoreDuration;

	/**
	 * Guards traces and the counters for the public entry points. Private helpers such as
	 * updateAllTraces and normalizeCounters assume the caller already holds it.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	private int monthStartDay = 1;
	private int weekStartDay = 0;
	private int customStartDay = 0;
	/**
	 * Defaults to the first CodecUtils.Flags value. The constructor replaces it when the stored
	 * preference index is in range.
	 */
	private int aggregation = CodecUtils.Flags.getValues()[0];
	/**
	 * When true, readCounters parses /proc/net/dev into procTraffic instead of calling
	 * TrafficStats. procTraffic is only created in that case.
	 */
	private boolean useProcNetDev = false;
	private ByteCounters procTraffic = null;

	private TrafficSnapshot snapshot = null;

	/**
	 * Baselines for the delta computation in updateAllTraces. A value of -1 means there is no
	 * baseline yet, so the next reading only sets the baseline and records a delta of zero.
	 */
	private long lastTotalRx = -1;
	private long lastMobileRx = -1;
	private long lastTotalTx = -1;
	private long lastMobileTx = -1;
	
	/**
	 * Deltas accumulated since the last successful isReady, resetCounters or restore. saveBackup
	 * persists them under the bck.d* keys and restoreTraces reads them back.
	 */
	private long dailyMobileRx = 0;
	private long dailyMobileTx = 0;
	private long dailyTotalRx = 0;
	private long dailyTotalTx = 0;
	
	/**
	 * elapsedRealtime of the last saveBackup. It throttles saving to one per minute in
	 * updateAllTraces.
	 */
	private long lastHousekeeping = 0L;
	
	/**
	 * A value of -1 means nothing has been recorded since the last report. appendReport writes
	 * these values and then sets them back to -1.
	 */
	private int backupDuration = -1;
	private int backupMode = -1;
	
	/**
	 * Per-app totals from the latest updateTraces pass, covering only UIDs above 12 with non-zero
	 * bytes. saveBackup serializes them under bck.dapps and restoreApps reads them back.
	 */
	private final SparseArray<TrafficTotals> appSummaries;
	private TetheringTrafficMonitor tetheringTraffic = null;

	SharedPreferences prefs;
	/**
	 * The limit settings are loaded once in the constructor from preferences. A stored reached
	 * value of -1 is the default when the preference is absent.
	 */
	private long   monthLimit;
	private boolean monthLimitEnabled;
	private int  monthLimitReached;
	
	private long dayLimit;
	private boolean dayLimitEnabled;
	private int  dayLimitReached;
	
	private long weekLimit;
	private boolean weekLimitEnabled;
	private int  weekLimitReached;
	
	private long customLimit;
	private boolean customLimitEnabled;
	private int  customLimitReached;
	
	private boolean warnCellular;
	private int sortMode;
	
	/**
	 * screenOnEnabled gates per-app updates while on mobile and screenOffEnabled gates them while
	 * not on mobile. mobileEnabled and wifiEnabled gate the matching branch of the total trace. If
	 * all four are false, updateAllTraces does nothing.
	 */
	boolean screenOnEnabled;
	boolean screenOffEnabled;
	boolean mobileEnabled;
	boolean wifiEnabled;
	
	/**
	 * Passed into every updateEntry call. The constructor takes the initial value from
	 * PowerManager, and setScreenOn updates it afterwards.
	 */
	private boolean screenOn;
	
	/**
	 * Requires Preferences and the CoreMediator context to be available, because it reads
	 * preferences and the PowerManager immediately.
	 */
	public AppTrafficData() {
		final String model = Build.MODEL;
		if (model != null) {
			// For this fixed set of device model prefixes, counters are taken from /proc/net/dev.
			// Every other model, including a null model, uses TrafficStats.
			if (model.startsWith("GT-S5570") || model.startsWith("GT-S5660") || model.startsWith("GT-S5670") || model.startsWith("GT-S5830")) {
				useProcNetDev = true;
				procTraffic = new ByteCounters();
			} else {
				useProcNetDev = false;
			}
		} else {
			useProcNetDev = false;
		}

		snapshot = new TrafficSnapshot();
		traces = new Hashtable<Integer, UidTraffic>(30);
		prefs = Preferences.getPrefs();
		monthLimit = prefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);
		monthLimitEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false);
		monthStartDay = prefs.getInt("PREF_STARTDAY_MONTH", 1);
		monthLimitReached = prefs.getInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1);
		
		dayLimit = prefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);
		dayLimitEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false);		
		dayLimitReached = prefs.getInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1);
		
		weekLimit = prefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0);
		weekLimitEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false);
		// The stored value is shifted by one, so the default of 1 becomes 2.
		weekStartDay = prefs.getInt("PREF_STARTDAY_WEEK", 1) + 1;
		weekLimitReached = prefs.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1);
		
		customLimit = prefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0);
		customLimitEnabled = prefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false);
		customStartDay = prefs.getInt("PREF_STARTDAY_CUSTOM", 1);
		customLimitReached = prefs.getInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", -1);
		
		// parseInt throws NumberFormatException for a non-numeric stored string, and the exception
		// leaves the constructor. An index outside Flags.getValues() keeps the default; for
		// example, "5" with three flags keeps the first flag.
		final int value = Integer.parseInt(prefs.getString("PREFKEY_TRAFFIC_AGGREGATION", "0"));
		if (value >= 0 && value < CodecUtils.Flags.getValues().length) {
			aggregation = CodecUtils.Flags.getValues()[value];
		}
		warnCellular = prefs.getBoolean("PREF_WARN_CELLULAR", true);
		// Not range-checked here. The value is passed as-is to TraceComparator in
		// buildVisibleList.
		sortMode = Integer.parseInt(prefs.getString("PREF_TRAFFIC_SORT", "0"));

		screenOnEnabled = FeatureFlags.isAppsMobileEnabled();
		screenOffEnabled = FeatureFlags.isAppsWifiEnabled();
		mobileEnabled = FeatureFlags.isTotalMobileEnabled();
		wifiEnabled = FeatureFlags.isTotalWifiEnabled();
		
		// Must run after traces is created on the line above, because it clears the table and
		// fills it.
		initDefaultTraces();
		
		final PowerManager pm = (PowerManager) CoreMediator.getContext().getSystemService(Context.POWER_SERVICE);
		screenOn = pm.isScreenOn();	
		
		appSummaries = new SparseArray<TrafficTotals>(10);
		tetheringTraffic = new TetheringTrafficMonitor();
	}
	
	/**
	 * Stores the backup type and counts the outcome. appendReport reports both counts and then
	 * clears them.
	 */
	public final void recordUpdate(int backupType, boolean success) {
		backupMode = backupType;

		if (success) {
			dbUpdateCount++;
		} else {
			dbUpdateFailCount++;
		}
	}
	
	/**
	 * Zeroes the daily counters, drops the mobile baselines, persists the same values, and
	 * re-seeds the default traces, which discards every app trace. The total-interface baselines
	 * are kept.
	 */
	public final void resetCounters() {
		lock.lock();
		try {
			dailyTotalTx = 0;
			dailyTotalRx = 0;
			dailyMobileTx = 0;
			dailyMobileRx = 0;

			// With mobile baselines at -1, the check lastMobileRx > 0 in updateAllTraces fails, so
			// the next mobile delta is zero and that snapshot becomes the new baseline.
			lastMobileRx = -1;
			lastMobileTx = -1;
			
			// A failure while writing preferences is logged but not rethrown, so the traces are
			// still reset and listeners still receive an update.
			try {
				final SharedPreferences preferences = Preferences.getPrefs();
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("bck.mr", -1);
					editor.putLong("bck.mt", -1);
					editor.putLong("bck.dmr", 0);
					editor.putLong("bck.dmt", 0);
					editor.putLong("bck.dwr", 0);
					editor.putLong("bck.dwt", 0);
					editor.commit();
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			}
			
			initDefaultTraces();
			CoreMediator.getInstance().sendMonitorUpdate();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Clears all traces and seeds the fixed entries. Only key 8 is flagged, and buildVisibleList
	 * skips flagged traces.
	 */
	private void initDefaultTraces() {
		traces.clear();
		UidTraffic uid;
		
		uid = new UidTraffic(1, "Total Traffic");
		uid.flagged = false;
		traces.put(uid.getUid(), uid);
		
		uid = new UidTraffic(5, "Tethering Traffic (WiFi Hotspot)");
		uid.flagged = false;
		traces.put(uid.getUid(), uid);

		uid = new UidTraffic(7, "Tethering Traffic (USB)");
		uid.flagged = false;
		traces.put(uid.getUid(), uid);

		uid = new UidTraffic(10, "Tethering Traffic (BlueTooth)");
		uid.flagged = false;
		traces.put(uid.getUid(), uid);

		uid = new UidTraffic(11, "Tethering Traffic (Unknown)");
		uid.flagged = false;
		traces.put(uid.getUid(), uid);

		uid = new UidTraffic(8, "DEBUG ONLY: SET_TRAFFIC");
		uid.flagged = true;
		traces.put(uid.getUid(), uid);
		
		uid = new UidTraffic(1013, "Android Media Server");
		uid.flagged = false;
		traces.put(uid.getUid(), uid);
		
		uid = new UidTraffic(1019, "Android DRM Server");
		uid.flagged = false;
		traces.put(uid.getUid(), uid);
	}
	
	/**
	 * Returns 0 when traces is null rather than throwing.
	 */
	public final int getTraceCount() {
		return traces == null ? 0 : traces.size();
	}
	
	/**
	 * Cleans up and normalizes the traces before serializing them, so the report contains scaled
	 * and merged records. The AppData block is appended only when at least one trace wrote text.
	 * If an exception occurs, its message is appended after a closing brace.
	 */
	public final void appendReport(StringBuilder report) {
		lock.lock();

		try {
			final long start = SystemClock.elapsedRealtime();
			// Uninstalled apps are removed first so that their records take no part in the scaling
			// done by normalizeCounters.
			removeUnknownUids();
			normalizeCounters();
			
			final PackageManager packegeManager = CoreMediator.getContext().getPackageManager();
			final StringBuilder tf = new StringBuilder();

			Collection<UidTraffic> values = traces.values();
			for (UidTraffic uid : values) {
				uid.appendTrace(tf, monthStartDay, packegeManager);			
			}
			
			// If no trace produced output, nothing is appended and the database counters are not
			// reset, so they carry over to the next report.
			if (tf.length() > 0) {
				report.append("AppData{");
				report.append("v{2}");
				report.append("lim{").append(monthLimit).append("}");
				
				if (traces != null) {
					report.append("UIDs{").append(traces.size()).append("}"); 
				}
			
				if (visibleStats != null) {
					report.append("UIDsVis{").append(visibleStats.size()).append("}"); 
				}
			
				report.append("UIDsReg{").append(registeredUidCount).append("}");
				
				report.append("dtDBbck{").append(CodecUtils.formatDate(backupDate)).append("}");
				report.append("dtDBrst{").append(CodecUtils.formatDate(restoreDate)).append("}");
				report.append("dlDBbck{").append(backupDuration).append("}");
				report.append("dlDBbckT{").append(backupMode).append("}");
				report.append("dlDBrst{").append(restoreDuration).append("}");
				
				report.append("DBstats{");
				report.append(dbUpdateCount).append("#");
				report.append(dbUpdateFailCount).append("#");
				report.append(dbRestoreCount).append("#");
				report.append(dbRestoreFailCount);
				report.append("}");
				
				// Reset after being written, so the next report counts only new database
				// operations.
				dbUpdateCount = dbUpdateFailCount = dbRestoreCount = dbRestoreFailCount = 0;
				backupDuration = backupMode = -1;
				restoreDuration = -1;
				
				report.append(tf.toString());
				
				// The dl value covers cleanup, normalization and serialization, measured in
				// elapsedRealtime milliseconds.
				final long end = SystemClock.elapsedRealtime();
				report.append("dl{").append(end - start).append("}");
				
				if (tetheringTraffic != null) {

					report.append("tif{").append(tetheringTraffic.getActiveInterfaces()).append("}");					
				}
				
				report.append("}");
			}
			
		} catch (Exception e) {
			CoreMediator.logError(e);
			report.append("}exception{").append(e.getMessage()).append("}");
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Passes a null UID list. updateAllTraces therefore proceeds only when trafficSources is
	 * non-zero, and in that case it updates every key in traces.
	 */
	private void refreshTraffic(long time, boolean isMobile, int trafficSources) {
		updateAllTraces(null, time, isMobile, trafficSources);
	}
	
	/**
	 * Uses 0 as the trafficSources value, so only the given UIDs are updated, plus the total and
	 * tethering traces. A null list makes the call return without reading counters.
	 */
	public final void refreshUids(ArrayList<Integer> uids, long time, boolean isMobile) {
		lock.lock();
		try {

			if (uids != null) {
				registeredUidCount = uids.size();
			}
			updateAllTraces(uids, time, isMobile, 0);
		} finally {
			lock.unlock();
		}
	}
    
	/**
	 * Fills the snapshot from TrafficStats, or from /proc/net/dev on the models flagged in the
	 * constructor. On the proc path, a read error is logged and the snapshot uses whatever was
	 * summed before the failure.
	 */
	private void readCounters(final TrafficSnapshot snapshot) {
		String line;
		BufferedReader nr = null;
		FileReader fr = null;
		
		snapshot.reset();
		
		if (!useProcNetDev) {
			snapshot.totalRx = TrafficStats.getTotalRxBytes();
			snapshot.mobileRx = TrafficStats.getMobileRxBytes();
			snapshot.totalTx = TrafficStats.getTotalTxBytes();
			snapshot.mobileTx = TrafficStats.getMobileTxBytes();
		} else {
			try {
				procTraffic.reset();
				
				fr = new FileReader("/proc/net/dev");
				nr = new BufferedReader(fr);
				
				String interfaceName;
				String[] splitLine;
				int i = 0;

				// The first two lines of /proc/net/dev are column headers and are skipped by the
				// line counter i.
				while ((line = nr.readLine()) != null) {
					// skip 2 first entries (header)
					if (i >= 2) {
						int separatorIndex = line.indexOf(":");
						if (separatorIndex > 0) {
							int ifId = -1;
							interfaceName = line.substring(0, separatorIndex).trim();
							// Interfaces named rmnet* or pdp0 go to bucket 20, which sums into
							// rxBytes and txBytes. eth0 and names ending in wlan0 go to bucket 10,
							// which sums into startRx and startTx. Any other interface is ignored.
							if (interfaceName.startsWith("rmnet")) {
								// interface 2G/3G modem
								ifId = 20;
							} else if (interfaceName.contentEquals("eth0")) {
								// interface WLAN
								ifId = 10;
							} else if (interfaceName.endsWith("wlan0")) {
								ifId = 10;
							} else if (interfaceName.contentEquals("pdp0")) {
								// interface 2G/3G modem
								ifId = 20;
							}
							
							switch (ifId) {
								case 10:
									line = line.substring(separatorIndex + 1).trim();
									// After the colon, field 0 is received bytes and field 8 is
									// transmitted bytes. The limit of 10 keeps the remaining
									// columns unsplit in the last element. For example, "123 4 0 0
									// 0 0 0 0 456 7 ..." gives 123 received and 456 sent.
									splitLine = line.split("\\s+", 10);
									if (splitLine.length >= 10) {
										long rBytes = Long.parseLong(splitLine[0]);
										long tBytes = Long.parseLong(splitLine[8]);

										if (rBytes >= 0L) {
											// A negative accumulator counts as empty, so the first
											// matching interface sets the value and later
											// interfaces add to it.
											if (procTraffic.startRx >= 0L) {
												procTraffic.startRx += rBytes;
											} else {
												procTraffic.startRx = rBytes;
											}
										}

										if (tBytes >= 0L) {
											if (procTraffic.startTx >= 0L) {
												procTraffic.startTx += tBytes;
											} else {
												procTraffic.startTx = tBytes;
											}
										}
									}

									break;
								case 20:
									line = line.substring(separatorIndex + 1).trim();
									splitLine = line.split("\\s+", 10);
									
									if (splitLine.length >= 10) {
										long rBytes = Long.parseLong(splitLine[0]);
										long tBytes = Long.parseLong(splitLine[8]);

										if (rBytes >= 0L) {
											if (procTraffic.rxBytes >= 0L) {
												procTraffic.rxBytes += rBytes;
											} else {
												procTraffic.rxBytes = rBytes;
											}
										}

										if (tBytes >= 0L) {
											if (procTraffic.txBytes >= 0L) {
												procTraffic.txBytes += tBytes;
											} else {
												procTraffic.txBytes = tBytes;
											}
										}
									}

									break;
							}
						}
					}
					// counter to skip the first 2 lines
					i++;
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			} finally {
				// Closing the BufferedReader also closes the FileReader it wraps.
				if (nr != null) {
					try {
						nr.close();
					} catch (Exception e2) {
						CoreMediator.logError(e2);
					}
				}
			}
			
			// The total adds the bucket-10 sum to procTraffic's receive value, but only when that
			// sum is non-negative. The mobile value is procTraffic's receive value alone.
			snapshot.totalRx = procTraffic.getRxBytes() + ((procTraffic.startRx >= 0L) ? procTraffic.startRx : 0L);
			snapshot.mobileRx = procTraffic.getRxBytes();
			snapshot.totalTx = procTraffic.getTxBytes() + ((procTraffic.startTx >= 0L) ? procTraffic.startTx : 0L);
			snapshot.mobileTx = procTraffic.getTxBytes();
		}
	}	
	
	/**
	 * Runs one update pass. It takes a snapshot and computes deltas for the total trace, updates
	 * the app traces and the four tethering traces, notifies listeners, and saves a backup at most
	 * once a minute. Any exception is logged, and updates already applied stay in place.
	 */
	private void updateAllTraces(ArrayList<Integer> uids, long time, boolean isMobile, int trafficSources) {
		if (!screenOnEnabled && ! screenOffEnabled && !mobileEnabled && !wifiEnabled) {
			return;
		}
		
		// With no UID list and a trafficSources value of 0, the pass has nothing to update and is
		// skipped.
		if ((uids != null || trafficSources != 0)) {
			long totalInRx = -1;
			long totalOutRx = -1;
			long totalInTx = -1;
			long totalOutTx = -1;
			
			try {
				readCounters(snapshot);
				
				// The total baselines count when they are zero or more, but the mobile baselines
				// must be strictly positive, so a mobile reading of 0 never serves as a baseline.
				if (lastTotalRx >= 0 && lastTotalTx >= 0) {
					totalInRx = snapshot.totalRx - lastTotalRx;
					totalInTx = snapshot.totalTx - lastTotalTx;
				}
				
				if (lastMobileRx > 0 && lastMobileTx > 0) {
					totalOutRx = snapshot.mobileRx - lastMobileRx;
					totalOutTx = snapshot.mobileTx - lastMobileTx;
				}
				
				// A negative delta means there was no baseline or the counter went backwards. The
				// pass then re-baselines and records zero. For example, last 5000 and now 1200
				// gives -3800, so the baseline becomes 1200 and the delta 0.
				if (totalInRx < 0 || totalInTx < 0) {
					lastTotalRx = snapshot.totalRx;
					lastTotalTx = snapshot.totalTx;
					totalInRx = totalInTx = 0;
				}

				if (totalOutRx < 0 || totalOutTx < 0) {
					lastMobileRx = snapshot.mobileRx;
					lastMobileTx = snapshot.mobileTx;
					totalOutRx = totalOutTx = 0;
				}
				
				// The total trace chooses the mobile delta or the all-interface delta from the
				// mobile flag of its last entry, and uses the current isMobile only when there is
				// no entry yet.
				if (mobileEnabled || wifiEnabled) {
					UidTraffic uid = traces.get(1);
					if (uid != null) {
						TrafficRecord last = uid.getLastEntry();
						boolean isTrackingMobile = isMobile;
						if (last != null) {
							isTrackingMobile = last.mobile;
						}
					
						if (isTrackingMobile && mobileEnabled) {
							trafficSources = uid.updateEntry(time, isMobile, totalOutRx, totalOutTx, screenOn, trafficSources);
							// The mobile baselines advance only in the mobile branch, while the
							// total baselines below advance in both branches whenever the total
							// trace exists.
							lastMobileRx = snapshot.mobileRx;
							lastMobileTx = snapshot.mobileTx;
							dailyMobileRx += totalOutRx;
							dailyMobileTx += totalOutTx;
						} else if (!isTrackingMobile && wifiEnabled) {
							trafficSources = uid.updateEntry(time, isMobile, totalInRx, totalInTx, screenOn, trafficSources);
							dailyTotalRx+= totalInRx;
							dailyTotalTx += totalInTx;
						}
					
						lastTotalRx = snapshot.totalRx;
						lastTotalTx = snapshot.totalTx;
					} else {
						new StringBuilder().append(getClass().getSimpleName()).append(": missing for total traffic");
					}
				}
				
				// When a list is supplied, it is the caller's own list and the loop below may
				// append trace keys to it.
				final ArrayList<Integer> uidNormalApp;
				if (uids == null) {
					uidNormalApp = new ArrayList<Integer>(traces.size());
				} else {
					uidNormalApp = uids;
				}
				
				// A non-zero trafficSources value adds every known trace key, so every existing
				// trace receives a sample in this pass.
				if (trafficSources != 0) {
					Enumeration<Integer> keys = traces.keys();
					while (keys.hasMoreElements()) {
						Integer id = keys.nextElement();
						if (!uidNormalApp.contains(id)) {
							uidNormalApp.add(id);
						}
					}
				}
				
				updateTraces(time, isMobile, trafficSources, uidNormalApp);
				
				// Each of the four tethering traces is updated on every pass, with the detected
				// deltas if its interface type matches and with zeros otherwise. Key 5 is always
				// passed true as its mobile flag.
				tetheringTraffic.detectInterface();
				
				if (tetheringTraffic.getUid() == tetheringTraffic.UID_WIFI) {
					new StringBuilder("WIFI-TetheringTraffic Rx: ").append(tetheringTraffic.getDeltaRx()).append(" Tx: ").append(tetheringTraffic.getDeltaTx());
					updateTrace(5, tetheringTraffic.getDeltaRx(), tetheringTraffic.getDeltaTx(), time, true, trafficSources);
				} else {
					updateTrace(5, 0, 0, time, true, trafficSources);
				}
				
				if(tetheringTraffic.getUid() == tetheringTraffic.UID_USB) {
					new StringBuilder("USB-TetheringTraffic Rx: ").append(tetheringTraffic.getDeltaRx()).append(" Tx: ").append(tetheringTraffic.getDeltaTx());
					updateTrace(7, tetheringTraffic.getDeltaRx(), tetheringTraffic.getDeltaTx(), time, isMobile, trafficSources);					
				} else {
					updateTrace(7, 0, 0, time, isMobile, trafficSources);
				}
				
				if(tetheringTraffic.getUid() == tetheringTraffic.UID_BLUETOOTH) {
					new StringBuilder("BLUETOOTH-TetheringTraffic Rx: ").append(tetheringTraffic.getDeltaRx()).append(" Tx: ").append(tetheringTraffic.getDeltaTx());
					updateTrace(10, tetheringTraffic.getDeltaRx(), tetheringTraffic.getDeltaTx(), time, isMobile, trafficSources);					
				} else {
					updateTrace(10, 0, 0, time, isMobile, trafficSources);
				}
				
				if(tetheringTraffic.getUid() == tetheringTraffic.UID_OTHER) {
					new StringBuilder("UNKNOWN-TetheringTraffic Rx: ").append(tetheringTraffic.getDeltaRx()).append(" Tx: ").append(tetheringTraffic.getDeltaTx());
					updateTrace(11, tetheringTraffic.getDeltaRx(), tetheringTraffic.getDeltaTx(), time, isMobile, trafficSources);					
				} else {
					updateTrace(11, 0, 0, time, isMobile, trafficSources);
				}
				
				final NetworkMonitor stateListener = CoreMediator.getStateListener();
				if (stateListener != null) {
					stateListener.applyRoamingSettings();
				}
				
				CoreMediator.getInstance().sendMonitorUpdate();

				// Math.abs keeps the throttle working if the difference is negative. Because
				// lastHousekeeping starts at 0, a first call at 30000 ms of uptime does not save,
				// because 30000 is not above 60000.
				final long nowRt = SystemClock.elapsedRealtime();
				if (Math.abs(nowRt - lastHousekeeping) > DateUtils.MINUTE_IN_MILLIS) {
					lastHousekeeping = nowRt;
					
					saveBackup();
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			}
		}
	}

	/**
	 * A missing trace for the UID is ignored without an error.
	 */
	private void updateTrace(int uid, long interfaceRx, long interfaceTx, long start, boolean isMobile, int trafficSource) {
		final UidTraffic traceUid = traces.get(uid);
		if (traceUid != null) {
			traceUid.updateEntry(start, isMobile, interfaceTx, interfaceRx, screenOn, trafficSource);
		}
	}
	
	/**
	 * Writes the daily counters and the per-app summaries as
	 * "uid|mobileDown|mobileUp|wifiDown|wifiUp#" for each app. For example, UID 10123 with 100,
	 * 20, 300 and 40 becomes "10123|100|20|300|40#". restoreApps expects exactly these five
	 * fields.
	 */
	private void saveBackup() {
		try {
			final SharedPreferences preferences = Preferences.getPrefs();
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				
				editor.putLong("bck.dmr", dailyMobileRx);
				editor.putLong("bck.dmt", dailyMobileTx);
				editor.putLong("bck.dwr", dailyTotalRx);
				editor.putLong("bck.dwt", dailyTotalTx);
				
				if (appSummaries != null) {
					final StringBuilder sb = new StringBuilder();
					
					for (int idx = 0; idx < appSummaries.size(); idx++) {
						final int uid = appSummaries.keyAt(idx);
						final TrafficTotals summary = appSummaries.valueAt(idx);
						
						sb.append(uid).append("|");
						sb.append(summary.mobileDownload).append("|").append(summary.mobileUpload).append("|");
						sb.append(summary.wifiDownload).append("|").append(summary.wifiUpload);
						
						sb.append("#");
					}
					
					editor.putString("bck.dapps", sb.toString());
				}
				
				editor.commit();
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}
	
	/**
	 * Reads the per-UID byte counts for every listed UID with one shared timestamp and records
	 * them. A UID is skipped only when both reads return -1. The pass runs only when the gate flag
	 * for the current network type is set.
	 */
	private void updateTraces(long time, boolean isMobile, int trafficSources, ArrayList<Integer> uids) {
		if ((screenOnEnabled && isMobile) || (screenOffEnabled && !isMobile)) {
			try {
				// Cleared on each pass, so the summaries contain only UIDs from the current list.
				appSummaries.clear();
				
				final long trafficTime = System.currentTimeMillis();
				
				for (Integer uid : uids) {
					final long rx = UidTrafficStats.getRxBytes(uid, trafficTime);
					final long tx = UidTrafficStats.getTxBytes(uid, trafficTime);
					if (rx != -1 || tx != -1) {
						UidTraffic traceUid;
						try {
							traceUid = traces.get(uid);
						} catch (Exception e) {
							CoreMediator.logError(e);
							new StringBuilder("Trace.update (inner3): ").append(e.toString());
							continue;
						}
						
						// A new trace resolves its names and records its first entry before it is
						// stored. If any step throws, the UID is skipped for this pass and nothing
						// is stored.
						if (traceUid == null) {
							try {
								traceUid = new UidTraffic(uid);
								traceUid.resolveNames(CoreMediator.getContext());
								traceUid.updateEntry(time, isMobile, rx, tx, screenOn, trafficSources);
								
								traces.put(uid, traceUid);
								
								new StringBuilder("started trace: ").append(traceUid.describe());
							} catch (Exception e) {
								CoreMediator.logError(e);
								new StringBuilder("Trace.update (inner6): ").append(e.toString());
								continue;
							}
						} else {
							traceUid.updateEntry(time, isMobile, rx, tx, screenOn, trafficSources);
						}
						
						// Only app UIDs above 12 with some non-zero total are kept for saveBackup.
						if (uid > 12) {
							final TrafficTotals summary = traceUid.getTotals();
							if (summary.wifiDownload > 0 || summary.wifiUpload > 0 || summary.mobileDownload >  0 || summary.mobileUpload > 0) {
								appSummaries.put(uid, summary);
							}
						}
					}
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
				new StringBuilder("Trace.update (inner): ").append(e.toString());
			}
		}
	}
	
	/**
	 * Returns the live field, which is null until buildVisibleList first runs and is replaced on
	 * each later call.
	 */
	public final List<UsageTotals> getVisibleStats() {
		return visibleStats;
	}
	
	public final List<String> getVisibleNames() {
		return visibleNames;
	}
	
	/**
	 * Removes traces above key 12 that are not system UIDs and for which PackageManager has no
	 * name, which is the case for uninstalled apps. Hashtable key enumerations are not fail-fast,
	 * so removing a key during the walk does not throw.
	 */
	private void removeUnknownUids() {
		final PackageManager packegeManager = CoreMediator.getContext().getPackageManager();
		if (packegeManager != null) {
			final Enumeration<Integer> keys = traces.keys();
			while (keys.hasMoreElements()) {
				final Integer id = keys.nextElement();
			    if (id > 12 && !NetworkUtils.isSystemUid(id)) {
			    	if ((packegeManager.getNameForUid(id)) == null) {
			    		traces.remove(id);
			    	}
			    }
			}
		}
	}
	
	/**
	 * Builds the display lists. Special traces come first in Hashtable order, then the derived
	 * System Traffic entry, then the apps in TraceComparator order. System Traffic is the total
	 * minus all apps, tethering and set traffic, passed through clampNegatives. For example, a
	 * total of 1000 with 700 from apps and 200 from WiFi tethering gives 100.
	 */
	public final void buildVisibleList() {
		lock.lock();
		PriorityQueue<UsageTotals> others = null;
		
		try {
			normalizeCounters();
			
			SystemClock.elapsedRealtime();

			// Accumulates the traffic of every app so that it can be subtracted from the total.
			// This object is never added to the lists itself.
			final UsageTotals sum = new UsageTotals(3, true, new AppInfo("DEBUG ONLY: AppSum Traffic"));
			removeUnknownUids();
			others = new PriorityQueue<UsageTotals>(traces.size(), new TraceComparator(sortMode));
			final int numberOfTraces = traces.size();
			visibleStats = new ArrayList<UsageTotals>(numberOfTraces);
			visibleNames = new ArrayList<String>(numberOfTraces);
			final Enumeration<Integer> keys = traces.keys();

			UsageTotals totalTraffic = null; 
			UsageTotals setTraffic = null; 
			UsageTotals tetheringTrafficWifi = null; 
			UsageTotals tetheringTrafficUsb = null; 
			UsageTotals tetheringTrafficBt = null; 
			UsageTotals tetheringTrafficOther = null; 

			while (keys.hasMoreElements()) {
				Integer id = keys.nextElement();
				final UidTraffic uid = traces.get(id);
				// Flagged traces and traces with no recent data are left out of the lists and out
				// of the sum.
				if (!uid.flagged && uid.hasRecentData()) {
					final UsageTotals traffic;
					
					// When aggregation is Flags.SECOND a day report is built; otherwise
					// buildReport is used.
					if (aggregation == CodecUtils.Flags.SECOND) {
						traffic = uid.buildDayReport(monthStartDay, CoreMediator.getContext());
					} else {
						traffic = uid.buildReport(monthStartDay, CoreMediator.getContext());
					}
					
					// Keys from 12 upward are queued for sorting and added to the sum. Lower keys
					// are kept for the subtraction and listed directly.
					if (uid.getUid() >= 12) {
						others.add(traffic);
						sum.add(traffic);
					} else {
						if (uid.getUid() == 1) {
							totalTraffic = traffic;
						} else if (uid.getUid() == 5) {
							tetheringTrafficWifi = traffic;
						} else if (uid.getUid() == 7) {
							tetheringTrafficUsb = traffic;
						} else if (uid.getUid() == 10) {
							tetheringTrafficBt = traffic;
						} else if (uid.getUid() == 11) {
							tetheringTrafficOther = traffic;
						} else if (uid.getUid() == 8) {
							setTraffic = traffic;
						}
						// system uids first
						visibleStats.add(traffic);
						// A null package name is shown as a fixed placeholder so that visibleNames
						// stays the same length as visibleStats.
						String packageName = traffic.getPackageName();
						if (packageName == null) {
							packageName = "Package name unknown";
						}
						visibleNames.add(packageName);
					}
				}
			}
			
			// System Traffic is added only when the total trace itself passed the visibility
			// checks.
			if (totalTraffic != null) {
				UsageTotals systemTraffic = new UsageTotals(6, false, new AppInfo("System Traffic"));
				systemTraffic.copyFrom(totalTraffic);
				
				systemTraffic.subtract(sum);
				
				if (tetheringTrafficWifi != null) {
					systemTraffic.subtract(tetheringTrafficWifi);
				}
				
				if (tetheringTrafficUsb != null) {
					systemTraffic.subtract(tetheringTrafficUsb);
				}
				
				if (tetheringTrafficOther != null) {
					systemTraffic.subtract(tetheringTrafficOther);
				}
				
				if (tetheringTrafficBt != null) {
					systemTraffic.subtract(tetheringTrafficBt);
				}
				
				if (setTraffic != null) {
					systemTraffic.subtract(setTraffic);
				}
				
				systemTraffic.clampNegatives();
					
					visibleStats.add(systemTraffic);
					String packageName = systemTraffic.getPackageName();
					if (packageName == null) {
						packageName = "Package name unknown";
					}
					visibleNames.add(packageName);
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		} finally {
			lock.unlock();
		}
		
		// The queue is drained in comparator order after the lock is released, appending each app
		// and its name to both lists.
		if (others != null && others.size() != 0) {
			while (true) {
				final UsageTotals traffic = others.remove();			
				visibleStats.add(traffic);

				String packageName = traffic.getPackageName();
				if (packageName == null) {
					packageName = "Package name unknown";
				}
				visibleNames.add(packageName);
				
				if (others.size() == 0) {
					others = null;
					break;
				}
			}
		}
	}
	
	/**
	 * Cleans up and normalizes the traces, then clones each one into a new table and calls
	 * markAllCleaned on the original after its clone is taken. Any exception makes the method
	 * return null, which isReady treats as not ready.
	 */
	private Hashtable<Integer, UidTraffic> copyTraces() {
		lock.lock();
		try {
			removeUnknownUids();
			normalizeCounters();
			
			Hashtable<Integer, UidTraffic> copy = new Hashtable<Integer, UidTraffic>(traces.size());
			Enumeration<Integer> keys = traces.keys();
			while (keys.hasMoreElements()) {
				Integer id = keys.nextElement();
				final UidTraffic uid = traces.get(id);
				final UidTraffic clone = new UidTraffic(uid);
				copy.put(id, clone);
				
				uid.markAllCleaned();
			}
			
			return copy;
		} catch (Exception e) {
			return null;
		} finally {
			lock.unlock();
		}
	
	}

	/**
	 * Does nothing unless isReady produced a snapshot. Clearing the snapshot afterwards means a
	 * second call writes nothing.
	 */
	@Override
	public final void writeTo(StatsDatabase db) {
		if (db != null && tracesBackup != null) {
			db.saveTraces(tracesBackup);
			tracesBackup = null;
		}
	}

	/**
	 * Takes the snapshot for writeTo. On success it zeroes the daily counters and persists them
	 * together with the current mobile baselines. A later restoreTraces then starts daily traffic
	 * from zero and measures mobile growth from these saved baselines.
	 */
	@Override
	public final boolean isReady() {
		tracesBackup = copyTraces();

		final boolean result = tracesBackup != null;
		
		if (result) {
			dailyMobileRx = 0;
			dailyMobileTx = 0;
			dailyTotalRx = 0;
			dailyTotalTx = 0;

			try {
				final SharedPreferences preferences = Preferences.getPrefs();
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					
					editor.putLong("bck.mr", lastMobileRx);
					editor.putLong("bck.mt", lastMobileTx);
					editor.putLong("bck.dmr", dailyMobileRx);
					editor.putLong("bck.dmt", dailyMobileTx);
					editor.putLong("bck.dwr", dailyTotalRx);
					editor.putLong("bck.dwt", dailyTotalTx);
					
					editor.commit();
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			}
		}
		
		return result;
	}
	
	/**
	 * Discards a snapshot that was not written.
	 */
	@Override
	public final void flush() {
		tracesBackup = null;
	}
	
	/**
	 * Rebuilds the traces from the database. It then adds synthetic records to the total trace for
	 * traffic counted since the last backup, restores the per-app summaries and runs a refresh. A
	 * success or failure counter and the duration are recorded after the lock is released.
	 */
	public final void restoreTraces(StatsDatabase db) {
		final long start = System.currentTimeMillis();
		final long rtStart = System.nanoTime();
		
		restoreDate = new Date();
		lock.lock();
		boolean success = false;
		
		try {
			initDefaultTraces();
			
			final int count = db.countTraces();
			
			for (int i = 0; i < count; i++) {
				final UidTraffic traces = new UidTraffic();
				// Database traces are loaded by 1-based index. The UID returned by loadFrom
				// becomes the key, so a loaded trace replaces a seeded default with the same key.
				int uid = traces.loadFrom(db, i + 1);
				
				this.traces.put(uid, traces);
			}
			
			TrafficRecord totalTraffic = null;
			TrafficRecord legacyTraffic = null;
			
			// Any error while rebuilding from preferences is swallowed, and the restore continues
			// without the synthetic records.
			try {
				final UidTraffic totalUid = traces.get(1);
				if (totalUid != null) {
					final SharedPreferences preferences = Preferences.getPrefs();
					if (preferences != null) {
						dailyMobileRx = preferences.getLong("bck.dmr", 0);
						dailyMobileTx = preferences.getLong("bck.dmt", 0);
						dailyTotalRx = preferences.getLong("bck.dwr", 0);
						dailyTotalTx = preferences.getLong("bck.dwt", 0);
					
						long savedMobileRx = preferences.getLong("bck.mr", -1);
						long savedMobileTx = preferences.getLong("bck.mt", -1);
					
						if (dailyTotalRx < 0) {
							dailyTotalRx = 0;
						}
					
						if (dailyTotalTx < 0) {
							dailyTotalTx = 0;
						}
					
						// The saved all-interface daily bytes become one record stamped with the
						// restore time.
						if (dailyTotalRx > 0 || dailyTotalTx > 0) {
							totalTraffic = new TrafficRecord(restoreDate.getTime(), 0L, 0L, false, false);
							totalTraffic.rxBytes = dailyTotalRx;
							totalTraffic.txBytes = dailyTotalTx;
							totalTraffic.normalized = true;
						}
					
						long legacyDiffRx = 0;
						long legacyDiffTx = 0;
					
						// A fresh snapshot measures how far the mobile counter has moved since
						// isReady saved its baseline.
						readCounters(snapshot);
					
						if (savedMobileRx >= 0 && savedMobileTx >= 0) {
							legacyDiffRx = snapshot.mobileRx - savedMobileRx; 
							legacyDiffTx = snapshot.mobileTx - savedMobileTx;
						}
					
						// The larger of the two sums wins. For example, a baseline of 1000/500 and
						// a reading of 1800/700 give 800+200=1000, which beats a daily total of
						// 600+300=900. After a counter reset, a reading of 100/50 gives negative
						// diffs, so the daily 600/300 is used instead.
						if ((legacyDiffRx + legacyDiffTx) < (dailyMobileRx + dailyMobileTx)) {
							legacyDiffRx = dailyMobileRx;
							legacyDiffTx = dailyMobileTx;
						}
					
						// Clamped so that neither field of the synthetic mobile record can be
						// negative.
						if (legacyDiffRx < 0) {
							legacyDiffRx = 0;
						}
					
						if (legacyDiffTx < 0) {
							legacyDiffTx = 0;
						}
					
						if (legacyDiffRx > 0 || legacyDiffTx > 0) {
							legacyTraffic = new TrafficRecord(restoreDate.getTime(), 0L, 0L, true, false);
							legacyTraffic.rxBytes = legacyDiffRx;
							legacyTraffic.txBytes = legacyDiffTx;
							legacyTraffic.normalized = true;
						}
					}
				}
			} catch (Exception e) {
				// ignore
			}
			
			// Synthetic records are appended to whichever total trace exists after loading.
			final UidTraffic totalUid = traces.get(1);
			if (totalUid != null) {
				if (totalTraffic != null) {
					totalUid.addEntry(totalTraffic);	
				}
				
				if (legacyTraffic != null) {
					totalUid.addEntry(legacyTraffic);						
				}
			}
			
			// The start time is passed as the end time of the synthetic app records.
			restoreApps(start);

			final long time = System.currentTimeMillis();
			final boolean isMobile = NetworkUtils.isMobileNetwork();
			// Because 16 is non-zero, this refresh updates every trace key and sets fresh
			// baselines.
			refreshTraffic(time, isMobile, 16);
			
			CoreMediator.getInstance().sendMonitorUpdate();
			
			success = true;
		} catch (Exception e) {
			CoreMediator.logError(e);
			NetworkUtils.doNothing();
		} finally {
			lock.unlock();
		}
		
		if (success) {
			dbRestoreCount++;
		} else {
			dbRestoreFailCount++;
		}
		// The elapsed nanoseconds are divided into milliseconds and truncated by the int cast, so
		// 2,500,000 ns becomes 2.
		restoreDuration = (int)((System.nanoTime() - rtStart) / 1E06);
		final int taken = (int)(System.currentTimeMillis() - start);
		// Hands the start time and the elapsed wall-clock milliseconds to the monitoring counters,
		// with one extra call when the restore failed.
		final MonitoringCounters stats = CoreMediator.getDataStats();
		stats.recordGpsFix(start);
		stats.setGpsAccuracy(taken);
		if (!success) {
			stats.recordTicket();
		}
	}
	
	/**
	 * Parses the bck.dapps string written by saveBackup, creating a trace for any unknown UID. A
	 * mobile pair and a wifi pair with bytes each become one closed, normalized record spanning
	 * start-1 to start. Entries without exactly five fields, or that fail int parsing, including
	 * values beyond int range, are skipped one at a time.
	 */
	private void restoreApps(long start) {
		final SharedPreferences preferences = Preferences.getPrefs();
		if (preferences != null) {
			final String rawValues = preferences.getString("bck.dapps", "");
			String[] values;
			
			// An empty stored string splits into one empty element, which the length check below
			// skips.
			values = rawValues.split("#");
				
			if (values != null && values.length > 0) {
				for (String value : values) {
					if (value != null && value.length() > 0) {
						String[] entry = value.split("\\|");
						if (entry != null && entry.length == 5) {
							try {
								final int uid = Integer.valueOf(entry[0]);
								final int mobDw = Integer.valueOf(entry[1]);
								final int mobUl = Integer.valueOf(entry[2]);
								final int wifiDw = Integer.valueOf(entry[3]);
								final int wifiUl = Integer.valueOf(entry[4]);
								
								TrafficRecord record;
								
								UidTraffic traceUid = traces.get(uid);
								if (traceUid == null) {
									traceUid = new UidTraffic(uid);
									traceUid.resolveNames(CoreMediator.getContext());
									traces.put(uid, traceUid);
								}
								
								if (mobDw > 0 || mobUl > 0) {
									record = new TrafficRecord(start - 1, start, mobDw, mobDw, mobUl, mobUl, 3, 1L, 1, true);
									record.normalized = true;
									record.closed = true;
									record.roaming = false;
									
									traceUid.addEntry(record);
								}

								if (wifiDw > 0 || wifiUl > 0) {
									record = new TrafficRecord(start - 1, start, wifiDw, wifiDw, wifiUl, wifiUl, 1, 1L, 1, true);
									record.normalized = true;
									record.closed = true;
									record.roaming = false;
									
									traceUid.addEntry(record);
								}
							} catch (NumberFormatException e) {
								// ignore
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Refreshes every trace first, using a non-zero sources value, so all records are current.
	 * Then, for each unnormalized total record except the last, it collects the unnormalized app
	 * and tethering records in that record's time window and scales them down when together they
	 * exceed the total. Finally it merges neighbouring records.
	 */
	private void normalizeCounters() {
		UidTraffic totalUid = traces.get(1);
		
		long bytesWaitingRx = 0;
		long bytesWaitingTx = 0;
		long totalDeltaProcessed = 0;
		long totalDeltaProcessedTx = 0;
		
		refreshTraffic(System.currentTimeMillis(), NetworkUtils.isMobileNetwork(), 2);

		PriorityQueue<TrafficRecord> others = new PriorityQueue<TrafficRecord>(10, new RecordComparator(RecordComparator.SORT_TOTAL));
		PriorityQueue<TrafficRecord> othersTx = new PriorityQueue<TrafficRecord>(10, new RecordComparator(RecordComparator.SORT_UPLOAD));
		ArrayList<TrafficRecord> entries = totalUid.getEntries();
		
		// The last total entry is excluded from this loop and left unnormalized.
		for (int i = 0; i < (entries.size() - 1); i++) {
			TrafficRecord record = entries.get(i);
			
			if (!record.normalized) {
				final Enumeration<Integer> keys = traces.keys();
				while (keys.hasMoreElements()) {
					Integer id = keys.nextElement();
					int uid = (int) id;
					// Keys below 12 other than the tethering keys are not scaled. For key 2, the
					// unnormalized entries stamped before the record's startTime are only marked
					// normalized.
					if (uid < 12 && uid != 5 && uid != 7 && uid != 10 && uid != 11) {
						if (uid == 2) {
							final UidTraffic uidRecord = traces.get(id);
							final ArrayList<TrafficRecord> traceEntries = uidRecord.getEntries();
							
							for (TrafficRecord traceRecord : traceEntries) {
								if (!traceRecord.normalized && traceRecord.timestamp < record.startTime) {
									traceRecord.normalized = true;
								}
							}
						}
						continue;
					}
					
					UidTraffic uidRecord = traces.get(id);
					ArrayList<TrafficRecord> traceEntries = uidRecord.getEntries();
					
					for (TrafficRecord traceRecord : traceEntries) {
						if (!traceRecord.normalized && traceRecord.timestamp >= record.timestamp && traceRecord.timestamp < record.startTime) {
							others.add(traceRecord);
							othersTx.add(traceRecord);
							bytesWaitingRx += traceRecord.getDownloadBytes();
							bytesWaitingTx += traceRecord.getUploadBytes();
						}
					}
				}
				
				record.normalized = true;
				final long recordTotal = record.getDownloadBytes();
				final long recordTotalTx = record.getUploadBytes();
				final long halfRecordTotal = recordTotal / 2;
				final long halfRecordTotalTx = recordTotalTx / 2;

				// Receive scaling happens only when the waiting bytes exceed the total. Records
				// are polled in SORT_TOTAL order: one whose bytes plus the running sum stay within
				// half the total is kept whole, while larger ones are divided by the remaining
				// ratio. For example, with a total of 1000, waiting bytes of 1500 and polled
				// records of 200 then 1300: 200 is kept, and 1300 is divided by 1300/800 to give
				// 800.
				final boolean processRx = bytesWaitingRx > recordTotal;
				TrafficRecord other;

				while (others.size() > 0) {
					other = others.poll();
					if (processRx && (other.getDownloadBytes() + totalDeltaProcessed) > halfRecordTotal) {
						double weight = (double)(bytesWaitingRx - totalDeltaProcessed) / (recordTotal - totalDeltaProcessed);
						
						if (weight > 1) {
							other.originalRx = other.rxBytes;
							other.rxBytes = (long)(other.rxBytes / weight);
						}
					} else {
						// full delta is below threshold -> take over the full value
						totalDeltaProcessed += other.getDownloadBytes();
					}
					other.normalized = true;
				}
				
				// Unlike receive, transmit scaling is attempted whenever any bytes are waiting.
				// The weight is then at or below 1 when the total covers them, and no record
				// changes.
				final boolean processTx = bytesWaitingTx > 0;
	
				while (othersTx.size() > 0) {
					other = othersTx.poll();
					if (processTx && (other.getUploadBytes() + totalDeltaProcessedTx) > halfRecordTotalTx) {
						double weight = (double)(bytesWaitingTx - totalDeltaProcessedTx) / (recordTotalTx - totalDeltaProcessedTx);

						// If the remaining total is exactly used up, the positive numerator
						// divided by zero gives infinity and the upload is set to 0. A weight of
						// 0/0 is NaN, which fails both tests and leaves the record unchanged.
						if (weight == Double.POSITIVE_INFINITY) {
							other.originalTx = other.txBytes;
							other.txBytes = 0;
						} else if (weight > 1) {
							other.originalTx = other.txBytes;
							other.txBytes = (long)(other.txBytes / weight);
						}
					} else {
						totalDeltaProcessedTx += other.getUploadBytes();
					}
					other.normalized = true;
				}			

				others.clear();
				othersTx.clear();
	
				// The running sums are cleared so that each total record is balanced
				// independently.
				bytesWaitingRx = bytesWaitingTx  = totalDeltaProcessed =  totalDeltaProcessedTx = 0;
			}
		}
		
		mergeAdjacentSamples();
	}
	
	/**
	 * For each trace whose last record is still open, walks backwards and folds each later record
	 * into the earlier one. Both must be normalized, share the foreground and mobile flags, and
	 * have timestamps less than an hour apart in the same hour of day. For example, 10:05 and
	 * 10:40 merge, but 10:50 and 11:10 do not, and the later one is then closed.
	 */
	private void mergeAdjacentSamples() {
		Calendar last = new GregorianCalendar();
		Calendar current = new GregorianCalendar();
		
		final Enumeration<Integer> uidEnumeration = traces.keys();
		while (uidEnumeration.hasMoreElements()) {
			Integer id = uidEnumeration.nextElement();
			UidTraffic uidDetails = traces.get(id);
			TrafficRecord currentRecord;
			TrafficRecord lastRecord;
			
			if (uidDetails != null) {
				
				final ArrayList<TrafficRecord> traceEntries =uidDetails.getEntries();
				int records = 0;
				
				if (traceEntries != null) {
					records = traceEntries.size();
				}
				
				if (traceEntries != null && records >= 2) {

					int idx = records - 1;
					lastRecord = traceEntries.get(idx);
					
					if (!lastRecord.closed) {
						current.setTimeInMillis(lastRecord.timestamp);
					
						// walk backwards and merge records of the same kind within the same hour
						for (idx--; idx >= 0; idx--) {
							currentRecord = traceEntries.get(idx);
							last.setTimeInMillis(currentRecord.timestamp);

							if (currentRecord.normalized && lastRecord.normalized) {
								if (currentRecord.foreground == lastRecord.foreground && currentRecord.mobile == lastRecord.mobile
										&& Math.abs(current.getTimeInMillis() - last.getTimeInMillis()) < DateUtils.HOUR_IN_MILLIS
										&& current.get(Calendar.HOUR_OF_DAY) == last.get(Calendar.HOUR_OF_DAY)) {
									// The merged record keeps the earlier timestamp and takes the
									// later record's startTime, counters and roaming flag, while
									// bytes, original bytes and duration are summed.
									currentRecord.startTime = lastRecord.startTime;
									currentRecord.rxBytes += lastRecord.rxBytes;
									currentRecord.txBytes += lastRecord.txBytes;
									currentRecord.originalRx += lastRecord.originalRx;
									currentRecord.originalTx += lastRecord.originalTx;
									currentRecord.rxCounter = lastRecord.rxCounter;
									currentRecord.txCounter = lastRecord.txCounter;
									currentRecord.duration += lastRecord.duration;

									currentRecord.roaming = lastRecord.roaming;
									
									// Because startTime was just copied, this test compares the
									// later record's own startTime with its timestamp. For
									// example, types 2 and 3 combine to 4 in the first branch and
									// 5 in the second. An equal startTime with a type of 0 leaves
									// the type unchanged.
									if (currentRecord.startTime == lastRecord.timestamp && lastRecord.connectionType > 0) {
										currentRecord.connectionType = lastRecord.connectionType - 1 + currentRecord.connectionType;
									} else if (currentRecord.startTime != lastRecord.timestamp) {
										currentRecord.connectionType += lastRecord.connectionType;
									}
									
									// Removes the later record. The merged earlier record then
									// becomes lastRecord for the next step.
									traceEntries.remove(idx + 1);
								} else {
									lastRecord.closed = true;
								}
							}
							
							// The walk stops at the first closed record, because everything before
							// it was already merged in an earlier pass.
							if (currentRecord.closed) {
								break;
							}
							// Swapping the calendars keeps current holding the later record's time
							// without allocating new Calendar objects.
							lastRecord = currentRecord;
							final Calendar swap = current;
							current = last;
							last = swap;
						}
					}
				}
			}
		}
	}
	
	public final void setScreenOn(boolean screenOn) {
		this.screenOn = screenOn;
	}
	
	/**
	 * Reads the day totals from the trace under key 1.
	 */
	public final TrafficData getTotalStats(Calendar timestamp) {
		final UidTraffic uid = traces.get(1);
		return uid.getDayTraffic(timestamp);
	}
	
	/**
	 * An unknown UID leaves trace null, and the call throws NullPointerException.
	 */
	public final AppUsage getUidStats(Calendar timestamp, int uid) {
		final UidTraffic trace = traces.get(uid);
		return trace.getDayTotals(timestamp);
	}

	/**
	 * Counts all-interface bytes since the last successful isReady, resetCounters or restore.
	 */
	public final long getDailyTotalRx() {
		return dailyTotalRx;
	}

	public final long getDailyTotalTx() {
		return dailyTotalTx;
	}
}
