/*
 * Shared constants: a stage timeout table and an ICMP ping command sending five packets.
 */
package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;

public interface STConstants {
    int[] stageTimeouts = new int[] { 54000, 18000, 6000, 2000, 1000, 500, 0 };
    String[] pingCommands = new String[]{"ping", "-c 5", CoreMediator.getSettings().getSpeedTestConfig().getIcmpUrl()};
}
