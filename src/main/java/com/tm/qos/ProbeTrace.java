package com.tm.qos;

import com.tm.util.CellInfo;
import com.tm.util.CodecUtils;

import java.util.ArrayList;

public final class ProbeTrace {

	long						timestamp;
	long						bytesSent			= 0;
	long						bytesReceived		= 0;
	int							signalStrengthPercent;
	private ArrayList<CellEntry> entries			= new ArrayList<CellEntry>(2);

	public final void addEntry(CellInfo cell, String mobileNetworkCode, boolean primaryConnection,
			String signalStrengthString, int timeInTrace, int networkType) {
		CellEntry cellLog = new CellEntry();
		cellLog.cell.copyFrom(cell);
		cellLog.mccMnc = mobileNetworkCode;
		cellLog.primary = primaryConnection;
		cellLog.signalInfo = signalStrengthString;
		cellLog.relativeTime = timeInTrace;
		cellLog.networkType = networkType;
		cellLog.entryType = 2;
		this.entries.add(cellLog);
	}

	public final void appendTo(StringBuilder result) {
		result.append("Tp{");
		result.append("dt{" + CodecUtils.formatTimeWithOffset(timestamp) + "}");
		result.append("ssp{" + this.signalStrengthPercent + "}");
		if (this.bytesSent > 0 || this.bytesReceived > 0) {
			result.append("BP{" + this.bytesSent + "#" + this.bytesReceived + "}");
		}
		for (CellEntry entry : this.entries) {
			entry.appendTo(result);
		}
		this.entries.clear();
		result.append("}");
	}
}
