/*
 * Computes usage figures for a chosen period and reads per-UID byte counters. The voice and SMS
 * methods turn a period code into a start and stop timestamp, reading start-day settings from
 * shared preferences, then ask ChartDataProvider or the CDR store for counts in that window.
 * getUsageSnapshot instead picks matching totals from the traffic history and the location
 * tracker. The byte-counter getters use TrafficStats except on API 18, where they read
 * /proc/uid_stat files through FileChannels kept open in static arrays, and cache the parsed
 * values until the caller passes a different read key.
 */
package com.tm.monitoring;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import com.tm.android.Services;
import com.tm.cell.LocationTrafficTracker;
import com.tm.d.prefs.Preferences;
import com.tm.traffic.TrafficData;
import com.tm.traffic.TrafficHistory;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils2;
import com.tm.util.IClock;
import com.tm.util.NetworkConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Every member is static; the only state is the counter caches, their read keys and the open
 * channel arrays used on API 18.
 */
public final class UidTrafficStats {

	/**
	 * Uses the same period codes as the two-argument overload and always reads the first SIM's
	 * figures.
	 */
	public static int[] getVoiceUsage(int bill) {
		return getVoiceUsage(bill, false);
	}

	/**
	 * Turns the period code into a start and stop timestamp, then fetches stats for that window.
	 * Codes not matched by a case fall back to the current day, the same as code 2. The result is
	 * null whenever CoreMediator.getStateData() returns null.
	 */
	public static int[] getVoiceUsage(int bill, boolean secondSim) {
		long timeStart = 0;
		long timeStop = 0;
		final IClock cl = Services.getClock();
		switch (bill) {
		case 2:
			timeStart = CodecUtils.dayStart(cl.now());
			timeStop = DateUtils2.addDays(timeStart, 1);
			break;
		case 7:
			timeStart = DateUtils2.yesterdayStart(cl);
			timeStop = DateUtils2.addDays(timeStart, 1);
			break;
		case 1:
			// The stored week start day is raised by one before use, so the default 1 is passed on
			// as 2.
			final int day_week = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_WEEK_VOICE", 1) + 1;
			timeStart = DateUtils2.weekStart(cl, day_week);
			// The current week ends dayOfWeekOffset days after its start, while the previous-week
			// case below always spans a fixed 7 days.
			timeStop = DateUtils2.addDays(timeStart, DateUtils2.dayOfWeekOffset(cl, day_week));
			break;
		case 6:
			final int lastW = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_WEEK_VOICE", 1) + 1;
			timeStart = DateUtils2.previousWeekStart(cl, lastW);
			timeStop = DateUtils2.addDays(timeStart, 7);
			break;
		case 0:
			// The month start day is used as stored, without the +1 shift applied to the week
			// setting.
			final int day_month = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_MONTH_VOICE", 1);
			timeStart = DateUtils2.monthStart(cl, day_month);
			// The current month ends daysIntoMonth days after its start; the previous-month case
			// instead adds previousMonthDays.
			timeStop = DateUtils2.addDays(timeStart,
					DateUtils2.daysIntoMonth(cl, day_month));
			break;
		case 5:
			final int lastM = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_MONTH_VOICE", 1);
			timeStart = DateUtils2.previousMonthStart(cl, lastM);
			timeStop = DateUtils2.addDays(timeStart,
					DateUtils2.previousMonthDays(cl, lastM));
			break;
		case 3:
			final SharedPreferences p = Preferences.getPrefs();
			// keyRange returns a two-element array, start first and stop second, built from the
			// custom start day and day count, both defaulting to 1.
			final long[] rc = DateUtils2.keyRange(cl,
					p.getInt("PREF_STARTDAY_CUSTOM_VOICE", 1),
					p.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 1));
			timeStart = rc[0];
			timeStop = rc[1];
			break;
		case 9:
			// Code 9 always covers 30 whole days, starting at thirtyDaysAgoStart.
			timeStart = DateUtils2.thirtyDaysAgoStart(cl);
			timeStop = DateUtils2.addDays(timeStart, 30);
			break;
		default:
			timeStart = CodecUtils.dayStart(cl.now());
			timeStop = DateUtils2.addDays(timeStart, 1);
			break;
		}
		final ChartDataProvider data = CoreMediator.getStateData();
		// secondSim selects getSecondStats and otherwise getFirstStats. The data object is only
		// checked for null; the static getters do the actual read.
		return secondSim ? (data != null ? ChartDataProvider.getSecondStats(timeStart,
				timeStop) : null) : (data != null ? ChartDataProvider.getFirstStats(
				timeStart, timeStop) : null);
	}

	/**
	 * Uses the same period mapping as getVoiceUsage but reads the SMS preference keys. cell
	 * chooses between per-SIM CDR sums and the third stats set.
	 */
	public static int[] getSmsUsage(int bill, boolean cell) {
		long timeStart = 0;
		long timeStop = 0;
		final IClock cl = Services.getClock();
		switch (bill) {
		case 2:
			timeStart = CodecUtils.dayStart(cl.now());
			timeStop = DateUtils2.addDays(timeStart, 1);
			break;
		case 7:
			timeStart = DateUtils2.yesterdayStart(cl);
			timeStop = DateUtils2.addDays(timeStart, 1);
			break;
		case 1:
			final int day_week = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_WEEK_SMS", 1) + 1;
			timeStart = DateUtils2.weekStart(cl, day_week);
			timeStop = DateUtils2.addDays(timeStart, DateUtils2.dayOfWeekOffset(cl, day_week));
			break;
		case 6:
			final int lastW = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_WEEK_SMS", 1) + 1;
			timeStart = DateUtils2.previousWeekStart(cl, lastW);
			timeStop = DateUtils2.addDays(timeStart, 7);
			break;
		case 0:
			final int day_month = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_MONTH_SMS", 1);
			timeStart = DateUtils2.monthStart(cl, day_month);
			timeStop = DateUtils2.addDays(timeStart,
					DateUtils2.daysIntoMonth(cl, day_month));
			break;
		case 5:
			final int lastM = Preferences.getPrefs().getInt(
					"PREF_STARTDAY_MONTH_SMS", 1);
			timeStart = DateUtils2.previousMonthStart(cl, lastM);
			timeStop = DateUtils2.addDays(timeStart,
					DateUtils2.previousMonthDays(cl, lastM));
			break;
		case 3:
			final SharedPreferences p = Preferences.getPrefs();
			final long[] rc = DateUtils2.keyRange(cl,
					p.getInt("PREF_STARTDAY_CUSTOM_SMS", 1),
					p.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 1));
			timeStart = rc[0];
			timeStop = rc[1];
			break;
		case 9:
			timeStart = DateUtils2.thirtyDaysAgoStart(cl);
			timeStop = DateUtils2.addDays(timeStart, 30);
			break;
		default:
			timeStart = CodecUtils.dayStart(cl.now());
			timeStop = DateUtils2.addDays(timeStart, 1);
			break;
		}
		final ChartDataProvider data = CoreMediator.getStateData();
		if (cell) {
			// The CDR path reads from the speed test store, yet it still returns null when there
			// is no state data.
			if (data == null) {
				return null;
			}
			// The same type filter is summed twice over the window, with index 0 and then index 1.
			// The two sums fill counts[0] and counts[1] after the NetworkConfig adjustment.
			final int[] types = new int[] { 16 };
			final int first = CoreMediator.getSpeedTestStore().sumCdrValues(timeStart, timeStop,
					types, 0);
			final int second = CoreMediator.getSpeedTestStore().sumCdrValues(timeStart, timeStop,
					types, 1);
			final int[] counts = new int[2];
			counts[0] = NetworkConfig.getInstance().adjustFirstCount(first);
			counts[1] = NetworkConfig.getInstance().adjustSecondCount(second);
			return counts;
		}
		return data != null ? ChartDataProvider.getThirdStats(timeStart, timeStop) : null;
	}

	/**
	 * Returns null unless CoreMediator, its TrafficHistory and its LocationTrafficTracker all
	 * exist. For each period code, check comes from the tracker and traffic from the history.
	 * Wi-Fi bytes are always taken from the history; only the mobile fields depend on bTime.
	 */
	public static TrafficData getUsageSnapshot(final int bill,
			final boolean bTime) {

		final TrafficData result = new TrafficData();
		final SharedPreferences p = Preferences.getPrefs();
		final CoreMediator tmd = CoreMediator.getInstance();
		if (tmd != null) {
			final TrafficHistory th = tmd.getTrafficStats();
			if (th != null) {
				// Called on every snapshot, before any of the period totals below are read.
				th.updateRecentDays();
				final LocationTrafficTracker ltt = tmd.getCellDataRecord();
				if (ltt != null) {
					TrafficData traffic;
					TrafficData check;
					switch (bill) {
					case 2:
						check = ltt.getTrafficToday();
						traffic = th.getTodayTraffic();
						break;
					case 1:
						// These keys differ from the voice and SMS ones and default to 0. The week
						// day is passed on without the +1 shift.
						check = ltt.getTrafficForWeek(p.getInt(
								"PREF_STARTDAY_WEEK", 0));
						traffic = th.getWeekTraffic();
						break;
					case 7:
						check = ltt.getTrafficYesterday();
						traffic = th.getYesterdayTraffic();
						break;
					case 0:
						check = ltt.getTrafficForMonth(p.getInt(
								"PREF_STARTDAY_MONTH", 0));
						traffic = th.getMonthTraffic();
						break;
					case 5:
						check = ltt.getTrafficForLastMonth(p.getInt(
								"PREF_STARTDAY_MONTH", 0));
						traffic = th.getBillingMonthTraffic();
						break;
					case 6:
						check = ltt.getTrafficForLastWeek(p.getInt(
								"PREF_STARTDAY_WEEK", 0));
						traffic = th.getBillingWeekTraffic();
						break;
					case 3:
						check = ltt.getTrafficBetween(p.getInt(
								"PREF_STARTDAY_CUSTOM", 0),
								p.getInt("PREF_NUMBERDAY_CUSTOM", 0));
						traffic = th.getCustomTraffic();
						break;
					case 9:
						check = ltt.getTrafficLast30Days();
						traffic = th.getLast30DaysTraffic();
						break;
					default:
						check = ltt.getTrafficToday();
						traffic = th.getTodayTraffic();
						break;
					}
					// When bTime is true, mobile bytes are the tracker's figures as they stand.
					// Otherwise they are the history minus the tracker. For example, a history
					// mobileTx of 500 and a tracker value of 200 give 300.
					if (bTime) {
						result.mobileTx = check.mobileTx;
						result.mobileRx = check.mobileRx;
						result.wifiTx = traffic.wifiTx;
						result.wifiRx = traffic.wifiRx;
					} else {
						result.mobileTx = traffic.mobileTx - check.mobileTx;
						result.mobileRx = traffic.mobileRx - check.mobileRx;
						result.wifiTx = traffic.wifiTx;
						result.wifiRx = traffic.wifiRx;
					}
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Parsed counters from the last /proc read, keyed by UID; they are replaced whenever a new
	 * read key arrives.
	 */
	private static SparseArray<Long> rxCache = null;
	private static SparseArray<Long> txCache = null;
	/**
	 * Read keys of the last cache fills, starting at 0. On API 18 a first call with readmask 0
	 * therefore reads nothing and returns -1, because the cache stays null until a different key
	 * is passed.
	 */
	private static long rxCacheKey = 0;
	private static long txCacheKey = 0;
	/**
	 * Open channels onto each UID's tcp_rcv and tcp_snd files, keyed by UID. openUidStatChannels
	 * replaces each array as a whole.
	 */
	private static SparseArray<FileChannel> rxChannels = null;
	private static SparseArray<FileChannel> txChannels = null;

	/**
	 * On any API other than 18, readmask is ignored. On API 18 a change of readmask triggers one
	 * full reread of all UIDs, so reading many UIDs with the same key shares a single read. A UID
	 * absent from the cache yields -1.
	 */
	public static Long getRxBytes(int uid, long readmask) {
		if (Build.VERSION.SDK_INT != 18) {
			return TrafficStats.getUidRxBytes(uid);
		} else {
			// on API 18 the per-UID counters are read from /proc/uid_stat, cached per read key
			if (rxCacheKey != readmask) {
				rxCache = readRxBytes();
				rxCacheKey = readmask;
			} else if (rxCache == null) {
				rxCacheKey = readmask;
			}
			return rxCache != null ? rxCache.get(uid, Long.valueOf(-1L))
					: Long.valueOf(-1L);
		}
	}

	/**
	 * Transmit counterpart of getRxBytes. It has its own cache and key, so receive and transmit
	 * values refresh independently.
	 */
	public static Long getTxBytes(int uid, long readmask) {
		if (Build.VERSION.SDK_INT != 18) {
			return TrafficStats.getUidTxBytes(uid);
		} else {
			if (txCacheKey != readmask) {
				txCache = readTxBytes();
				txCacheKey = readmask;
			} else if (txCache == null) {
				txCacheKey = readmask;
			}
			return txCache != null ? txCache.get(uid, Long.valueOf(-1L))
					: Long.valueOf(-1L);
		}
	}

	/**
	 * Opens new channels into temporary arrays, then closes the old channels and publishes the new
	 * arrays. Readers therefore never see a half-filled array. If the directory cannot be listed,
	 * both arrays become null.
	 */
	public static void openUidStatChannels() {
		SparseArray<FileChannel> tmpRxFDs = null;
		SparseArray<FileChannel> tmpTxFDs = null;
		File procDir = new File("/proc/uid_stat/");
		String[] uids = procDir.list();
		if (uids != null) {
			tmpRxFDs = new SparseArray<FileChannel>(uids.length);
			tmpTxFDs = new SparseArray<FileChannel>(uids.length);
			for (int i = 0; i < uids.length; i++) {
				try {
					FileChannel rxFileChannel = new FileInputStream(new File(
							new File("/proc/uid_stat/" + uids[i]), "tcp_rcv"))
							.getChannel();
					tmpRxFDs.append(Integer.parseInt(uids[i]), rxFileChannel);
					FileChannel txFileChannel = new FileInputStream(new File(
							new File("/proc/uid_stat/" + uids[i]), "tcp_snd"))
							.getChannel();
					// Opening tcp_snd can fail after tcp_rcv was stored, which leaves a UID with a
					// receive channel but no transmit channel; the failure is logged and the loop
					// moves to the next UID.
					tmpTxFDs.append(Integer.parseInt(uids[i]), txFileChannel);
				} catch (final Exception e) {
					CoreMediator.logError(e);
				}
			}
		}
		// The old channels are closed only after the replacements have been opened.
		closeUidStatChannels();
		rxChannels = tmpRxFDs;
		txChannels = tmpTxFDs;
	}

	/**
	 * Nulls each field before closing that array's channels, so later reads find null and reopen
	 * instead of reading closed channels. A failed close is logged and the loop moves on to the
	 * next channel.
	 */
	public static void closeUidStatChannels() {
		final SparseArray<FileChannel> tempRx = rxChannels;
		rxChannels = null;
		if (tempRx != null) {
			for (int i = 0; i < tempRx.size(); i++) {
				try {
					FileChannel fc = tempRx.valueAt(i);
					if(fc != null) {
						fc.close();
					}
				} catch (final Exception e) {
					CoreMediator.logError(e);
				}
			}
		}

		final SparseArray<FileChannel> tempTx = txChannels;
		txChannels = null;
		if (tempTx != null) {
			for (int i = 0; i < tempTx.size(); i++) {
				FileChannel fc = tempTx.valueAt(i);
				if(fc != null) {
					try {
						fc.close();
					} catch (final Exception e) {
						CoreMediator.logError(e);
					}
				}
			}
		}
	}

	/**
	 * Opens the channels lazily when there are none. It then reads each channel from offset 0 into
	 * a 20-byte buffer and parses the bytes as a decimal long.
	 */
	private static SparseArray<Long> readRxBytes() {
		ByteBuffer buf = ByteBuffer.allocateDirect(20);
		final SparseArray<Long> result = new SparseArray<Long>();
		if (rxChannels == null || rxChannels.size() == 0) {
			openUidStatChannels();
		}
		// The array is read into a local variable, so a close that nulls the field does not swap
		// the array during the loop.
		SparseArray<FileChannel> localChannels = rxChannels;
		if (localChannels != null) {
			for (int i = 0; i < localChannels.size(); i++) {
				try {
					FileChannel fc = localChannels.valueAt(i);
					// Rewinding to 0 lets the same open file be read again on every refresh.
					fc.position(0);
					int len = fc.read(buf);
					// len - 1 drops the final byte read before parsing.
					String s = new String(buf.array(), 0, len - 1);
					long num = Long.parseLong(s);
					buf.clear();
					result.put(localChannels.keyAt(i), num);
				} catch (IOException ex) {
					CoreMediator.logError(ex);
				}
			}
		}
		return result;
	}

	/**
	 * Same steps as readRxBytes, applied to the tcp_snd channels and the transmit array.
	 */
	private static SparseArray<Long> readTxBytes() {
		ByteBuffer buf = ByteBuffer.allocateDirect(20);
		final SparseArray<Long> result = new SparseArray<Long>();
		if (txChannels == null || txChannels.size() == 0) {
			openUidStatChannels();
		}
		SparseArray<FileChannel> localChannels = txChannels;
		if (localChannels != null) {
			for (int i = 0; i < localChannels.size(); i++) {
				try {
					FileChannel fc = localChannels.valueAt(i);
					fc.position(0);
					int len = fc.read(buf);
					String s = new String(buf.array(), 0, len - 1);
					long num = Long.parseLong(s);
					buf.clear();
					result.put(localChannels.keyAt(i), num);
				} catch (IOException ex) {
					CoreMediator.logError(ex);
				}
			}
		}
		return result;
	}
}
