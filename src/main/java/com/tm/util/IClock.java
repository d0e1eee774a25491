package com.tm.util;

/** Source of time, so that the monitors can be run against another clock. */
public interface IClock {

	/** @return the wall-clock time in ms */
	long now();

	/** @return the same as {@link #now()} */
	long currentTimeMillis();

	/** @return a monotonic time in ms, only to measure intervals */
	long uptime();
}
