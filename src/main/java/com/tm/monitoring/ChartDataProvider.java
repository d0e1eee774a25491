package com.tm.monitoring;

import android.content.SharedPreferences;

import com.tm.d.prefs.Preferences;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils2;
import com.tm.util.NetworkConfig;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides structured data for each monitoring chart.
 */
public final class ChartDataProvider
{
	ChartDataProvider()
	{
		super();
	}

	/**
	 * Gets monthly data
	 * 
	 * @return result
	 */
	public static Hashtable<String, Hashtable<String, Object>> getMonthlyData()
	{
		// Calculate time
		int increment = 1;

		final int[] statsToFetch = new int[] { 1, 6, 12, 9 };

		final SharedPreferences prefs = Preferences.getPrefs();
		prefs.getInt("PREF_STARTDAY_MONTH", increment);
	    prefs.getInt("PREF_STARTDAY_WEEK", increment);
	    prefs.getInt("PREF_STARTDAY_CUSTOM", increment);
	    prefs.getInt("PREF_NUMBERDAY_CUSTOM", increment);
		
		final long now = System.currentTimeMillis() - 30L * DateUtils2.MILLIS_PER_DAY;
		final long begOfMonth = CodecUtils.dayStart(now);

		final Calendar startTimeCal = new GregorianCalendar();
		startTimeCal.setTimeInMillis(begOfMonth);

		final long startTime = startTimeCal.getTimeInMillis();

		// Add 31 days
		startTimeCal.add(Calendar.DAY_OF_YEAR, 31);

		final long endTime = startTimeCal.getTimeInMillis();

		final long[][] mobileData = CoreMediator.getSpeedTestStore().loadCdrHistogram(startTime, endTime, statsToFetch, new int[] { 1 });
		final long[][] wifiData = CoreMediator.getSpeedTestStore().loadCdrHistogram(startTime, endTime, statsToFetch, new int[] { 0 });

		// Format data for rendering
		Vector<long[][]> historyLastMonth = new Vector<long[][]>(2);

		historyLastMonth.add(mobileData);
		historyLastMonth.add(wifiData);

		// Take always index 0 and index 1, mobile first, wifi second
		Hashtable<String, Object> series0;
		Hashtable<String, Object> series1;

		if (historyLastMonth.size() < 2)
			return null;

		final long[][] dataMobile = NetworkConfig.getInstance().convertHistogram((historyLastMonth.elementAt(0)));

		final long[][] dataWifi = NetworkConfig.getInstance().convertHistogram((historyLastMonth.elementAt(1)));

		series0 = new Hashtable<String, Object>();
		series1 = new Hashtable<String, Object>();

		series0.put("values", dataWifi);
		series1.put("values", dataMobile);

		Hashtable<String, Hashtable<String, Object>> hashtable = new Hashtable<String, Hashtable<String, Object>>();

		hashtable.put("Series_0", series0);
		hashtable.put("Series_1", series1);

		return hashtable;
	}

	/**
	 * @param startTime start time
	 * @param endTime end time
	 * @return stats
	 */
	static int[] getFirstStats(long startTime, long endTime)
	{
		return aggregateStats(startTime, endTime, new int[] { 0, 5, 8 }, new int[] {
				1, 6, 9 }, new int[] { 2, 7, 10 });
	}

	/**
	 * @param startTime start time
	 * @param endTime end time
	 * @return stats
	 */
	static int[] getSecondStats(long startTime, long endTime)
	{
		return aggregateStats(startTime, endTime, new int[] { 11 }, new int[] { 12 }, new int[] { 13 });
	}

	/**
	 * @param startTime start time
	 * @param endTime end time
	 * @param statsTx statistics to be added to the TX result
	 * @param statsRx statistics to be added to the RX result
	 * @param statsTotal statistics to be added to the total result
	 * @return stats
	 */
	private static int[] aggregateStats(long startTime, long endTime, int[] statsTx, int[] statsRx, int[] statsTotal)
	{
		int[] stats = new int[] { 0, 0, 0, 0, 0, 0 };
		int tmpTx, tmpRx, tmpTot;
		int tmpMobileTx, tmpMobileRx, tmpMobileTot;

		tmpTx = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, statsTx, 0);
		tmpRx = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, statsRx, 0);
		tmpTot = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, statsTotal, 0);

		stats[0] = NetworkConfig.getInstance().convertWifiTx((tmpTx));
		stats[1] = NetworkConfig.getInstance().convertWifiRx((tmpRx));
		stats[2] = tmpTot;

		tmpMobileTx = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, statsTx, 1);
		tmpMobileRx = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, statsRx, 1);
		tmpMobileTot = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, statsTotal, 1);

		stats[3] = NetworkConfig.getInstance().convertMobileTx((tmpMobileTx));
		stats[4] = NetworkConfig.getInstance().convertMobileRx((tmpMobileRx));
		stats[5] = tmpMobileTot;

		return stats;
	}

	/**
	 * @param startTime start time
	 * @param endTime end time
	 * @return stats
	 */
	static int[] getThirdStats(long startTime, long endTime)
	{
		int wifiTmp = 0;
		int mobileTmp = 0;

		final int[] stats = new int[] { 3, 14, 15 };

		wifiTmp = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, stats, 0);
		mobileTmp = CoreMediator.getSpeedTestStore().sumCdrValues(startTime, endTime, stats, 1);

		return new int[] { NetworkConfig.getInstance().convertWifiLocation(wifiTmp), NetworkConfig.getInstance().convertMobileLocation(mobileTmp) };

	}
}
