/*
 * Holder for the SIM operator code, name and country ISO that updateSimInfo fills.
 */
package com.tm.d.prefs;

public final class SimInfo {
	public String simOperator;
	public String simOperatorName;
	public String simCountryIso;
	public final long cacheAgeMillis = 60 * 60 * 1000; // one hour
}
