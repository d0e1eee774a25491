package com.tm.qos;

import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;

/**
 * One phase of a call (before, during, after): when it started and ended, and the traffic counters, signal, Wi-Fi state
 * and service state at its start and end. The start values are taken when the record is made; the end values are the
 * next phase's start values.
 */
public abstract class CallRecord
{
  private final long timestamp;
  private final long referenceTime;
  private final CellInfoRecord cellInfo;
  private final int stateCode;
  private final String info;
  private final StringBuilder details;
  private final int extraCode;

  private long startTime = -1L;
  private long endTime = -1L;
  private long rxStart;
  private long rxEnd = -1L;
  private long txStart;
  private long txEnd = -1L;
  private int signalStart;
  private int signalEnd;
  private int wifiStart;
  private int wifiEnd = -1;
  private int serviceStateEnd = -1;

  public CallRecord(long timestamp, long referenceTime, CellInfoRecord cellInfo, int stateCode, String info, StringBuilder details, int extraCode)
  {
    this.timestamp = timestamp;
    this.referenceTime = referenceTime;
    this.cellInfo = cellInfo;
    this.stateCode = stateCode;
    this.info = info;
    this.details = details;
    this.extraCode = extraCode;

    this.rxStart = TrafficStats.getTotalRxBytes();
    this.txStart = TrafficStats.getTotalTxBytes();
    this.signalStart = cellInfo != null ? cellInfo.getSignalDbm() : 0;
    final WifiManager wifiManager = NetworkUtils.getWifiManager();
    this.wifiStart = wifiManager != null ? wifiManager.getWifiState() : -1;
  }

  public void logSummary(String text)
  {
    StringBuilder message = new StringBuilder();
    message.append(text).append(": ");
    appendState(message, "start");
    appendState(message, "end");
  }

  /** Appends {@code start{..}} (time, state, cell, start values) or {@code end{..}} (end time and values). */
  protected void appendState(StringBuilder builder, String which)
  {
    builder.append(which).append("{");
    if ("end".equals(which))
    {
      builder.append(CodecUtils.formatTimeWithOffset(this.endTime)).append("#");
      builder.append(this.rxEnd).append("#").append(this.txEnd).append("#").append(this.signalEnd).append("#");
      builder.append(this.wifiEnd).append("#").append(this.serviceStateEnd);
    } else {
      builder.append(CodecUtils.formatTimeWithOffset(this.timestamp)).append("#");
      builder.append(CodecUtils.formatTimeWithOffset(this.startTime)).append("#");
      builder.append(this.referenceTime).append("#").append(this.stateCode).append("#");
      builder.append(this.info == null ? "" : this.info).append("#").append(this.extraCode).append("#");
      builder.append(this.rxStart).append("#").append(this.txStart).append("#").append(this.signalStart).append("#");
      builder.append(this.wifiStart).append("#").append(this.stateCode);
      if (this.cellInfo != null)
        this.cellInfo.appendTo(builder);
      if (this.details != null)
        builder.append("d{").append(this.details).append("}");
    }
    builder.append("}");
  }

  public final long getStartTime() {
    return this.startTime;
  }

  public final void setStartTime(long time) {
    this.startTime = time;
  }

  public final long getEndTime() {
    return this.endTime;
  }

  public final void setEndTime(long time) {
    this.endTime = time;
  }

  /** @return the phase's length in seconds, 0 while it lasts */
  public final long getDuration() {
    if (this.endTime < this.startTime || this.startTime < 0L)
      return 0L;
    return Math.round((this.endTime - this.startTime) / 1000.0F);
  }

  public final long getRxStart() {
    return this.rxStart;
  }

  public final void setRxEnd(long bytes) {
    this.rxEnd = bytes;
  }

  public final long getTxStart() {
    return this.txStart;
  }

  public final void setTxEnd(long bytes) {
    this.txEnd = bytes;
  }

  public final int getSignalStart() {
    return this.signalStart;
  }

  public final void setSignalEnd(int dbm) {
    this.signalEnd = dbm;
  }

  public final int getWifiStart() {
    return this.wifiStart;
  }

  public final void setWifiEnd(int state) {
    this.wifiEnd = state;
  }

  public final int getServiceStateStart() {
    return this.stateCode;
  }

  public final void setServiceStateEnd(int state) {
    this.serviceStateEnd = state;
  }
}
