/*
 * Call-phase record for the time after a call, extending CallRecord with an IntSampleHistory
 * reached through getEndInfo. appendTo writes the base start state, then the history as STt{...},
 * then the base end state; logging is left to the base class.
 */
package com.tm.qos;

public final class PostCallRecord extends CallRecord
{
  private IntSampleHistory endInfo;

  public PostCallRecord(long timestamp, long referenceTime, CellInfoRecord cellInfo, int stateCode, String info, StringBuilder details, int extraCode)
  {
    super(timestamp, referenceTime, cellInfo, stateCode, info, details, extraCode);
    this.endInfo = new IntSampleHistory();
  }

  public final IntSampleHistory getEndInfo()
  {
    return this.endInfo;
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
    part.append("STt{");
    part.append(this.endInfo.serialize());
    part.append("}");
    builder.append(part.toString());
    super.appendState(builder, "end");
  }
}
