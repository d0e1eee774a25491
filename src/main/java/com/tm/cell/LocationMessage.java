package com.tm.cell;

import android.location.GpsStatus;
import android.location.Location;
import android.telephony.CellLocation;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.util.CodecUtils;
import com.tm.util.DeviceReport;
import com.tm.wifi.WifiMonitor;

/**
 * The location trace: each location fix with the GPS state, the serving cell and the Wi-Fi seen at that moment,
 * sent as metadata "Loc" ({@code e{time#coordinates#accuracy#provider#speed#gps}c{cell}wi{..}}).
 */
public final class LocationMessage implements TMMessage {

	private final WifiMonitor wifiMonitor;
	private int gpsState = 0;

	public LocationMessage(final WifiMonitor wifiMonitor) {
		this.wifiMonitor = wifiMonitor;
	}

	public final void onGpsStatusChanged(final int event) {
		if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			gpsState = event;
		}
	}

	public final void onLocation(final Location location) {
		if (location == null) {
			return;
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("e{").append(CodecUtils.formatTimeWithOffset(location.getTime())).append('#');
		sb.append(CodecUtils.packCoordinates(location.getLatitude(), location.getLongitude())).append('#');
		sb.append(location.hasAccuracy() ? (int) location.getAccuracy() : -1).append('#');
		sb.append(location.getProvider()).append('#');
		sb.append(location.hasSpeed() ? (int) location.getSpeed() : -1).append('#');
		sb.append(gpsState).append('}');
		final CellLocation cellLocation = CoreMediator.getCellLocation(CoreMediator.getTelephonyManager());
		if (cellLocation != null) {
			sb.append("c{").append(DeviceReport.describeCellLocation(cellLocation, false)).append('}');
		}
		final StringBuilder wifi = wifiMonitor != null ? wifiMonitor.buildScanSummary() : null;
		if (wifi != null) {
			sb.append(wifi);
		}
		final CoreMediator mediator = CoreMediator.getInstance();
		if (mediator != null) {
			mediator.sendMetadata(getText(), sb.toString());
		}
	}

	@Override
	public final String getTitle() {
		return "v{1}";
	}

	@Override
	public final String getText() {
		return "Loc";
	}

	@Override
	public final TMMessage.CallBack getCallBack() {
		return null;
	}
}
