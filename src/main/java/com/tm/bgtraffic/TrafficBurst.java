package com.tm.bgtraffic;

import android.util.Pair;
import android.util.SparseArray;

import com.tm.util.CellInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TrafficBurst
{
	int peakCellId;
	int peakImportance;
	
	int signalLevel;
	String networkInfo;
	CharSequence signalStrengthInfo;
    long signalStrengthTime;
    boolean flagged;
    
	long startTime;
	final int startIndex;
	int endIndex;
	int duration;
	int rxKilobytes;
	int txKilobytes;
	int rxBitrate;
	int txBitrate;
	
	private Integer burstSpeeds[] = null;
	int peakCellRxKilobytes;
	int peakCellTxKilobytes;
	int peakCellRxBitrate;
	int peakCellTxBitrate;
	CellInfo cell;
	boolean roaming;

	private boolean rxDominant;
	List<TrafficSample> samples = null;
	
	public TrafficBurst(List<TrafficSample> samples, int start)
	{
		peakCellId = -1;
		signalLevel = 0;
		networkInfo = "";
		
		peakImportance = -1;
		this.startIndex = endIndex = start;
		this.samples = samples;
		rxDominant = true;
		startTime = 0;
		duration = 0;
		rxKilobytes = 0;
		txKilobytes = 0;
		rxBitrate = 0;
		txBitrate = 0;
		peakCellId = -1;
		peakCellRxKilobytes = 0;
		peakCellTxKilobytes = 0;
		peakCellRxBitrate = 0;
		peakCellTxBitrate = 0;
		cell = null;
		roaming = false;
		signalLevel = 0;
		networkInfo = "";
		signalStrengthInfo = null;
		signalStrengthTime = 0;
		flagged = false;
	}
	
	public final boolean extendWith(int index)
	{
		if (samples == null)
			return false;
		
		TrafficSample targetSample = samples.get(index);
		TrafficSample last = samples.get(endIndex);
		
		if (startIndex == endIndex)
		{
			rxDominant = (targetSample.rxBytes - last.rxBytes) > (targetSample.txBytes - last.txBytes);
		}		
		else if ( ((targetSample.rxBytes - last.rxBytes) > (targetSample.txBytes - last.txBytes)) != rxDominant)
			return false;
		
		if (targetSample.timestamp - last.timestamp > 2500)
			return false;
			
		if (!last.cell.sameAs(targetSample.cell))
			return false;
		
		if (!last.networkInfo.equals(targetSample.networkInfo))
			return false;
		
		if (last.roaming != targetSample.roaming)
			return false;
		
		// After all those checks we can safely extend the sample
		endIndex = index;
		
		return true;
	}
	
	public final boolean analyze()
	{
		if (samples == null || startIndex == endIndex)
			return false;
			
		TrafficSample start = samples.get(startIndex);
		TrafficSample end = samples.get(endIndex);
		
		if (start.timestamp == 0)
			return false;
			
		startTime = start.timestamp;
        duration = (int) (end.timestamp - start.timestamp);
				
		// Now compute the interval statistics
		long interval = end.timestamp - start.timestamp;
		if (interval > 2000)
		{		
			rxKilobytes = (int)(end.rxBytes - start.rxBytes) / 1000;
			rxBitrate = (int)(8 * (end.rxBytes - start.rxBytes) / interval);
			
			txKilobytes = (int)(end.txBytes - start.txBytes) / 1000;
			txBitrate = (int)(8 * (end.txBytes - start.txBytes) / interval);
			
			cell = start.cell;
			roaming = start.roaming;
			signalLevel = start.signalLevel;
			networkInfo = start.networkInfo;				
			signalStrengthInfo = start.signalStrengthInfo;
			signalStrengthTime = start.signalStrengthTime;
			flagged = start.flagged;
			
			// Does one of the applications (uid) dominate this traffic?
			SparseArray<Pair<Integer, Integer>> startRx = new SparseArray<Pair<Integer, Integer>>(10);
			SparseArray<Pair<Integer, Integer>> endRx = new SparseArray<Pair<Integer, Integer>>(10);
			
			int roughlyTwoSeconds = 0;
			if (endIndex - startIndex > 10)
				roughlyTwoSeconds = (endIndex - startIndex) / 8;
			else
				roughlyTwoSeconds = (endIndex - startIndex) / 4;

			for(int j = endIndex; j > endIndex - 1 - roughlyTwoSeconds; j--)
			{
				TrafficSample uidCheck = samples.get(j);
				for(int k = 0; k < uidCheck.uids.size(); k++)
				{
					int id = uidCheck.uids.get(k);
					long rx = uidCheck.uidRxBytes.get(k);
					long tx = uidCheck.uidTxBytes.get(k);
					
					if (rx > -1 || tx > -1)
					{
						if (endRx.get(id) == null)
						{
							endRx.put(id, Pair.create(j, k));
						}
					}
					if (endRx.size() > 30)
						break;
				}
			}
			
			for(int j = startIndex; j < startIndex + 1 + roughlyTwoSeconds; j++)
			{
				TrafficSample uidCheck = samples.get(j);
				for(int k = 0; k < uidCheck.uids.size(); k++)
				{
					int id = uidCheck.uids.get(k);
					long rx = uidCheck.uidRxBytes.get(k);
					long tx = uidCheck.uidTxBytes.get(k);
					
					if (rx > -1 || tx > -1)
					{
						if (startRx.get(id) == null)
						{
							startRx.put(id, Pair.create(j, k));
						}
					}
					if (startRx.size() > 30)
						break;
				}
			}
			
			// Now if any uid in END has a corresponding pair in START we have an interval
			for(int i = 0; i < endRx.size(); i++)
			{
				int id = endRx.keyAt(i);
				Pair<Integer, Integer> indices = startRx.get(id);
				if (indices != null)
				{					
					Pair<Integer, Integer> ep = endRx.get(id);
					
					peakCellRxKilobytes = (int)((samples.get(ep.first).uidRxBytes.get(ep.second) - samples.get(indices.first).uidRxBytes.get(indices.second)) / 1000);
					peakCellTxKilobytes = (int)((samples.get(ep.first).uidTxBytes.get(ep.second) - samples.get(indices.first).uidTxBytes.get(indices.second)) / 1000);
					
					long subInterval = samples.get(ep.first).timestamp - samples.get(indices.first).timestamp;
					
					if (subInterval > 0 && (
						((rxKilobytes > txKilobytes) && (peakCellRxKilobytes * 10) > (rxKilobytes * 7))
							||
						((rxKilobytes < txKilobytes) && (peakCellTxKilobytes * 10) > (txKilobytes * 7))
					))
					{
						peakCellRxBitrate = (int)(8 * (samples.get(ep.first).uidRxBytes.get(ep.second) - samples.get(indices.first).uidRxBytes.get(indices.second))
								/ subInterval);
						peakCellTxBitrate = (int)(8 * (samples.get(ep.first).uidTxBytes.get(ep.second) - samples.get(indices.first).uidTxBytes.get(indices.second))
								/ subInterval);
						
						peakCellId = id;
						peakImportance = samples.get(indices.first).importances.get(indices.second);
						break;
					}
					else
					{
						peakCellId = -1;
						peakCellRxKilobytes = 0;
						peakCellTxKilobytes = 0;
						peakCellRxBitrate = 0;
						peakCellTxBitrate = 0;
						continue;
					}
				}
			}
			
			if (peakCellId >= 0)
				burstSpeeds = computeSpeedSeries(startIndex, endIndex, rxDominant);		
		}
		else
			return false;
		
		samples = null;

		return peakCellId != -1;
	}
	
	private Integer[] computeSpeedSeries(int startIndex, int endIndex, boolean downloadSpeed)
	{
		int intervalCount = endIndex - startIndex;
		
		if (intervalCount < 3)
			return null;
		
		Integer bpsMetrics[] = new Integer[intervalCount];
		Arrays.fill(bpsMetrics, 0);
		
		for(int i = startIndex + 1; i < endIndex + 1; i++)
		{
			TrafficSample start = samples.get(i - 1);
			TrafficSample end = samples.get(i);
			
			long interval = end.timestamp - start.timestamp;
			
			int index = i - startIndex - 1;
			
			if (interval <= 0)
			{
				bpsMetrics[index] = 0;
			}
			else
			{	
				if (downloadSpeed)
					bpsMetrics[index] = (int)(8 * (end.rxBytes - start.rxBytes) / interval);
				else
					bpsMetrics[index] = (int)(8 * (end.txBytes - start.txBytes) / interval);
			}
		}
		
		Arrays.sort(bpsMetrics);
		
		return bpsMetrics;
	}
	
	public final Integer[] getRecentSpeeds()
	{
		if (burstSpeeds == null) return null;
		
		Integer[] t5 = new Integer[]{0,0,0,0,0};
		for(int i = burstSpeeds.length - 1, j = 0; i > burstSpeeds.length - 6 && i >= 0; i--, j++)
		{
			t5[j] = burstSpeeds[i];
		}
		
		return t5;
	}

	static final ArrayList<BackgroundSpeedListener> speedListeners = new ArrayList<BackgroundSpeedListener>();
}
