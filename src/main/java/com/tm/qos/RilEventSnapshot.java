/*
 * Holds the RIL call events that fell into one time window and renders them as a brace-delimited
 * summary. The constructor keeps the lists and maps it is given. minAlertTime and minConnectTime
 * return the earliest timestamp, or -1 when the list is null or empty. buildSummary uses that -1
 * to decide whether to emit an AL/CT header followed by every raw time. Disconnect and fail causes
 * are written next to their timestamps with braces removed, so the text cannot break the record's
 * framing.
 */
package com.tm.qos;

import com.tm.util.CodecUtils;
import com.tm.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public final class RilEventSnapshot
{
	private ArrayList<Long>			alertTimes;
	private ArrayList<Long>			connectTimes;
	private HashMap<Long, String>	disconnectCauses;
	private HashMap<Long, String>	failCauses;

	public RilEventSnapshot(ArrayList<Long> alertTimes, ArrayList<Long> connectTimes,
			HashMap<Long, String> disconnectCauses, HashMap<Long, String> failCauses)
	{
		this.alertTimes = alertTimes;
		this.connectTimes = connectTimes;
		this.disconnectCauses = disconnectCauses;
		this.failCauses = failCauses;
	}

	/**
	 * Linear scan for the smallest time, e.g. [500, 300, 800] gives 300; -1 is the "no alerts"
	 * sentinel that buildSummary tests.
	 */
	private Long minAlertTime()
	{
		Long min = -1L;

		if (alertTimes == null)
		{
			return min;
		}
		else if (alertTimes.size() == 0)
		{
			return min;
		}

		min = alertTimes.get(0);
		for (Long t : alertTimes)
		{
			if (t < min)
			{
				min = t;
			}
		}

		return min;
	}

	public final Long minConnectTime()
	{
		Long min = -1L;

		if (connectTimes == null)
		{
			return min;
		}
		else if (connectTimes.size() == 0)
		{
			return min;
		}

		min = connectTimes.get(0);
		for (Long t : connectTimes)
		{
			if (t < min)
			{
				min = t;
			}
		}

		return min;
	}

	public final void appendSummary(StringBuilder sb)
	{
		sb.append("RLE{" + this.buildSummary() + "}");
	}

	private String buildSummary()
	{
		StringBuilder sb = new StringBuilder();

		// Each call to minAlertTime rescans the list; the header holds the earliest time, and the
		// rat entries that follow keep list order.
		if ((this.minAlertTime() != -1L))
		{
			sb.append("AL{" + CodecUtils.formatTimeWithOffset(this.minAlertTime()) + "}");

			for (Long r_al : this.alertTimes)
			{
				sb.append("rat{" + CodecUtils.formatTimeWithOffset(r_al) + "}");
			}

		}

		if ((this.minConnectTime() != -1L))
		{
			sb.append("CT{" + CodecUtils.formatTimeWithOffset(this.minConnectTime()) + "}");

			for (Long r_ct : this.connectTimes)
			{
				sb.append("rct{" + CodecUtils.formatTimeWithOffset(r_ct) + "}");
			}
		}

		if (this.disconnectCauses != null)
		{
			// Iterates in HashMap key order, which is unspecified, so rdc entries are not sorted
			// by time; entries with a null cause are omitted.
			for (Long r_dc : this.disconnectCauses.keySet())
			{
				String dCause = this.disconnectCauses.get(r_dc);
				if (dCause != null)
				{
					// Removing braces turns a cause such as "{16}" into "16" so it fits inside
					// rdc{time|cause}.
					sb.append("rdc{" + CodecUtils.formatTimeWithOffset(r_dc) + "|" + dCause.replace("{", "").replace("}", "") + "}");
				}
			}
		}

		if (this.failCauses != null)
		{
			for (Long r_fc : this.failCauses.keySet())
			{
				String fCause = this.failCauses.get(r_fc);
				if (fCause != null)
				{
					sb.append("rfc{" + CodecUtils.formatTimeWithOffset(r_fc) + "|" + fCause.replace("{", "").replace("}", "") + "}");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Unlike buildSummary, this loops over all four collections without null checks, so each must
	 * be non-null.
	 */
	public final void logEvents()
	{
		for (Long r_al : this.alertTimes)
		{
			new StringBuilder("RilAlertTime: ").append(DateFormatter.format(r_al.longValue()));
		}

		for (Long r_ct : this.connectTimes)
		{
			new StringBuilder("RilConnectTime: ").append(DateFormatter.format(r_ct.longValue()));
		}

		for (Long r_dc : this.disconnectCauses.keySet())
		{
			String dCause = this.disconnectCauses.get(r_dc);
			if (dCause != null)
			{
				new StringBuilder("RilDisconnect: - Time: ").append(DateFormatter.format(r_dc.longValue())).append(" - Cause: ").append(dCause.replace("{", "").replace("}", ""));
			}
		}

		for (Long r_fc : this.failCauses.keySet())
		{
			String fCause = this.failCauses.get(r_fc);
			if (fCause != null)
			{
				new StringBuilder("RilFail: - Time: ").append(DateFormatter.format(r_fc.longValue())).append(" - Cause: ").append(fCause.replace("{", "").replace("}", ""));
			}
		}
	}
}
