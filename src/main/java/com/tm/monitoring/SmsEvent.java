package com.tm.monitoring;

/**
 * Number of SMS of one type and direction counted for a day.
 * Stored in the CdrStatistics table.
 */
public final class SmsEvent {
	public long timestamp;
	public int count;
	public int type;
	/** 0 outgoing, 1 incoming; the error code for type 4 */
	public int subtype;

	public SmsEvent(int type, int subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	public final int getValue() {
		return count;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final int getType() {
		return type;
	}

	public final int getDirection() {
		return subtype;
	}
}
