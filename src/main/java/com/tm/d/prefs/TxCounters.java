/*
 * Four int counters, starting at zero, that saveCounters writes under tx keys.
 */
package com.tm.d.prefs;

public final class TxCounters {
	public int number = 0;
	public int failed = 0;
	public int success = 0;
	public int dropped = 0;
}
