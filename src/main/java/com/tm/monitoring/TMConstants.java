/*
 * Speedtest broadcast action, prefixed with the package name when the interface initialises.
 */
package com.tm.monitoring;

public interface TMConstants {
    public static final String AM_SPEEDTEST_ACTION = CoreMediator.getPackageName()+".AMSpeedtest";
}
