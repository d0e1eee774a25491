/*
 * Keeps a bounded, rate-limited history of timestamped integer values and turns it into a
 * brace-delimited text record. addSample writes into a ring of up to 100 slots: it appends until
 * the list is full, then overwrites from the start. It drops any sample that comes less than a
 * second after the one just before the cursor. serialize emits the stored samples in list order,
 * which is no longer chronological once the ring has wrapped.
 */
package com.tm.qos;

import com.tm.util.CodecUtils;

import java.util.ArrayList;
import java.util.List;

public final class IntSampleHistory
{
	/** The history of samples */
	protected List<Sample> samples;

	/** The maximum number of samples kept in history */
	private final int capacity = 100;

	/** The write cursor */
	private int idx = 0;

	/** Flag indicating whether the history array is full */
	private boolean full = false;

	public IntSampleHistory()
	{
		samples = new ArrayList<Sample>(capacity);
	}

	public final void addSample(long t, int value)
	{
		if (samples == null)
		{
			return;
		}

		// enforce a sampling limit!
		if ((idx > 0) && t-samples.get(idx-1).getTime()<1000L)
		{
			// Drops a sample taken under 1000 ms after the previous write, e.g. t=5400 after 4700;
			// the check is skipped while idx is 0.
			return;
		}

		Sample sample = new Sample(t, value);

		if (full)
		{
			// Before the ring is full, idx always equals the list size, so add appends; after
			// that, set replaces the oldest sample.
			samples.set(idx, sample);
		}
		else
		{
			samples.add(idx, sample);
		}
		idx++;

		if (idx == capacity)
		{
			// Wrapping the cursor and setting full together switch later writes from add to set.
			idx = 0;
			full = true;
		}
	}

	public final String serialize()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("v{1}");

		for (Sample sample : samples)
		{
			sb.append("ss{").append(CodecUtils.toHex(sample.getTime())).append("|").append(sample.getValue()).append("}");
		}

		return sb.toString();
	}

	private final class Sample
	{
		private long	timestamp;
		private int		value;

		public Sample(long timestamp, int value)
		{
			this.timestamp = timestamp;
			this.value = value;
		}

		public final long getTime()
		{
			return timestamp;
		}

		public final int getValue()
		{
			return value;
		}
	}
}
