package com.tm.bgtraffic;

import java.util.ArrayList;
import java.util.Iterator;

public final class SampleBuffer implements Iterable<TrafficBurst>
{
	final ArrayList<TrafficBurst> bursts = new ArrayList<TrafficBurst>(5);
	final ArrayList<TrafficSample> samples = new ArrayList<TrafficSample>(100);
	int blockStart = 0;
		
	@Override
	public final Iterator<TrafficBurst> iterator()
	{
		return bursts.iterator();
	}
}
