package com.tm.bgtraffic;

import android.telephony.CellLocation;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.android.ITelephonyManager;
import com.tm.android.ITrafficStats;
import com.tm.android.Services;
import com.tm.monitoring.CoreMediator;
import com.tm.util.CellSnapshot;
import com.tm.util.CodecUtils;
import com.tm.util.IClock;
import com.tm.util.NetworkConfig;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

/**
 * Aggregates the mobile traffic per cell and hour of the day, keeping the data
 * of previous days until it is reported.
 */
public final class BackgroundTrafficTracker {

	private final IClock clock;
	private final ITrafficStats trafficStats;
	private final ITelephonyManager telephonyManager;

	long lastRxBytes = 0;
	long lastTxBytes = 0;

	private GregorianCalendar currentTime;
	private GregorianCalendar lastSampleTime;

	HashMap<CellSnapshot, SparseArray<TrafficCounter>> trafficByCell;
	Stack<Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>>> dayHistory;

	CellSnapshot currentCell;

	/**
	 * Creates a new instance of this tracker.
	 */
	public BackgroundTrafficTracker() {
		trafficByCell = new HashMap<CellSnapshot, SparseArray<TrafficCounter>>();
		dayHistory = new Stack<Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>>>();

		currentTime = new GregorianCalendar();
		lastSampleTime = new GregorianCalendar();

		clock = Services.getClock();
		trafficStats = Services.getTrafficStats();
		telephonyManager = Services.getTelephonyManager();
		
		lastRxBytes = trafficStats.getMobileRxBytes();
		lastTxBytes = trafficStats.getMobileTxBytes();
		
		currentCell = new CellSnapshot();
	}

	public final void updateCellLocation(CellLocation cellLocation) {
		try {
			Integer operator = 0;

			try {
				operator = Integer.valueOf(telephonyManager.getNetworkOperator());
			} catch (NumberFormatException e) {
				return;
			}
			
			currentCell.update(cellLocation, operator, telephonyManager.getNetworkType(), NetworkConfig.getInstance().identityBoolean(telephonyManager.isNetworkRoaming()));
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Records the traffic since the last sampling in trafficByCell, per cell and hour of the day.
	 */
	public final void recordTraffic() {
		try {
			long rx = trafficStats.getMobileRxBytes() - lastRxBytes;
			long tx = trafficStats.getMobileTxBytes() - lastTxBytes;
			
			currentTime.setTimeInMillis(clock.now());

			if (rx > 0 || tx > 0)
			{			
				// First, a small check if we are on a new day. In that case save the old data in the dayHistory
				if (currentTime.get(Calendar.DAY_OF_YEAR) != lastSampleTime.get(Calendar.DAY_OF_YEAR)) {
					// yes, it's a new day! save old data.
					Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>> savePair = new Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>>(lastSampleTime.getTimeInMillis(), trafficByCell);
					dayHistory.push(savePair);
					trafficByCell = new HashMap<CellSnapshot, SparseArray<TrafficCounter>>();
				}

				// Get the hourly counters for this cell, store them under a copy of the cell if the cell is not yet in the map
				CellSnapshot cell = currentCell;
				SparseArray<TrafficCounter> hourlyCounters = trafficByCell.get(cell);
				if (hourlyCounters == null) {
					hourlyCounters = new SparseArray<TrafficCounter>();
					
					CellSnapshot snap = new CellSnapshot();
					snap.cell.copyFrom(cell.cell);
					snap.simSlot = cell.simSlot;
					snap.status = cell.status;
					snap.roaming = cell.roaming;
					
					trafficByCell.put(snap, hourlyCounters);
				}

				Integer hour = currentTime.get(Calendar.HOUR_OF_DAY);

				// Now add the current data to the current hour
				TrafficCounter tc = hourlyCounters.get(hour);
				if (tc == null) {
					tc = new TrafficCounter();
					hourlyCounters.put(hour, tc);
				}

				tc.rxBytes += rx;
				tc.txBytes += tx;
				lastSampleTime.setTimeInMillis(clock.now());
			}
			
			lastRxBytes = trafficStats.getMobileRxBytes();
			lastTxBytes = trafficStats.getMobileTxBytes();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	/**
	 * Appends this aggregation to the report and clears the current data.
	 * @param sb The stringbuilder passed in from the code which is calling this method
	 */
	public final void writeReport(StringBuilder sb) {
		if (trafficByCell.size() == 0) {
			return;
		}

		sb.append("BGCT{v{" + VERSION + "}");

		// First add the current data as today
		sb.append("e{");
		sb.append("dt{" + CodecUtils.formatTimeWithOffset(clock.now()) + "}");
		appendPeakPerHour(sb, trafficByCell);
		sb.append("}");

		// then append the data of previous days
		while (!dayHistory.isEmpty()) {
			Pair<Long, HashMap<CellSnapshot, SparseArray<TrafficCounter>>> history = dayHistory.pop();

			sb.append("e{");
			sb.append("dt{" + CodecUtils.formatTimeWithOffset(history.first) + "}");
			appendPeakPerHour(sb, history.second);			
			sb.append("}");

		}
		sb.append("}");
		
		trafficByCell.clear();
	}

	private static void appendPeakPerHour(StringBuilder sb, HashMap<CellSnapshot, SparseArray<TrafficCounter>> data) {
		for(int hour = 0; hour < 24; hour++) {
			boolean hasData = false;

			CellSnapshot peakCell = null;
			TrafficCounter peakTc = null;
			for (CellSnapshot c : data.keySet()) {
				SparseArray<TrafficCounter> hourly = data.get(c);
				TrafficCounter tc = hourly.get(hour);

				if (!hasData && tc != null) {
					hasData = true;
					peakCell = c;
					peakTc = tc;
				} else	if (tc != null && (tc.rxBytes + tc.txBytes) > (peakTc.rxBytes + peakTc.txBytes)) {
					peakCell = c;
					peakTc = tc;
				}
			}

			if (hasData && peakCell != null) {
				sb.append("e{");
				sb.append("h{" + hour + "}");
				sb.append("t{" + peakTc.rxBytes + "#" + peakTc.txBytes + "}");
				sb.append("c{" + peakCell.toString() + "}");
				sb.append("}");
			}
		}
	}

	static final String VERSION = "3";
}
