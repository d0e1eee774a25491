/*
 * Holds start and current receive and transmit byte counts, using -1 to mean not yet set; the
 * getters report an unset count as 0.
 */
package com.tm.netstats;

public final class ByteCounters {

	public long	startRx;
	public long	startTx;
	public long	rxBytes;
	public long	txBytes;

	public ByteCounters() {
		reset();
	}//ByteCounters

	public final void reset() {
		startRx = -1;
		startTx = -1;
		rxBytes = -1;
		txBytes = -1;
	}//reset

	public final long getRxBytes() {
		return rxBytes >= 0 ? rxBytes : 0;
	}//getRxBytes

	public final long getTxBytes() {
		return txBytes >= 0 ? txBytes : 0;
	}//getTxBytes

}//ByteCounters
