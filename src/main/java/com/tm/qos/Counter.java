package com.tm.qos;

/** The call type of the CT{} field: 1 outgoing, 2 incoming, plus {@link #DEFAULT_OFFSET} when the call never connected. */
public final class Counter
{
  static final int DEFAULT_OFFSET = 10;

  private int value;
  private int offset;

  public final void setValue(int value) {
    this.value = value;
  }

  public final void setDefaultOffset() {
    this.offset = DEFAULT_OFFSET;
  }

  public final Integer getSum() {
    return Integer.valueOf(this.value + this.offset);
  }
}
