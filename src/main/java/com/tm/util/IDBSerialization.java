package com.tm.util;

/**
 * A store written into the {@link StatsDatabase} in two steps: {@link #isReady()} takes a snapshot of what is to be written,
 * {@link #writeTo(StatsDatabase)} writes that snapshot (on a worker thread), {@link #flush()} drops it.
 */
public interface IDBSerialization {

	void writeTo(StatsDatabase db);

	boolean isReady();

	void flush();
}
