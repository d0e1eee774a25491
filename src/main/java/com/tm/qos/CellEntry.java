package com.tm.qos;

import com.tm.util.CellInfo;

public final class CellEntry {

	CellInfo					cell				= new CellInfo();
	String						mccMnc				= null;
	boolean						primary				= false;
	String						signalInfo			= null;
	int							relativeTime		= 0;
	int							networkType			= 0;
	int							entryType			= 0x0;

	@Override
	public final String toString() {
		return "MCC/MNC: " + this.mccMnc + "Cell: " + this.cell.toString() + " Signal: "
				+ this.signalInfo + " Time[sec rel. to start]:" + relativeTime + " NetworkType: "
				+ networkType;
	}

	public final void appendTo(StringBuilder dataBuilder) {
		dataBuilder.append("H{");
		dataBuilder.append(this.mccMnc);
		if (this.primary) {
			dataBuilder.append("#1#");
		} else {
			dataBuilder.append("#0#");
		}
		dataBuilder.append(relativeTime + "|");
		dataBuilder.append(this.cell.toString() + "|");
		if (this.signalInfo != null) {
			dataBuilder.append(this.signalInfo);
		}
		dataBuilder.append("|" + this.networkType);
		dataBuilder.append("|" + this.entryType);
		dataBuilder.append("}");
	}
}
