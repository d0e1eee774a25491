package com.tm.util;

import android.location.Location;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;

import java.util.Date;

/**
 * The device, app and network blocks that head the messages and the speed-test report, in the key{value} notation.
 */
public final class DeviceReport {

	/**
	 * @return {@code dev{..}} (time, device, OS, app, id, network), with full also the screen
	 */
	public static String buildReport(final boolean full, final Date now) {
		final StringBuilder sb = new StringBuilder("dev{v{1}");
		sb.append("t{").append(CodecUtils.formatDate(now)).append("}");
		sb.append("m{").append(Build.MANUFACTURER).append("#").append(Build.MODEL).append("}");
		sb.append("os{").append(Build.VERSION.SDK_INT).append("#").append(Build.VERSION.RELEASE).append("}");
		sb.append("app{").append(CoreMediator.getPackageName()).append("#").append(CoreMediator.getVersionCode()).append("}");
		sb.append("id{").append(Preferences.getRandomId1()).append("}");
		final TelephonyManager tm = CoreMediator.getTelephonyManager();
		if (tm != null) {
			sb.append("net{").append(tm.getNetworkOperator()).append("#").append(Preferences.updateSimInfo(tm).simOperator);
			sb.append("#").append(NetworkUtils.isRoaming() ? 1 : 0).append("#").append(tm.getNetworkType()).append("}");
		}
		if (full) {
			try {
				sb.append("scr{").append(NetworkUtils.getScreenResolution()).append("}");
			} catch (final Exception e) {
				CoreMediator.logError(e);
			}
		}
		return sb.append("}").toString();
	}

	/** @return the short header of a message sent again from the queue: {@code hdr{time#id}} */
	public static String buildHeader(final Date now) {
		return "hdr{" + CodecUtils.formatDate(now) + "#" + Preferences.getRandomId1() + "}";
	}

	/** @return the serving cell, with the network operator in front when withOperator */
	public static String describeCellLocation(final CellLocation location, final boolean withOperator) {
		final CellInfo cell = new CellInfo();
		cell.update(location);
		if (!withOperator) {
			return cell.toString();
		}
		final TelephonyManager tm = CoreMediator.getTelephonyManager();
		final String operator = tm != null ? tm.getNetworkOperator() : null;
		return (operator != null ? operator : "") + "|" + cell;
	}

	/**
	 * Appends {@code tag{time#operator#networkType#dBm#signalAge#coordinates#accuracy#provider#connected#wifi}} and the
	 * signal strength record.
	 */
	public static void appendConnectivityState(final StringBuilder sb, final String tag, final SignalStrength signal,
			final long signalTime, final int networkType, final Location location) {
		final long now = System.currentTimeMillis();
		final TelephonyManager tm = CoreMediator.getTelephonyManager();
		final String operator = tm != null ? tm.getNetworkOperator() : null;
		sb.append(tag).append("{").append(CodecUtils.formatTimeWithOffset(now)).append("#");
		sb.append(operator != null ? operator : "").append("#").append(networkType).append("#");
		if (signal != null) {
			sb.append(NetworkUtils.getSignalStrengthDbm(signal, networkType)).append("#").append(now - signalTime).append("#");
		} else {
			sb.append("#-1#");
		}
		if (location != null) {
			sb.append(CodecUtils.packCoordinates(location.getLatitude(), location.getLongitude())).append("#");
			sb.append(location.hasAccuracy() ? (int) location.getAccuracy() : -1).append("#").append(location.getProvider()).append("#");
		} else {
			sb.append("0#-1##");
		}
		sb.append(NetworkUtils.isNetworkConnected() ? 1 : 0).append("#").append(NetworkUtils.isWifiConnected() ? 1 : 0);
		sb.append("}");
		if (signal != null) {
			sb.append(NetworkUtils.getSignalStrengthString(signal, networkType));
		}
	}
}
