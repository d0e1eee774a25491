/*
 * Collects the measurements of one phone call in three phase records, for before, during and after
 * the call, and serializes them with redial and duration data into one T{...} text record. Each
 * phase setter stamps its record with the current time through toSessionTime. The in-call and
 * post-call setters also close the latest earlier phase by copying the new phase's start values
 * into its end values, so the phases should be set in pre, in, post order. checkSameMsisdn
 * compares this call's number with an earlier one and sets the redial fields that appendTo writes;
 * appendTo also stores the post-call time and the number in Preferences.
 */
package com.tm.qos;

import android.os.SystemClock;

import com.tm.d.prefs.Preferences;
import com.tm.util.CodecUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class CallTracker
{
  /**
   * Only onCallEnded iterates this list, without a null check, so it must be set before that call.
   */
  private ArrayList<CallLogEntry> callLogEntries = null;
  private String debugDump = null;

  /**
   * 0 when no comparison was made or the result was inconclusive, 1 when checkSameMsisdn found the
   * same number, 2 when it found a different one; only 1 adds the TR field in appendTo.
   */
  private int redialFlag = 0;
  /**
   * Seconds between the earlier call and this call's start; stays -1 unless redialFlag is 1.
   */
  private int redialTimespan = -1;
  /**
   * -1 until setCallStatus is called; this class only stores and returns it.
   */
  private int callStatus;

  private Counter callType;

  private RilEventSnapshot redialInfo;

  private PreCallRecord preCall;
  private InCallRecord inCall;
  private PostCallRecord postCall;

  private CallLogEntry previousCall;

  /**
   * Wall-clock and elapsed-realtime readings taken together in the constructor; toSessionTime uses
   * the pair as its anchor.
   */
  private long creationTime;
  private long creationElapsedTime;

  public CallTracker()
  {
    this.preCall = null;
    this.inCall = null;
    this.postCall = null;
    this.callType = new Counter();

    this.redialInfo = null;
    this.previousCall = null;

    this.creationTime = System.currentTimeMillis();
    this.creationElapsedTime = SystemClock.elapsedRealtime();

    this.callStatus = -1;
  }

  public final PreCallRecord getPreCall()
  {
    return this.preCall;
  }

  /**
   * The record must be non-null; it gets the current session time as its start.
   */
  public final void setPreCall(PreCallRecord record)
  {
    this.preCall = record;
    this.preCall.setStartTime(toSessionTime(SystemClock.elapsedRealtime()));
  }

  public final InCallRecord getInCall()
  {
    return this.inCall;
  }

  /**
   * If a pre-call record exists, it is closed with this record's start values, so the pre-call
   * record must be set before this one.
   */
  public final void setInCall(InCallRecord record)
  {
    this.inCall = record;
    this.inCall.setStartTime(toSessionTime(SystemClock.elapsedRealtime()));
    if (this.preCall != null)
      copyCallState(this.preCall, this.inCall);
  }

  public final PostCallRecord getPostCall()
  {
    return this.postCall;
  }

  /**
   * Closes the in-call record if there is one, otherwise the pre-call record, with this record's
   * start values; with neither, only the start time is set.
   */
  public final void setPostCall(PostCallRecord record)
  {
    this.postCall = record;
    long sessionTime = toSessionTime(SystemClock.elapsedRealtime());
    this.postCall.setStartTime(sessionTime);
    if (this.inCall == null)
    {
      if (this.preCall != null)
        copyCallState(this.preCall, this.postCall);
      return;
    }
    copyCallState(this.inCall, this.postCall);
  }

  public final void setPreviousCall(CallLogEntry entry)
  {
    this.previousCall = entry;
  }

  /**
   * Prefers the number of the previous call-log entry over the pre-call record's number; returns
   * null when neither is set.
   */
  public final String getMsisdn()
  {
    if (this.previousCall != null)
      return this.previousCall.getNumber();
    if (this.preCall != null)
      return this.preCall.getNumber();
    return null;
  }

  /**
   * Start of the earliest phase present: pre-call first, then in-call, else -1.
   */
  public final long getCallStartTime()
  {
    if (this.preCall == null)
    {
      if (this.inCall == null)
        return -1L;
      return this.inCall.getStartTime();
    }

    return this.preCall.getStartTime();
  }

  public final long getPostCallTime()
  {
    if (this.postCall == null)
      return -1L;

    return this.postCall.getStartTime();
  }

  public final void setCallLogEntries(ArrayList<CallLogEntry> entries)
  {
    this.callLogEntries = entries;
  }

  public final void setRedialInfo(RilEventSnapshot snapshot)
  {
    this.redialInfo = snapshot;
  }

  /**
   * Returns seconds derived from the phases, or -1 when no case applies. With a pre-call record,
   * its duration is used as is. Otherwise, given an in-call record, redial data yields the rounded
   * seconds from in-call start to the minimum connect time; failing that, a previous call yields
   * in-call end minus its duration minus in-call start. For example, an in-call record from 10,000
   * to 70,000 ms with a 45 s previous call gives (70000 - 45000 - 10000) / 1000 = 15.
   */
  private long computeDuration()
  {
    long duration = -1L;
    if (this.preCall == null)
    {
      if (this.inCall != null)
      {
        if (this.redialInfo != null)
        {
          duration = Math.round((this.redialInfo.minConnectTime().longValue() - this.inCall.getStartTime()) / 1000.0F);
        } else if (this.previousCall != null)
        {
          duration = Math.round((this.inCall.getEndTime() - this.previousCall.getDuration() * 1000L - this.inCall.getStartTime()) / 1000.0F);
        }
      }
    } else {
      duration = this.preCall.getDuration();
    }

    return duration;
  }

  public final int getCallStatus()
  {
    return this.callStatus;
  }

  public final void setCallStatus(int status) {
    this.callStatus = status;
  }

  public final void setDebugDump(String dump) {
    this.debugDump = dump;
  }

  /**
   * Sets redialFlag and redialTimespan by comparing getMsisdn() with an earlier number;
   * previousCallTime is in the same milliseconds as getCallStartTime.
   */
  public final void checkSameMsisdn(String previousMsisdn, long previousCallTime)
  {
    int flag = 0;
    // A null number, a time of -1 or this fixed literal resets both fields and returns.
    if ((previousMsisdn == null) || (previousCallTime == -1L) || (previousMsisdn.equals("19475306dcfaf8")))
    {
      this.redialTimespan = -1;
      this.redialFlag = 0;
      return;
    }
    String currentMsisdn = getMsisdn();
    StringBuilder message = new StringBuilder();
    message.append("isTheSameMSISDN: currentMSISDN: ");
    message.append(currentMsisdn);
    message.append("prevMSISDN: ");
    message.append(previousMsisdn);
    // A null current number leaves the flag at 0.
    if ((currentMsisdn != null) && (previousMsisdn != null))
    {
      int currentLength = currentMsisdn.length();
      int previousLength = previousMsisdn.length();
      if (previousLength != currentLength)
      {
        // numbers of different length are compared by their trailing digits
        int shorterLength = currentLength;
        if (currentLength >= previousLength)
          shorterLength = previousLength;
        if (shorterLength >= 3)
        {
          // Compares the last (shorter length - 2) characters. For example, +4930123456 (11
          // characters) against 030123456 (9) compares 7 characters, 0123456 in both, giving flag
          // 1. If the shorter number has fewer than 3 characters, the flag stays 0.
          int suffixLength = shorterLength - 2;
          if (currentMsisdn.substring(currentLength - suffixLength).equals(previousMsisdn.substring(previousLength - suffixLength)))
            flag = 1;
          else {
            flag = 2;
          }
        }
      }
      else if (currentMsisdn.equals(previousMsisdn)) {
        flag = 1;
      } else {
        flag = 2;
      }
    }
    this.redialFlag = flag;
    // Rounded seconds from the earlier call to this call's start; for example, a start at
    // 1,000,000 ms and an earlier call at 940,000 ms give 60.
    if (this.redialFlag == 1)
      this.redialTimespan = Math.round((getCallStartTime() - previousCallTime) / 1000.0F);
    else
      this.redialTimespan = -1;
  }

  /**
   * Appends the T{...} record in a fixed order: absolute and reference times, each phase present,
   * previous-call and redial data, then CT, ra, tsOFF, du and the optional dr and debug fields.
   * Every run also writes the post-call time and the number to Preferences.
   */
  public final void appendTo(StringBuilder builder, int ra)
  {
    builder.append("T{");

    StringBuilder part = new StringBuilder();
    part.append("Tabs{");
    part.append(CodecUtils.formatTimeWithOffset(this.creationTime));
    part.append("}");
    builder.append(part.toString());

    part = new StringBuilder();
    part.append("Tref{");
    part.append(CodecUtils.formatTimeWithOffset(this.creationElapsedTime));
    part.append("}");
    builder.append(part.toString());
    if (this.preCall != null)
    {
      builder.append("Pre{");
      this.preCall.appendTo(builder);
      builder.append("}");
    }
    if (this.inCall != null)
    {
      builder.append("In{");
      this.inCall.appendTo(builder);
      builder.append("}");
    }
    if (this.postCall != null)
    {
      builder.append("Post{");
      this.postCall.appendTo(builder);
      builder.append("}");
    }
    if (this.previousCall != null)
      this.previousCall.appendTo(builder);
    if (this.redialInfo != null)
      this.redialInfo.appendSummary(builder);
    if (this.redialFlag == 1)
    {
      part = new StringBuilder();
      part.append("TR{");
      part.append(this.redialTimespan);
      part.append("}");
      builder.append(part.toString());
    }

    part = new StringBuilder();
    part.append("CT{");
    // CT starts at 1 with a pre-call record and at 2 without one. setDefaultOffset is then applied
    // in four cases: there is no in-call record; redial data has a minimum connect time of -1 and
    // any previous call has zero duration; or, without redial data, a previous call has zero
    // duration.
    if (this.preCall == null)
      this.callType.setValue(2);
    else {
      this.callType.setValue(1);
    }

    if (this.inCall == null) {
      this.callType.setDefaultOffset();
    }
    else if ((this.redialInfo != null) && (this.previousCall != null))
    {
      if ((this.redialInfo.minConnectTime().longValue() == -1L) && (this.previousCall.getDuration() == 0))
        this.callType.setDefaultOffset(); 
    } else if ((this.redialInfo != null) && (this.previousCall == null))
    {
      if (this.redialInfo.minConnectTime().longValue() == -1L)
        this.callType.setDefaultOffset(); 
    } else if ((this.redialInfo == null) && (this.previousCall != null) && (this.previousCall.getDuration() == 0)) {
      this.callType.setDefaultOffset();
    }
    part.append(this.callType.getSum().intValue());
    part.append("}");
    builder.append(part.toString());

    part = new StringBuilder();
    part.append("ra{");
    part.append(ra);
    part.append("}");
    builder.append(part.toString());

    // tsOFF falls back to -1 and du to 0 when there is no in-call record.
    long inCallStart = -1L;
    if (this.inCall != null)
      inCallStart = this.inCall.getStartTime();
    part = new StringBuilder();
    part.append("tsOFF{");
    part.append(CodecUtils.formatTimeWithOffset(inCallStart));
    part.append("}");
    builder.append(part.toString());

    part = new StringBuilder();
    part.append("du{");
    part.append(this.inCall == null ? 0 : this.inCall.getDuration());
    part.append("}");
    builder.append(part.toString());
    // dr is written only for a positive derived duration, so the -1 from computeDuration never
    // appears.
    if (computeDuration() > 0L)
    {
      part = new StringBuilder();
      part.append("dr{");
      part.append(computeDuration());
      part.append("}");
      builder.append(part.toString());
    }

    if (this.debugDump != null)
    {
      part = new StringBuilder();
      part.append("sDebugRLdump{");
      part.append(this.debugDump);
      part.append("}");
      builder.append(part.toString());
    }

    builder.append("}");

    // Runs after the record is built; getPostCallTime gives -1 without a post-call record, and
    // getMsisdn may be null.
    Preferences.setLastNrHashTimestamp(getPostCallTime());
    Preferences.setLastNrHash(getMsisdn());

    part = new StringBuilder();
    part.append("Last MSISDN stored in LocalPreferences: ");
    part.append(getMsisdn() == null ? "NULL" : getMsisdn());
  }

  /**
   * Logs the redial and call-type state, each call-log entry and each phase record, passing the
   * given text on. setCallLogEntries must have been called first; null entries are skipped.
   */
  public final void onCallEnded(String text)
  {
    StringBuilder message = new StringBuilder();
    message.append("Redialing Flag: ");
    message.append(this.redialFlag);

    message = new StringBuilder();
    message.append("Redialing Timespan: ");
    message.append(this.redialTimespan);

    message = new StringBuilder();
    message.append("Call type: ");
    message.append(this.callType.getSum());

    message = new StringBuilder();
    message.append("CallLogEntries: (");
    message.append(this.callLogEntries.size());
    message.append(" elements)");
    Iterator<CallLogEntry> iterator = this.callLogEntries.iterator();
    while (iterator.hasNext())
    {
      CallLogEntry entry = iterator.next();
      if (entry != null)
        entry.describe();
    }
    if (this.redialInfo != null)
      this.redialInfo.logEvents();
    
    if (this.preCall != null)
      this.preCall.logSummary(text);
    if (this.inCall != null)
      this.inCall.logSummary(text);
    if (this.postCall != null)
      this.postCall.logSummary(text);
  }

  // Maps an elapsed-realtime value onto the wall clock captured at creation.
  public final long toSessionTime(long elapsedRealtime)
  {
    // For example, if the tracker was created at wall time 1,000,000 ms with an elapsed reading of
    // 50,000 ms, an elapsed reading of 65,000 maps to 1,015,000; wall-clock changes after creation
    // do not affect the result.
    return this.creationTime + (elapsedRealtime - this.creationElapsedTime);
  }

  /**
   * Copies the start time and the start readings of the next phase into the end fields of the
   * earlier phase.
   */
  private static void copyCallState(CallRecord previous, CallRecord next) {
    previous.setEndTime(next.getStartTime());
    previous.setRxEnd(next.getRxStart());
    previous.setTxEnd(next.getTxStart());
    previous.setSignalEnd(next.getSignalStart());
    previous.setWifiEnd(next.getWifiStart());
    previous.setServiceStateEnd(next.getServiceStateStart());
  }
}
