/*
 * Call-phase record for the connected part of a call, extending CallRecord with a SignalHistory
 * that callers fill through getStartInfo. appendTo writes the base start state followed by that
 * history in an SIt{...} field; logging is left to the base class.
 */
package com.tm.qos;

public final class InCallRecord extends CallRecord
{
  private SignalHistory startInfo;

  public InCallRecord(long timestamp, long referenceTime, CellInfoRecord cellInfo, int stateCode, String info, StringBuilder details, int extraCode)
  {
    super(timestamp, referenceTime, cellInfo, stateCode, info, details, extraCode);
    this.startInfo = new SignalHistory();
  }

  public final SignalHistory getStartInfo()
  {
    return this.startInfo;
  }

  @Override
  public final void logSummary(String text)
  {
    super.logSummary(text);
  }

  public final void appendTo(StringBuilder builder)
  {
    super.appendState(builder, "start");
    StringBuilder part = new StringBuilder();
    part.append("SIt{");
    part.append(this.startInfo.serialize());
    part.append("}");
    builder.append(part.toString());
  }
}
