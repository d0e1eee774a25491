package com.tm.bgtraffic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.Services;
import com.tm.config.FeatureFlags;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.monitoring.UidTrafficStats;
import com.tm.util.CodecUtils;
import com.tm.util.IClock;
import com.tm.util.NetworkUtils;
import com.tm.wifi.WifiMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Samples the background traffic, reports the traffic bursts and checks the current background speed.
 */
public final class BackgroundTrafficMonitor implements Handler.Callback, TMMessage
{
	// Set to false while samples are being collected
	public boolean idle = true;
	
	// Total traffic counters at the last recorded sample
	private long lastRxBytes = 0;
	private long lastTxBytes = 0;
	
	// These variables are used to collect live signal strength data during active sampling.
	protected CharSequence signalStrengthInfo = null;
    protected long signalStrengthTime = 0;
    protected SignalListener phoneStateListener = new SignalListener();
    protected int signalLevel;

	private final IClock clock;
	
	/**
	 * Creates a new instance of this monitor.
	 */
	public BackgroundTrafficMonitor()
	{
		clock = Services.getClock();
		handler = new Handler(this);
		
		signalLevel = 0;
	}

    /**
     * Checks if background throughput is enabled.
     * 
     * @return true if enabled, else false
     */
    public static boolean isEnabled()
    {
        return FeatureFlags.isBgTputEnabled();
    }
    
	/**
	 * This holds the metadata for the located cell, plus network info and roaming
	 */
	private CellLocation cellLocation = null;
	private String networkInfo = "";
	private boolean roaming = false;
	
	public final void setCellInfo(CellLocation loc, String info, boolean roam)
	{
		cellLocation = loc;
		networkInfo = info;
		roaming = roam;
	}

	public final void setSignalLevel(int lvl)
	{
		signalLevel = lvl;
	}
	
	// Recent samples used to compute the current background speed
	List<TrafficSample> samples = null;
	private final SampleBuffer sampleBuffer = new SampleBuffer();
	private int sampleCount = 0;
	private int unchangedCount = 0;
	
	public final void resetCounters()
	{
		sampleCount = 0;
		unchangedCount = 0;
	}
	
	private static final Object listLock = new Object();
	static final ArrayList<BackgroundSpeedListener> speedListeners = new ArrayList<BackgroundSpeedListener>();
	
