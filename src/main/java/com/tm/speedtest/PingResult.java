/*
 * Plain holder filled by PingParser; the four times stay 0.0 when not parsed.
 */
package com.tm.speedtest;

public final class PingResult {
    String host;
    String rawOutput;
    double minTime;
    double avgTime;
    double maxTime;
    double mdevTime;
    int errorCode;
    String errorMessage;
}
