/*
 * Holds one call record (time, duration, type and number) plus an optional log type label.
 * appendTo serializes the record as a compact CLE{...} token into a caller's buffer.
 */
package com.tm.qos;

import com.tm.util.CodecUtils;
import com.tm.util.DateFormatter;

public final class CallLogEntry {
	
	private long timestamp;
	private int duration;
	private int type;
	private String number;
	private String callLogType;
	private final String logTag = "RO.CALLLOG.ENTRY";
	
	public CallLogEntry(long timestamp, int duration, int type, String number) {
		this.timestamp = timestamp;
		this.duration = duration;
		this.type = type;
		this.number = number;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public final int getDuration() {
		return duration;
	}
	
	public final int getType() {
		return type;
	}
	
	public final String getNumber() {
		return number;
	}
	
	public final void setCallLogType(String s) {
		this.callLogType = s;
	}
	
	public final String getCallLogType() {
		return this.callLogType;
	}

	public final void describe() {
		final StringBuilder buf = new StringBuilder();
		buf.append("Timestamp: ").append(DateFormatter.format(timestamp));
		buf.append(" Duration: ").append(duration);
		buf.append(" s Type: ").append(type);
		buf.append(" Number: ").append(number);
	}
	
	/**
	 * Writes CLE{time#type#duration}, with the time formatted by formatTimeWithOffset. For type 1
	 * and duration 30 the tail is #1#30}. cl_logtype{...} follows only when a log type was set.
	 * The number is never written.
	 */
	public final void appendTo(final StringBuilder output) {
		final StringBuilder buf = new StringBuilder();
		buf.append("CLE{");
		buf.append(CodecUtils.formatTimeWithOffset(timestamp));
		buf.append("#");
		buf.append(type);
		buf.append("#");
		buf.append(duration);
		buf.append("}");
		if (callLogType != null)
			buf.append("cl_logtype{" + callLogType + "}");
		output.append(buf.toString());
	}
}