	/**
	 * Starts sampling and collects signal strengths for the live samples (signal listener).
	 */
	@SuppressWarnings("deprecation")
	public final void startListening()
	{
		if(isEnabled())
		{
			idle = false;
			sampleCount = 0;
			unchangedCount = 0;
			TelephonyManager tm = CoreMediator.getTelephonyManager();
			if (tm != null)
	        	tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}
	
    /**
     * No longer collecting signal strengths, flushes the collected samples
     */
	@SuppressWarnings("deprecation")	
    public final void stopListening()
    {
        try
        {
        	idle = true;
        	TelephonyManager tm = CoreMediator.getTelephonyManager();
        	if (tm != null)
        		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        	
        	flushSamples();
        }
        catch (Exception ex)
        {
                CoreMediator.logError(ex);
        }        
    }
    
    // Appends the metadata of one burst to the report
    private static void appendSample(StringBuilder sb, TrafficBurst burst, PackageManager pm)
    {
		sb.append("e{");
		sb.append(CodecUtils.formatTimeWithOffset(burst.startTime));		
		sb.append("|");
		sb.append(burst.duration);
		sb.append("|");
		sb.append(String.valueOf(burst.rxKilobytes));
		sb.append("|");
		sb.append(String.valueOf(burst.txKilobytes));
		sb.append("|");
		sb.append(String.valueOf(burst.rxBitrate));
		sb.append("|");
		sb.append(String.valueOf(burst.txBitrate));
		sb.append("|");
		sb.append(burst.cell);
		sb.append("|");
		sb.append(burst.networkInfo);
		sb.append("|");
		if (burst.roaming)
			sb.append("1");
		else
			sb.append("0");
		sb.append("|");
		sb.append(burst.signalLevel + "|");
		if (burst.flagged)
			sb.append("1");
		else
			sb.append("0");
				
		if (burst.peakCellId != -1)
		{
			sb.append("|");
			sb.append(NetworkUtils.getPackageNameForUid(pm, burst.peakCellId));
			sb.append("|");
			sb.append(NetworkUtils.mapCellTechnology(burst.peakImportance));
			sb.append("|");
			sb.append(burst.peakCellRxKilobytes);
			sb.append("|");
			sb.append(burst.peakCellTxKilobytes);
			sb.append("|");
			sb.append(burst.peakCellRxBitrate);
			sb.append("|");
			sb.append(burst.peakCellTxBitrate);
			
			// Append the speeds
			Integer speeds[] = burst.getRecentSpeeds();
			if (speeds != null)
			{
				for(int i = 0; i < speeds.length - 1; i++)
				{
					if (speeds[i] > 0)
						sb.append("|" + speeds[i]);
					else break;
				}
			}
		}
		sb.append("}");
		
		// Append signal data
		if (burst.signalStrengthInfo != null)
		{
			long signalDelta = burst.startTime - burst.signalStrengthTime;
			if (signalDelta != 0)
				sb.append("sigt{" + signalDelta / 1000 + "}");
			sb.append(burst.signalStrengthInfo);		
		}
		
        WifiMonitor wm = WifiMonitor.getInstance();
        if (wm != null)
        {       	 
            sb.append(wm.buildScanSummary());
            sb.append("ws{" + wm.getWifiState() + "}");
        }
    }
	
		
	private void flushSamples()
	{
		// Split the samples before the current block into bursts and keep the analyzed ones
		SampleBuffer buffer = sampleBuffer;
		if (buffer.blockStart != 0)
		{
			TrafficBurst burst = new TrafficBurst(buffer.samples, 0);
			int maxBurstCount = CoreMediator.getSettings().getMaxSampleCount();
			for (int i = 1; i < buffer.blockStart; i++)
			{
				if (!burst.extendWith(i))
				{
					if (burst.analyze() && buffer.bursts.size() < maxBurstCount)
						buffer.bursts.add(burst);
					burst = new TrafficBurst(buffer.samples, i);
				}
			}
			if (burst.analyze())
				buffer.bursts.add(burst);
			for (int i = 1; i < buffer.blockStart; i++)
				buffer.samples.remove(0);
			buffer.blockStart = 0;
		}

		StringBuilder sb = new StringBuilder();	
		ArrayList<TrafficBurst> bursts = sampleBuffer.bursts;
		
		int numSamples = sampleBuffer.bursts.size();
		PackageManager pm = null;
		
		boolean isBgTputEnabled = BackgroundTrafficMonitor.isEnabled();
		
		if (isBgTputEnabled)
		    pm = CoreMediator.getContext().getPackageManager();
			
		for(int i = 0; i < numSamples; i++)
		{
			TrafficBurst b = bursts.get(i);
			if (isBgTputEnabled)
			    appendSample(sb, b, pm);
		}
		
		sampleBuffer.bursts.clear();
		sampleBuffer.samples.clear();
		sampleBuffer.blockStart = 0;
		
		if (isBgTputEnabled)
		    CoreMediator.getInstance().sendMetadata("BGT", sb.toString());
	}
	
	
	public final boolean pollTraffic()
	{
		// If we have a cell location, then record another sample
		if (sampleCount < 30 && cellLocation != null)
		{	
			recordSample();
			return true;
		}
		else
		{
			stopListening();
			return false;
		}
	}
	
	public final void periodicUpdate()
	{
		if (sampleCount < 20)
			recordSample();
		else
		{
			flushSamples();
			sampleCount = 0;
		}

		if (unchangedCount > 4)
		{
			// The traffic has not changed for several samples, so flush the buffer and reset our counters.
			flushSamples();
			sampleCount = 0;
			unchangedCount = 0;
		}
	}
		
	private void recordSample()
	{
		// Get and record the new rx/tx total
		idle = false;
		sampleCount++;
		long rxAdjustedTotal = TrafficStats.getTotalRxBytes();
		long txAdjustedTotal = TrafficStats.getTotalTxBytes();
		
		// No new traffic since the last sample
		if (rxAdjustedTotal == lastRxBytes && txAdjustedTotal == lastTxBytes)
			unchangedCount++;
		else
		{
			TrafficSample sample = new TrafficSample();
			sample.timestamp = clock.now();
			sample.rxBytes = rxAdjustedTotal;
			sample.txBytes = txAdjustedTotal;
			sample.flagged = NetworkUtils.isMobileNetwork();
			sample.cell.update(cellLocation);			
			sample.networkInfo = networkInfo;
			sample.roaming = roaming;
			sample.signalStrengthInfo = signalStrengthInfo;
			sample.signalStrengthTime = signalStrengthTime;
			sample.signalLevel = this.signalLevel;
						
			// Sample the per-uid traffic of the running processes
			ActivityManager activityManager = (ActivityManager) CoreMediator.getContext().getSystemService(Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses(); 
			
			if (apps != null)
			{
				long time = System.currentTimeMillis();
				for (ActivityManager.RunningAppProcessInfo app : apps)
				{
					Long rx = UidTrafficStats.getRxBytes(app.uid, time);
					Long tx = UidTrafficStats.getTxBytes(app.uid, time);
					if (rx > 0 || tx > 0)
					{
						sample.uids.add(app.uid);
						sample.importances.add(app.importance);
						sample.uidRxBytes.add(rx);
						sample.uidTxBytes.add(tx);
					}
				}
				
				int[] sysUids = NetworkUtils.getSystemUids();
				for (int i = 0; i < 2; i++)
				{
					int uid = sysUids[i];
					Long rx = UidTrafficStats.getRxBytes(uid, time);
					Long tx = UidTrafficStats.getTxBytes(uid, time);
					if (rx > 0 || tx > 0)
					{
						if (!sample.uids.contains(uid))
						{
							sample.uids.add(uid);
							sample.importances.add(-1);
							sample.uidRxBytes.add(rx);
							sample.uidTxBytes.add(tx);
						}
					}
				}
			}
			// First attempt to add it to the sample buffer.
			// Buffer all of the samples for a future traffic burst summary (from start of session to finish)
			SampleBuffer sb = sampleBuffer;
			int maxSampleCount = CoreMediator.getSettings().getMaxSampleCount();
			if (sb.samples.size() < maxSampleCount)
			{
				if (sb.samples.size() == 0)
					sb.samples.add(sample);
				else
				{
					TrafficSample prior = sb.samples.get(sb.samples.size() - 1);
					long interval = sample.timestamp - prior.timestamp;
					
					// If a sample jumps in after more than two seconds, then check if the last block was large or small
					if (interval > 2000)
					{
						TrafficSample priorBlock = sb.samples.get(sb.blockStart);
						
						// If the last block lasted less than two seconds, remove it from the buffer before we add this sample
						if (prior.timestamp - priorBlock.timestamp < 2000)
						{
							int size = sb.samples.size();
							int i = sb.blockStart;
							for(; i < size; i++)
							{
								sb.samples.remove(sb.blockStart);
							}
							new StringBuilder("Removed ").append(i).append(" BackgroundSample from the last Block ");
						}
						
						sb.samples.add(sample);
						sb.blockStart = sb.samples.size() - 1;
					}
					else if (interval > 0)
					{
						long rx = sample.rxBytes - prior.rxBytes;
						long tx = sample.txBytes - prior.txBytes;
						
						// Only keep the sample if more than one byte per millisecond was transferred
						if (rx / interval > 1 || tx / interval > 1)
							sb.samples.add(sample);
					}
				}
			}
			
			if (samples == null)
				samples = new ArrayList<TrafficSample>();
			
			samples.add(sample);
			
			checkSpeedAndNotify();
	
			lastRxBytes = rxAdjustedTotal;
			lastTxBytes = txAdjustedTotal;
		}
	}
	
	private final String version = "version{9}";
	
	@Override
	public final String getText()
	{
		return "BGT";
	}

	@Override
	public final String getTitle()
	{
		return version;
	}

	@Override
	public final CallBack getCallBack()
	{
		return null;
	}
	
	private final class SignalListener extends PhoneStateListener
	{
		 @Override
         public void onSignalStrengthsChanged(SignalStrength signalStrength)
         {
			 try
			 {
				 signalStrengthInfo = NetworkUtils.getSignalStrengthString(signalStrength, signalLevel);
				 signalStrengthTime = clock.now();
			 }
		     catch (Exception ex)
		     {
		         CoreMediator.logError(ex);
		     }
         }
	}
	
	private final Handler handler;
	
	private boolean checkSpeedAndNotify()
	{
		if (samples.size() < 2)
			return false;
		
		TrafficSample start = samples.get(0);
		TrafficSample end = samples.get(samples.size() - 1);
		
		if (start.timestamp == 0)
		{
			samples.clear();
			return false;
		}
		else if (end.timestamp - start.timestamp > 20000)
		{
			// We have more than 20 seconds of data, compute a speed and clear the prior set
			int size = samples.size();
			
			int rxBps[] = new int[size];
			int txBps[] = new int[size];
			for(int i = size - 1; i > 0; i--)
			{				
				TrafficSample curr = samples.get(i);
				TrafficSample prev = samples.get(i - 1);
				long elapsed = curr.timestamp - prev.timestamp;
				
				boolean rx = (curr.rxBytes - prev.rxBytes) > (curr.txBytes - prev.txBytes);
				
				if (rx)
					rxBps[i] = (int)(8 * (curr.rxBytes - prev.rxBytes) / elapsed);
				else
					txBps[i] = (int)(8 * (curr.txBytes - prev.txBytes) / elapsed);
			}
			
			Arrays.sort(rxBps);
			Arrays.sort(txBps);
			
			int rxSpeed = rxBps[size - 1];
			int txSpeed = txBps[size - 1];
			
			// Generate an event if we are downloading
			if (rxSpeed > 0 && ((end.rxBytes - start.rxBytes) > (end.txBytes - start.txBytes)))
			{		
				Integer[] speeds = new Integer[1];
				speeds[0] = rxSpeed;
							
				synchronized (listLock)
				{
					for(Object o : speedListeners)
					{
					}
				}
			}
			else if (txSpeed > 0)
			{
				Integer[] speeds = new Integer[1];
				speeds[0] = txSpeed;
				synchronized (listLock)
				{
					for(Object o : speedListeners)
					{
					}
				}
			}

			if (rxSpeed > 0 || txSpeed > 0)
			{
				if (handler.hasMessages(501))
					handler.removeMessages(501);				
				handler.sendEmptyMessageDelayed(501, 180000);
			}
			
			samples.clear();
			samples.add(end);
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean handleMessage(Message msg)
	{
		try
		{
			if (msg.what == 501)
			{
				synchronized (listLock)
				{
					for(Object o : speedListeners)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			CoreMediator.logError(e);
		}

		return false;
	}
	
}
