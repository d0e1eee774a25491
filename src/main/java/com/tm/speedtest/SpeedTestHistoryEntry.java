package com.tm.speedtest;

import com.tm.stlib.ROSTHistoryEntry;

/**
 * History entry for speed test results.
 */
public final class SpeedTestHistoryEntry extends ROSTHistoryEntry {
    private double downloadSpeed;
    private double uploadSpeed;
    private double latency;
    private double jitter;
    private double packetLoss;
    private double maxLatency;
    private int duration;
    private String serverName = "";
    private int sentCount;
    private int receivedCount;
    private int errorCount = 0;
    private int retryCount = 0;
    private int timeoutCount = 0;
    private int serverId;

    public final int getServerId() {
        return serverId;
    }

    public final void setServerId(int id) {
        serverId = id;
    }

    public final int getDuration() {
        return duration;
    }

    public final void setDuration(int seconds) {
        duration = seconds;
    }

    public final String getServerName() {
        return serverName;
    }

    public final void setServerName(String name) {
        serverName = name;
    }

    public final int getSentCount() {
        return sentCount;
    }

    public final void setSentCount(int count) {
        sentCount = count;
    }

    public final int getReceivedCount() {
        return receivedCount;
    }

    public final void setReceivedCount(int count) {
        receivedCount = count;
    }

    public final int getErrorCount() {
        return errorCount;
    }

    public final void setErrorCount(int count) {
        errorCount = count;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int count) {
        retryCount = count;
    }

    public final void setTimeoutCount(int count) {
        timeoutCount = count;
    }

    public final int getTimeoutCount() {
        return timeoutCount;
    }

    public final double getDownloadSpeed() {
        return downloadSpeed;
    }

    public final void setDownloadSpeed(double speed) {
        downloadSpeed = speed;
    }

    public final double getUploadSpeed() {
        return uploadSpeed;
    }

    public final void setUploadSpeed(double speed) {
        uploadSpeed = speed;
    }

    public final double getLatency() {
        return latency;
    }

    public final void setLatency(double latencyValue) {
        latency = latencyValue;
    }

    public final double getJitter() {
        return jitter;
    }

    public final void setJitter(double jitterValue) {
        jitter = jitterValue;
    }

    public final double getPacketLoss() {
        return packetLoss;
    }

    public final void setPacketLoss(double loss) {
        packetLoss = loss;
    }

    public final double getMaxLatency() {
        return maxLatency;
    }

    public final void setMaxLatency(double maxLatencyValue) {
        maxLatency = maxLatencyValue;
    }
}
