/*
 * Builds text records about service-state transitions, each with the latest cell data and a Wi-Fi
 * scan summary, and collects them in a buffer. The buffer is sent as Ser metadata once service
 * returns after an outage longer than two minutes; shorter outages drop it. appendRecord writes
 * some records at once. sendRecord posts others to the handler, and handleMessage completes them
 * 10 s later, so their cell part reflects the state at that time. onCellLocationChanged keeps the
 * cell fields current for both paths.
 */
package com.tm.qos;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.util.CellInfo;
import com.tm.util.CodecUtils;
import com.tm.wifi.WifiMonitor;

public final class ServiceStateLogger
  implements Handler.Callback, TMMessage
{
  private final WifiMonitor monitor;

  /**
   * Created with this object as its callback on the constructing thread's Looper, so that thread
   * must have one.
   */
  private final Handler handler;

  private final TelephonyManager telephonyManager;

  /**
   * Holds finished records between sends; cleared after a send or after a short outage.
   */
  private final StringBuilder buffer;
  private String cellInfo;
  private boolean cellRegistered;
  private long lastCellTime;
  private final CellInfo cellCache;
  /**
   * Elapsed-realtime at which service was last lost from the in-service state.
   */
  private long stateChangeTime;
  /**
   * Previous ServiceState value. It starts at 0 (in service) by field default, and is -1 while the
   * SIM is not ready, so the next callback matches no transition.
   */
  private int lastServiceState;

  public ServiceStateLogger(WifiMonitor monitor)
  {
    this.monitor = monitor;
    this.telephonyManager = CoreMediator.getTelephonyManager();
    this.handler = new Handler(this);
    this.buffer = new StringBuilder(1000);
    this.cellCache = new CellInfo();
  }

  /**
   * Writes a complete record: TAG{dt{now}c{cell|registered 1 or 0|cell time|cell cache|network
   * type}, then the scan summary and a closing brace.
   */
  private void appendRecord(StringBuilder builder, String tag)
  {
    builder.append(tag).append("{");
    StringBuilder part = new StringBuilder();
    part.append("dt{");
    part.append(CodecUtils.formatTimeWithOffset(System.currentTimeMillis()));
    part.append("}");
    builder.append(part.toString());

    part = new StringBuilder();
    part.append("c{");
    part.append(this.cellInfo).append("|");
    if (this.cellRegistered)
      part.append("1").append("|");
    else {
      part.append("0").append("|");
    }

    part.append(CodecUtils.formatTimeWithOffset(this.lastCellTime)).append("|");
    part.append(this.cellCache.toString()).append("|");
    part.append(String.valueOf(this.telephonyManager.getNetworkType()));
    part.append("}");
    builder.append(part.toString());
    part = this.monitor.buildScanSummary();
    if (part != null)
      builder.append(part);
    builder.append("}");
  }

  /**
   * Starts a record with only the tag, time and scan summary, and posts it with what = 1 and arg1
   * = the send flag, delayed 10,000 ms; handleMessage adds the cell part and closes the record.
   */
  private void sendRecord(String tag, boolean send)
  {
    StringBuilder record = new StringBuilder();
    record.append(tag).append("{");

    StringBuilder timePart = new StringBuilder();
    timePart.append("dt{");
    timePart.append(CodecUtils.formatTimeWithOffset(System.currentTimeMillis()));
    timePart.append("}");
    record.append(timePart.toString());
    StringBuilder scanSummary = this.monitor.buildScanSummary();
    if (scanSummary != null)
      record.append(scanSummary);
    int sendFlag = send ? 1 : 0;
    Message message = Message.obtain(this.handler, 1, sendFlag, 0, record);
    this.handler.sendMessageDelayed(message, 10000L);
  }

  public final void handleServiceState(ServiceState state)
  {
    try {
      if (this.telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
      {
        this.lastServiceState = -1;
        return;
      }
      // States follow ServiceState: 0 in service, 1 out of service, 2 emergency only. Losing
      // service from 0 marks the outage start and records FSL (going to 1) or LNS (going to 2);
      // moves between 1 and 2 record the other tag.
      if ((state.getState() == 1) && (this.lastServiceState == 0))
      {
        this.stateChangeTime = SystemClock.elapsedRealtime();
        appendRecord(this.buffer, "FSL");
      }
      else if ((state.getState() == 2) && (this.lastServiceState == 1))
      {
        sendRecord("LNS", false);
      }
      else if ((state.getState() == 1) && (this.lastServiceState == 2))
      {
        appendRecord(this.buffer, "FSL");
      }
      else if ((state.getState() == 2) && (this.lastServiceState == 0))
      {
        appendRecord(this.buffer, "LNS");
        this.stateChangeTime = SystemClock.elapsedRealtime();
      }
      else if ((state.getState() == 0) && ((this.lastServiceState == 1) || (this.lastServiceState == 2)))
      {
        // On return to service, an outage over 120,000 ms posts an FS record whose handling sends
        // the buffer; a shorter outage discards what was buffered.
        if (SystemClock.elapsedRealtime() - this.stateChangeTime > 120000L)
        {
          sendRecord("FS", true);
        }
        else {
          this.buffer.delete(0, this.buffer.length());
        }
      }

      this.lastServiceState = state.getState();
    } catch (Exception e) {
      CoreMediator.logError(e);
    }
  }

  /**
   * Ignores locations with no usable identity (GSM cid and lac both <= 0; CDMA base station,
   * network and system ids all <= 0) and all other location types, so the last valid cell stays
   * cached.
   */
  public final void onCellLocationChanged(CellLocation location, String cellInfo, boolean registered)
  {
    try
    {
      if ((location != null) && ((location instanceof GsmCellLocation)))
      {
        GsmCellLocation gsmLocation = (GsmCellLocation)location;
        if ((gsmLocation.getCid() <= 0) && (gsmLocation.getLac() <= 0)) {
          return;
        }
        this.cellCache.update(gsmLocation);
        this.cellInfo = cellInfo;
        this.cellRegistered = registered;
        this.lastCellTime = System.currentTimeMillis();
      }
      else if ((location != null) && ((location instanceof CdmaCellLocation)))
      {
        CdmaCellLocation cdmaLocation = (CdmaCellLocation)location;
        if ((cdmaLocation.getBaseStationId() <= 0) && (cdmaLocation.getNetworkId() <= 0) && (cdmaLocation.getSystemId() <= 0)) {
          return;
        }
        this.cellCache.update(cdmaLocation);
        this.cellInfo = cellInfo;
        this.cellRegistered = registered;
        this.lastCellTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
      CoreMediator.logError(e);
    }
  }

  @Override
  public final String getText()
  {
    return "Ser";
  }

  @Override
  public final String getTitle()
  {
    return "v{1}";
  }

  @Override
  public final TMMessage.CallBack getCallBack()
  {
    return null;
  }

  /**
   * Only what = 1 is handled: the record gets its cell part and both closing braces and joins the
   * buffer, and with arg1 = 1 the whole buffer is sent and emptied. Returning false leaves the
   * message to the Handler's own handleMessage as well.
   */
  @Override
  public final boolean handleMessage(Message message)
  {
    try
    {
      switch (message.what)
      {
      case 1:
        StringBuilder record = (StringBuilder)message.obj;
        record.append("c{");
        appendCellInfo(record);
        StringBuilder closedRecord = record.append("}").append("}");

        this.buffer.append(closedRecord);
        if (message.arg1 == 1)
        {
          CoreMediator.getInstance().sendMetadata("Ser", this.buffer.toString());
          this.buffer.delete(0, this.buffer.length());
        }

        break;
      }

    } catch (Exception e) {
      CoreMediator.logError(e);
    }
    return false;
  }

  private void appendCellInfo(StringBuilder builder) {
    builder.append(this.cellInfo).append("|");
    if (this.cellRegistered)
      builder.append("1").append("|");
    else {
      builder.append("0").append("|");
    }

    builder.append(CodecUtils.formatTimeWithOffset(this.lastCellTime)).append("|");
    builder.append(this.cellCache.toString()).append("|");
    builder.append(String.valueOf(this.telephonyManager.getNetworkType()));
  }

  /**
   * Returns the current cell part alone, without tag or braces.
   */
  public final String getRecord()
  {
    StringBuilder builder = new StringBuilder();
    appendCellInfo(builder);
    return builder.toString();
  }
}
