package com.tm.qos;

import android.telephony.SignalStrength;

import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring buffer of up to 120 signal samples; serialize thins it to at most 30.
 */
public final class SignalHistory
{
	/** The history of samples */
	protected List<SignalSample> samples;

	/** The maximum number of samples kept in history */
	private final int capacity = 120;

	/** The write cursor */
	private int cursor = 0;

	/** The maximum number of samples to send to the server */
	private final int sampleLimit = 30;

	/** Flag indicating whether the history array is full */
	private boolean full = false;

	public SignalHistory()
	{
		samples = new ArrayList<SignalSample>(capacity);
	}

	/**
	 * A sample less than 1000 ms after the previous one is dropped. Right after a wrap cursor is
	 * 0, so that check is skipped for one sample.
	 */
	public final void addSample(long t, SignalStrength signalStrength, int networkType)
	{
		// no history list
		if (samples == null)
			return;

		// enforce a sampling limit!
		if (cursor > 0 && t-samples.get(cursor-1).getTime()<1000L)
			return;

		SignalSample sample = new SignalSample(t, signalStrength, networkType);

		// Before the first wrap the list grows; afterwards the oldest slot at cursor is
		// overwritten.
		if (full)
			samples.set(cursor, sample);
		else
			samples.add(cursor, sample);
		cursor++;

		if (cursor == capacity)
		{
			cursor = 0;
			full = true;
		}
	}

	public final String serialize()
	{
		ArrayList<Integer> seg = new ArrayList<Integer>(sampleLimit);

		// iterate over samples moving backwards from the cursor
		// take the 10 newest samples, then only samples at least 5 sec apart
		// add the index and make sure a maximum of 30 samples are copied

		Long last_k = new Long(0L);
		// The local copy shadows the field, so serialize never moves the write cursor.
		int cursor = this.cursor;

		// Walks backwards from the newest sample and wraps to the end only when full. With samples
		// 1 s apart this keeps the 10 newest, then every fifth, so 30 picks cover about 110 s.
		for (int c = 0; c < capacity; c++)
		{
			if (cursor <= 0)
			{
				if (full)
				{
					cursor = capacity;
				}
				else
				{
					break;
				}
			}

			cursor--;

			if (c < 10)
			{
				seg.add(Integer.valueOf(cursor));
				last_k = Long.valueOf(samples.get(cursor).getTime());
			}
			else
			{
				long _k = samples.get(cursor).getTime();
				if (((last_k.longValue() - _k) >= 5000L))
				{
					seg.add(Integer.valueOf(cursor));
					last_k = Long.valueOf(samples.get(cursor).getTime());
				}
			}

			if (seg.size() == sampleLimit)
			{
				break;
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("v{1}");

		// seg holds the newest sample first, so iterating it backwards writes samples from oldest
		// to newest.
		for (int c_s = seg.size(); c_s > 0; c_s--)
		{
			int idx = seg.get(c_s-1);
			SignalSample sample = samples.get(idx);

			CharSequence sigStr = NetworkUtils.getSignalStrengthString(sample.getStrength(), sample.getNetworkType());
			String ts = CodecUtils.toHex(sample.getTime());
			sb.append("i{").append(ts).append("}").append(sigStr);
		}

		return sb.toString();
	}

	private final class SignalSample
	{
		private long			timestamp;
		private SignalStrength	strength;
		private int				networkType;

		public SignalSample(long timestamp, SignalStrength strength, int networkType)
		{
			this.timestamp = timestamp;
			this.strength = strength;
			this.networkType = networkType;
		}

		public final long getTime()
		{
			return timestamp;
		}

		public final SignalStrength getStrength()
		{
			return strength;
		}

		public final int getNetworkType()
		{
			return networkType;
		}
	}
}
