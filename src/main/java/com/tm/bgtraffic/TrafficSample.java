package com.tm.bgtraffic;

import com.tm.util.CellInfo;

import java.util.ArrayList;
import java.util.List;

public final class TrafficSample
{
	long timestamp;
	long rxBytes;
	long txBytes;
	CellInfo cell = null;
	boolean roaming = false;
	int signalLevel = 0;
	CharSequence signalStrengthInfo;
    long signalStrengthTime;
	String networkInfo = "";
	
	boolean flagged;
	
	List<Integer> uids = new ArrayList<Integer>(5);
	List<Integer> importances = new ArrayList<Integer>(5);
	List<Long> uidRxBytes = new ArrayList<Long>(5);
	List<Long> uidTxBytes = new ArrayList<Long>(5);
	
	public TrafficSample()
	{
		cell = new CellInfo();
	}
}
