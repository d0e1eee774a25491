/*
 * Keeps the latest battery readings in static fields, which update() refreshes from a
 * battery-changed style Intent. It reports two events to one registered listener: a change of
 * charging status, and a drop of more than 10 level points below the highest recent level. The
 * getters and both string builders read the same shared fields, so they show whatever the last
 * update() stored.
 */
package com.tm.monitoring;

import android.content.Intent;
import android.os.BatteryManager;

public final class BatteryInfo {

	public interface OnBatteryStateListener {
		public void onStatusChanged(int status);
		public void onLevelDropped();
	}
	
    private static int status;
	private static float voltage, temperature;
	/**
	 * levelBaseline uses -111 to mean "not set yet". lastStatus starts as unknown, so the first
	 * update that carries a known status fires onStatusChanged.
	 */
	private static int level, levelBaseline = -111, lastStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private static String technology;
	private static int health, plugged;
	private static OnBatteryStateListener listener;

	/**
	 * Only one listener is held: each call replaces the previous one, and null turns the callbacks
	 * off.
	 */
	public static void setListener(final OnBatteryStateListener newListener) {
		BatteryInfo.listener = newListener;
	}
	
	public static int getLevel() {
		return level;
	}

	public static int getStatus() {
	    return status;
	}

	public static int getPlugged() {
	    return plugged;
	}
	
    public static void update(final Intent bi) {
		try {
			level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			// The voltage extra is divided by 1000 and the temperature extra by 10, so 4150
			// becomes 4.15 and 285 becomes 28.5.
			voltage = bi.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;
			temperature = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
			technology = bi.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

			status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			health = bi.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            plugged = bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if (lastStatus != status) {
				if (listener != null) {
					listener.onStatusChanged(status);
				}
				lastStatus = status;
			}
            // The baseline follows the highest level seen since the last drop event. Example: with
            // baseline 80, level 69 gives 11 > 10, so onLevelDropped fires and the baseline resets
            // to 69. Level 70 gives a difference of 10 and does not fire.
            if (levelBaseline == -111 || level > levelBaseline) {
            	levelBaseline = level;
            }
			if (levelBaseline - level > 10) {
				if (listener != null) {
					listener.onLevelDropped();
				}
				levelBaseline = level;
			}
		} catch (Exception e) {
    		CoreMediator.logError(e);
        }
	}

    /**
     * Builds a labelled dump of the stored readings. technology is read in update() but is not
     * printed here.
     */
    public static StringBuilder toVerboseString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("bi{");
        try {
        	sb.append("level{" + level + "}");
        	sb.append("status{" + status + "}");
        	sb.append("plug{" + plugged + "}");
        	sb.append("volt{" + voltage + "}");
        	sb.append("temp{" + temperature + "}");
        	sb.append("health{" + health + "}");
        	sb.append("}");
        } catch (Exception e) {
            sb.append("}");
            new StringBuilder("Exception: ").append(e.getMessage()).append(": ").append(e.getStackTrace()[0]);
		}
        return sb;
    }

    /**
     * Gives the same readings as toVerboseString, pipe-separated in the same order without labels.
     */
    public static StringBuilder toCompactString() {
        final StringBuilder sb = new StringBuilder();
        try {
            sb.append("bi{");
            sb.append(level + "|");
            sb.append(status + "|");
            sb.append(plugged + "|");
            sb.append(voltage + "|");
            sb.append(temperature + "|");
            sb.append(health);
            sb.append("}");
        } catch (Exception e) {
            sb.append("}");
            new StringBuilder("Exception: ").append(e.getMessage()).append(": ").append(e.getStackTrace()[0]);
        }
        return sb;
    }
}
