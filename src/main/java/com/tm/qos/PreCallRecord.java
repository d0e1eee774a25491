/*
 * Call-phase record for the phase before the in-call record, holding the phone number that
 * CallTracker.getMsisdn falls back to. appendTo writes only the base start state, and logSummary
 * hands off to the base summary.
 */
package com.tm.qos;

public final class PreCallRecord extends CallRecord
{
  private String number;

  public PreCallRecord(long timestamp, long referenceTime, CellInfoRecord cellInfo, String number, int stateCode, String info, StringBuilder details, int extraCode)
  {
    super(timestamp, referenceTime, cellInfo, stateCode, info, details, extraCode);
    this.number = number;
  }

  public final String getNumber() {
    return this.number;
  }

  @Override
  public final void logSummary(String text) {
    StringBuilder message = new StringBuilder();
    message.append("Incoming number: ");
    message.append(this.number);
    super.logSummary(text);
  }

  public final void appendTo(StringBuilder builder)
  {
    super.appendState(builder, "start");
  }
}
