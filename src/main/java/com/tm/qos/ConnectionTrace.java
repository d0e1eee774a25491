package com.tm.qos;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.util.CellInfo;
import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConnectionTrace implements Iterable<CellEntry> {

	private final class SignalSample {
		private long time;
		private SignalStrength signal;
		private int networkType;

		public SignalSample(long time, SignalStrength signal, int networkType) {
			super();
			this.time = time;
			this.signal = signal;
			this.networkType = networkType;
		}

		public final long getTime() {
			return this.time;
		}

		public final SignalStrength getSignal() {
			return this.signal;
		}

		public final int getNetworkType() {
			return this.networkType;
		}
	}

	int				type					= 0;
	int				status					= 0;
	long			lastDataTime;
	long			endTime;
	long			startTime;
	public int		state					= 0;
	int				signalStrength;
	int				wifiState;
	public int		dataUsage				= 0;
	int				dataRate				= 0;
	boolean			connectTimeFailed		= false;

	long			attachTime				= -1L;
	boolean			attachFailed			= false;

	String			prefix					= "";
	String			suffix					= "";
	CallLogEntry	cellLink;
	String			dataCallCause			= null;
	boolean			dataCallFailed			= false;
	String			failCause				= null;
	boolean			failCauseFlag			= false;
	int				mrCode					= 0;
	int				mrSubCode				= 0;
	ArrayList<CellEntry> cellEntries		= new ArrayList<>(3);
	StringBuilder	signalLog				= null;
	StringBuilder	errorLog				= null;
	StringBuilder	extraInfo				= null;
	String			debugDump				= null;
	private List<SignalSample>		samples	= null;
	private final int maxSamples			= 120;
	private final int maxSelected			= 30;
	private int sampleIndex;
	private boolean sampleWrapped;

	private TelephonyManager telephonyManager = null;


	public ConnectionTrace(CellInfo cellInfo, String mccMnc, boolean primary, int networkType) {
		CellEntry cellEntry = new CellEntry();
		cellEntry.cell.copyFrom(cellInfo);
		cellEntry.mccMnc = mccMnc;
		cellEntry.primary = primary;
		cellEntry.signalInfo = null;
		cellEntry.relativeTime = 0;
		cellEntry.networkType = networkType;
		cellEntry.entryType = 1;
		this.cellEntries.add(cellEntry);
		
		samples = new ArrayList<>(maxSamples);
		sampleIndex = 0;
		sampleWrapped = false;
		
		if (telephonyManager == null) {
			telephonyManager = CoreMediator.getTelephonyManager();
		}
	}

	public final boolean isTypeOne() {
		return (type & 0x0003) == 0x0001;
	}

	public final boolean isTypeTwo() {
		return (type & 0x0003) == 0x0002;
	}

	public final boolean isMobileData() {
		int mobileDataMask = (type & 0x0F00);
		return (mobileDataMask == 0x0200) || (mobileDataMask == 0x0300)
				|| (mobileDataMask == 0x0400);
	}

	public final void addSample(long time, SignalStrength signal) {
		if (samples == null)
			return;
		
		if (sampleIndex > 0 && (time - samples.get(sampleIndex - 1).getTime()) < 1000) {
			return;
		}

		SignalSample sample = new SignalSample(time, signal, telephonyManager.getNetworkType());
		// Overwrite the existing slot once the ring buffer has wrapped around
		if (sampleIndex < samples.size()) {
			samples.set(sampleIndex, sample);
		} else {
			samples.add(sampleIndex, sample);
		}
		sampleIndex++;

		if (sampleIndex == maxSamples) {
			sampleIndex = 0;
			sampleWrapped = true;
		}
	}
	
	private String buildSignalTrace() {
		@SuppressWarnings("boxing")
		ArrayList<Integer> selectedSamples = new ArrayList<>(maxSelected);
		@SuppressWarnings("boxing")
		Long timestampRef = new Long(0);
		
		for (int i = 0; i < maxSamples; i++) {
			if (sampleIndex <= 0) {
				if (sampleWrapped) {
					sampleIndex = maxSamples;
				} else {
					// No older samples left
					break;
				}
			}
			sampleIndex--;
			
			// Always append most recent samples
			if (i < 10) {
				selectedSamples.add(sampleIndex);
				timestampRef = new Long(samples.get(sampleIndex).getTime());
			} else {
				// Only add samples if there are at least 5 seconds between
				if ((timestampRef - samples.get(sampleIndex).getTime()) >= 5000) {
					selectedSamples.add(sampleIndex);
					timestampRef = new Long(samples.get(sampleIndex).getTime());
				}
			}
			
			if (selectedSamples.size() == maxSelected) {
				break;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("v{1}");
		for (int i = selectedSamples.size(); i > 0; i--) {
			SignalSample sample = samples.get(selectedSamples.get(i - 1));
			CharSequence signal = NetworkUtils.getSignalStrengthString(sample.getSignal(),
					sample.getNetworkType());
			signal.length();

			sb.append("i{" + CodecUtils.toHex(sample.getTime()) + "}");
			sb.append(signal);
		}
		
		return sb.toString();
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final CallLogEntry getCellLink() {
		return this.cellLink;
	}

	@Override
	public final Iterator<CellEntry> iterator() {
		return cellEntries.iterator();
	}

	public final void writeTo(StringBuilder dataBuilder, int reasonCode) {
		dataBuilder.append("T{");
		dataBuilder.append("dt{" + CodecUtils.formatTimeWithOffset(this.startTime) + "}");
		dataBuilder.append("ty{" + this.type + "}");
		dataBuilder.append("du{" + this.dataUsage + "}");
		dataBuilder.append("ra{" + reasonCode + "}");
		dataBuilder.append("ss{" + this.signalStrength + "}");
		
		if (dataRate > 0) {
			dataBuilder.append("dr{" + dataRate + "}");
		}
		
		dataBuilder.append(prefix);
		dataBuilder.append(suffix);
		
		// Add signal trace
		dataBuilder.append("SIt{" + buildSignalTrace() + "}");
		
		for (CellEntry cellEntry : cellEntries) {
			cellEntry.appendTo(dataBuilder);
		}

		dataBuilder.append("AL{" + attachTime + "}");
		dataBuilder.append("ALF{" + ((attachFailed) ? "1" : "0") + "}");

		dataBuilder.append("CT{" + Math.abs(endTime - startTime) + "}");
		dataBuilder.append("CTF{" + ((connectTimeFailed) ? "1" : "0") + "}");
		dataBuilder.append("DCT{" + (lastDataTime - startTime) + "}");

		if (this.dataCallCause != null) {
			dataBuilder.append("DC{" + this.dataCallCause + "}");
		}
		
		dataBuilder.append("DCF{" + ((dataCallFailed) ? "1" : "0") + "}");

		if (this.failCause != null) {
			dataBuilder.append("FC{" + this.failCause + "}");
		}
		dataBuilder.append("FCF{" + ((failCauseFlag) ? "1" : "0") + "}");

		boolean isUCDR = (type & 0x1000) == 0x1000;
		if (isUCDR) {
			dataBuilder.append("MR{" + mrCode + "#" + mrSubCode + "}");
		}
		if (signalLog != null && signalLog.length() > 1) {
			dataBuilder.append("s");
			dataBuilder.append(signalLog);
		}

		if (errorLog != null && errorLog.length() > 1) {
			dataBuilder.append("e");
			dataBuilder.append(errorLog);
		}

		dataBuilder.append("ws{" + wifiState + "}");

		if (extraInfo != null) {
			dataBuilder.append(extraInfo);
		}

		if (cellLink != null && cellLink.getTimestamp() > 0) {
			dataBuilder.append("cl{");
			dataBuilder.append(CodecUtils.formatTimeWithOffset(cellLink.getTimestamp()));
			dataBuilder.append("#");
			dataBuilder.append(cellLink.getNumber());
			dataBuilder.append("#");
			dataBuilder.append(cellLink.getType());
			dataBuilder.append("#");
			dataBuilder.append(cellLink.getDuration());
			dataBuilder.append("}");
			if (cellLink.getCallLogType() != null) {
				dataBuilder.append("cl_logtype{" + cellLink.getCallLogType() + "}");
			}
		}
		
		if (debugDump != null) {
			dataBuilder.append("sDebugRLdump{" + debugDump + "}");
		}

		dataBuilder.append("}");
	}

}
