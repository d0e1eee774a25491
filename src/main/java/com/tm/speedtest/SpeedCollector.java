/*
 * Measures throughput of two parallel transfer workers that append timed byte records to one
 * Channel each. A polling thread started by startLoop wakes on queued progress values or once a
 * second. It merges both channels' records into Samples cut at a shared end time, stores each
 * Sample with the system traffic counter, and posts progress and a running rate to the Handler.
 * The stop marker on the queue ends the session: it comes from signalStop, from recordError once
 * both workers have reported, or from the time and byte limits. appendReport serialises the
 * results afterwards.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import com.tm.monitoring.CoreMediator;
import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;
import com.tm.util.ReportTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SpeedCollector {

	/**
	 * Growable parallel arrays of one worker's records: start time, end time and byte count, plus
	 * running totals. read is the index of the first record that pollLoop has not yet merged into
	 * a Sample.
	 */
	public final class Channel {

		long[] start;
		long[] end;
		int[] data;
		int size = 2048;
		int count;
		int read;
		long firstStart;
		long lastEnd;
		int totalTime;
		int totalBytes;

		public Channel() {
			start = new long[size];
			end = new long[size];
			data = new int[size];
		}

		public final void addRecord(final long s, final long e, final int d) {
			// Doubles capacity when full, e.g. the 2049th record grows all three arrays from 2048
			// to 4096 entries, keeping the old contents.
			if (count >= size) {
				size *= 2;
				final long[] newStart = new long[size];
				System.arraycopy(start, 0, newStart, 0, start.length);
				start = newStart;

				final long[] newEnd = new long[size];
				System.arraycopy(end, 0, newEnd, 0, end.length);
				end = newEnd;

				final int[] newData = new int[size];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}
			start[count] = s;
			end[count] = e;
			data[count] = d;
			totalBytes += d;
			totalTime += e - s;
			// A start of 0 counts as unset, so the first nonzero start becomes firstStart.
			if (firstStart == 0) {
				firstStart = s;
			}
			lastEnd = e;
			count++;
		}
	}

	public final class Sample {
		int time;
		int bytes;
		int rate;
	}

	/**
	 * Compared with equals in pollLoop; queued progress values are always 1 to 100, so they never
	 * match it.
	 */
	private static final Integer stopMarker = -999;
	private static final String[] testPaths = {
			"/testfolder/ds3jhgs7_01.php", "/testfolder/ds3jhgs7_02.php" };

	private int lastPercent;
	private int totalBytes;
	private final Channel[] channels;
	private final SpeedTestTask[] tasks;
	private final Thread[] threads;
	private final ArrayBlockingQueue<Integer> queue;
	private final Handler handler;
	private int pendingWorkers;
	private long baseTime;
	private boolean download;
	private String tag;
	private long[] byteCounters;
	private long[] timestamps;
	private int recordCount;
	private Sample[] samples;
	int sampleCount;
	private long startTime;
	private long startElapsed;
	private boolean running;
	private long cachedMinStart;
	private int[] errorCodes;
	private String[] errorMessages;
	private boolean memoryCheck;
	String baseUrl;

	/**
	 * Sorts ascending by rate, with null entries placed last.
	 */
	private final Comparator<Sample> byRate = new Comparator<Sample>() {

		@Override
		public final int compare(final Sample o1, final Sample o2) {
			return o1 == null ? 1 : o2 == null ? -1 : o1.rate - o2.rate;
		}
	};

	public SpeedCollector(final Handler handler, final boolean download) {
		this.handler = handler;
		this.download = download;
		tag = this.download ? "RO.STCollectorDL" : "RO.STCollectorUL";
		channels = new Channel[2];
		tasks = new SpeedTestTask[2];
		threads = new Thread[2];
		errorCodes = new int[2];
		errorMessages = new String[2];
		byteCounters = new long[128];
		timestamps = new long[128];
		samples = new Sample[128];
		queue = new ArrayBlockingQueue<Integer>(100);
	}

	/**
	 * reset must run before startLoop and before the tasks are built, because it clears the queue
	 * the loop polls and replaces the channels handed to each task.
	 */
	public final void startSession(final String baseUrl, final int totalBytes) {
		startTime = System.currentTimeMillis();
		startElapsed = SystemClock.elapsedRealtime();
		this.baseUrl = baseUrl;
		reset();
		startLoop();
		this.totalBytes = totalBytes;
		for (int i = 0; i < 2; i++) {
			tasks[i] = new DownloadTask(this, channels[i], baseUrl);
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < 2; i++) {
			threads[i].start();
		}
	}

	public final void startSessionFromBase(final String baseUrl,
			final int totalBytes) {
		startTime = System.currentTimeMillis();
		startElapsed = SystemClock.elapsedRealtime();
		memoryCheck = NetworkUtils.isWifiConnected();
		reset();
		startLoop();
		this.totalBytes = totalBytes;
		for (int i = 0; i < 2; i++) {
			// Worker i takes path i modulo the path count, so the two workers use different paths.
			final String url = baseUrl + testPaths[i % testPaths.length];
			tasks[i] = new UploadTask(this, channels[i], url);
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < 2; i++) {
			threads[i].start();
		}
	}

	/**
	 * put can block while the 100-slot queue is full; an interrupt is swallowed.
	 */
	public final void signalStop() {
		try {
			queue.put(stopMarker);
		} catch (final Exception ignored) {
		}
	}

	/**
	 * A positive code is stored with its message. Every call also counts pendingWorkers down, and
	 * the call that brings it to zero (the second after reset) queues the stop marker.
	 */
	public final void recordError(final int code, final String message) {
		if (code > 0) {
			for (int i = 0; i < 2; i++) {
				if (errorCodes[i] == 0) {
					errorCodes[i] = code;
					errorMessages[i] = message;
				}
			}
		}
		if (--pendingWorkers <= 0) {
			try {
				queue.put(stopMarker);
			} catch (final Exception ignored) {
			}
		}
	}

	/**
	 * Clears all per-session state; pendingWorkers is set back to 2, one per worker.
	 */
	private void reset() {
		for (int i = 0; i < 2; i++) {
			channels[i] = new Channel();
		}
		Arrays.fill(timestamps, 0L);
		Arrays.fill(byteCounters, 0L);
		Arrays.fill(samples, null);
		Arrays.fill(errorCodes, 0);
		Arrays.fill(errorMessages, null);
		recordCount = 0;
		sampleCount = 0;
		pendingWorkers = 2;
		lastPercent = 0;
		baseTime = 0L;
		cachedMinStart = 0L;
		queue.clear();
	}

	/**
	 * Progress is the larger of elapsed time against 10 s and bytes against the target, capped at
	 * 100, e.g. 4 s with 60% of the bytes gives 60. Only increases are queued, and offer drops the
	 * value on a full queue instead of blocking. Returns true once either limit is reached; with a
	 * target of 0 bytes that happens at once.
	 */
	public final boolean checkProgress() {
		final int elapsed = getElapsed();
		final int transferred = getTransferred();

		final int timePct = (int) (elapsed * 100.0 / 10000.0);
		final int dataPct = (int) (transferred * 100.0 / totalBytes);
		final int progress = Math.min(100, Math.min(100, Math.max(timePct,
				dataPct)));

		if (progress > lastPercent) {
			lastPercent = progress;
			try {
				queue.offer(Integer.valueOf(progress));
			} catch (final Exception ignored) {
			}
		}

		return elapsed >= 10000 || transferred >= totalBytes;
	}

	public final int getTransferred() {
		int total = 0;
		for (int i = 0; i < 2; i++) {
			total += channels[i].totalBytes;
		}
		return total;
	}

	/**
	 * Span from the earliest first start to the latest last end over both channels, skipping zero
	 * ends; it is 0 before any record exists.
	 */
	private int getElapsed() {
		long maxEnd = 0L;
		for (int i = 0; i < 2; i++) {
			final long end = channels[i].lastEnd;
			if (end > 0 && (maxEnd == 0 || end > maxEnd)) {
				maxEnd = end;
			}
		}
		return (int) (maxEnd - getMinStart());
	}

	/**
	 * Highest stored code, or 0 if none was recorded.
	 */
	public final int getErrorCode() {
		int code = 0;
		for (final int e : errorCodes) {
			code = Math.max(code, e);
		}
		return code;
	}

	/**
	 * Last non-null message in slot order, or the empty string.
	 */
	public final String getErrorMessage() {
		String msg = null;
		for (final String m : errorMessages) {
			msg = m != null ? m : msg;
		}
		return msg != null ? msg : "";
	}

	/**
	 * Appends at the next slot; calls are ignored once all 128 slots are full.
	 */
	public final void addSample(final long ts, final long bytes) {
		if (recordCount >= 0 && recordCount < timestamps.length) {
			timestamps[recordCount] = ts;
			byteCounters[recordCount] = bytes;
			recordCount++;
		}
	}

	/**
	 * Writes only into a slot whose byte counter is still 0. recordCount is raised to cover that
	 * slot, and any skipped slots below it stay zero.
	 */
	public final void addSampleAt(final int index, final long ts,
			final long bytes) {
		if (index >= 0 && index < byteCounters.length
				&& byteCounters[index] == 0) {
			timestamps[index] = ts;
			byteCounters[index] = bytes;
			recordCount = Math.max(recordCount, index + 1);
		}
	}

	/**
	 * A nonzero result is cached until reset. A result of 0 (no records yet) is recomputed on the
	 * next call, because the cache check needs a value above 0.
	 */
	private long getMinStart() {
		long minStart = 0L;
		if (cachedMinStart > 0) {
			minStart = cachedMinStart;
		} else {
			for (int i = 0; i < 2; i++) {
				final long start = channels[i].firstStart;
				if (start > 0 && (minStart == 0 || start < minStart)) {
					minStart = start;
				}
			}
			cachedMinStart = minStart;
		}
		return minStart;
	}

	public final int computeSpeed() {
		// endIdx equal to sampleCount points one past the last sample; that slot is null or
		// clamped away.
		return speedOf(samples, 0, sampleCount);
	}

	/**
	 * Rate over the samples ranked 50% to 90% by rate, e.g. 20 samples use sorted indices 10 to 18
	 * inclusive. The sort works on a copy, so sample order stays intact for appendReport.
	 */
	public final int computeMedianSpeed() {
		final int lo = (int) (sampleCount * 0.5);
		final int hi = (int) (sampleCount * 0.9);
		final Sample[] copy = new Sample[sampleCount];
		System.arraycopy(samples, 0, copy, 0, sampleCount);
		Arrays.sort(copy, byRate);
		return speedOf(copy, lo, hi);
	}

	/**
	 * Bytes times 8 divided by milliseconds over arr[from..to] inclusive, skipping null entries;
	 * e.g. 50,000 bytes in 400 ms gives 1000. Returns 0 when the summed time is 0.
	 */
	private static int speedOf(final Sample[] arr, final int startIdx,
			final int endIdx) {
		final int from = Math.max(0, startIdx);
		final int to = Math.min(arr.length - 1, endIdx);
		int totalT = 0;
		int totalB = 0;
		for (int i = from; i <= to; i++) {
			final Sample s = arr[i];
			if (s != null) {
				totalT += s.time;
				totalB += s.bytes;
			}
		}
		return totalT > 0 ? (int) (totalB * 8.0 / totalT) : 0;
	}

	/**
	 * Pairs each sample's time with the system counter rise stored five records later, the same
	 * offset appendReport uses for its API column.
	 */
	public final int computeRecentSpeed() {
		final Sample[] arr = samples;
		final long[] data = byteCounters;
		final int last = sampleCount;
		final int windowSize = 5;
		final int from = Math.max(0, 0);
		final int to = Math.min(arr.length - 1, last);
		int totalT = 0;
		int totalB = 0;
		for (int i = from; i <= to; i++) {
			final Sample s = arr[i];
			if (s != null && i + windowSize > 0 && i + windowSize < data.length) {
				totalT += s.time;
				totalB += (int) (data[i + windowSize] - data[i + windowSize - 1]);
			}
		}
		return totalT > 0 ? (int) (totalB * 8.0 / totalT) : 0;
	}

	final void pollLoop() {
		final Thread current = Thread.currentThread();
		while (running && !current.isInterrupted()) {
			try {
				// Waits up to one second. A timeout runs the limit check, so the session ends even
				// when no worker queues anything, and it always ends after 20 s of real time.
				Integer progress = queue.poll(1000, TimeUnit.MILLISECONDS);
				if (progress == null) {
					final int elapsed = (int) (SystemClock.elapsedRealtime() - startElapsed);
					if (checkProgress() || elapsed > 20000) {
						progress = stopMarker;
					}
				}

				// Both completion messages go out before the workers are cancelled and
				// interrupted. The loop then exits and running turns false, which lets startLoop
				// start a new loop.
				if (stopMarker.equals(progress)) {
					final int completeTag = download ? 803 : 903;
					handler.sendEmptyMessage(completeTag);
					final int finishedTag = download ? 800 : 900;
					handler.sendEmptyMessage(finishedTag);
					for (int i = 0; i < 2; i++) {
						if (tasks[i] != null) {
							tasks[i].cancel();
							tasks[i] = null;
						}
						if (threads[i] != null) {
							try {
								threads[i].interrupt();
								threads[i] = null;
							} catch (final Exception ignored) {
							}
						}
					}
					break;
				} else if (progress != null) {
					// The first merge measures from the earliest record start across both
					// channels.
					if (baseTime == 0) {
						baseTime = getMinStart();
					}

					// For each channel, find the first unmerged record that ends at least 100 ms
					// after baseTime; the cut point is the latest of these. A channel with none
					// yields 0 and never lowers the cut, e.g. ends 130 and 0 give 130, and 130 and
					// 180 give 180.
					long commonEnd = 0L;
					for (int i = 0; i < 2; i++) {
						long channelEnd = 0L;
						final Channel ch = channels[i];
						final long ref = baseTime;
						final int limit = ch.count;
						int j = ch.read;
						while (j < limit) {
							if ((int) (ch.end[j] - ref) >= 100) {
								channelEnd = ch.end[j];
								break;
							}
							++j;
						}
						if (commonEnd == 0) {
							commonEnd = channelEnd;
						}
						if (channelEnd > commonEnd) {
							commonEnd = channelEnd;
						}
					}

					Sample sample = null;
					if (commonEnd > 0) {
						int totalBytes = 0;
						// Consumes every record in both channels that ends at or before the cut,
						// advancing read so no record is counted twice.
						for (int i = 0; i < 2; i++) {
							final Channel ch = channels[i];
							final int limit = ch.count;
							while (ch.read < limit) {
								if (ch.end[ch.read] <= commonEnd) {
									totalBytes += ch.data[ch.read];
									++ch.read;
								} else {
									break;
								}
							}
						}

						final int delta = (int) (commonEnd - baseTime);
						sample = new Sample();
						sample.time = delta;
						sample.bytes = totalBytes;
						// With a zero span the sample keeps rate 0, baseTime stays put, and the
						// sample is still stored.
						if (sample.time > 0) {
							sample.rate = (int) (sample.bytes * 8.0 / sample.time);
							baseTime = commonEnd;
						}
					}

					if (sample != null) {
						// Each sample also stores the device-wide received or sent byte total at
						// that moment, which later gives the report's API column.
						if (recordCount >= 0 && recordCount < timestamps.length) {
							timestamps[recordCount] = SystemClock
									.elapsedRealtime();
							if (download) {
								byteCounters[recordCount] = TrafficStats
										.getTotalRxBytes();
							} else {
								byteCounters[recordCount] = TrafficStats
										.getTotalTxBytes();
							}
							recordCount++;
						}
						// Samples beyond 128 are dropped, but progress messages keep being sent.
						if (sampleCount >= 0 && sampleCount < samples.length) {
							samples[sampleCount] = sample;
							sampleCount++;
						}

						int currentRate = 0;
						// For uploads on Wi-Fi, the rate covers up to the last 15 samples with the
						// time floored at 750 ms, e.g. 40,000 bytes in 200 ms reports 320,000 /
						// 750 = 426.
						if (!download && memoryCheck) {
							final Sample[] arr = samples;
							final int lo = sampleCount - 15, hi = sampleCount;
							final int from = Math.max(0, lo);
							final int to = Math.min(arr.length - 1, hi);
							int totalT = 0;
							int totalB = 0;
							for (int i = from; i <= to; i++) {
								final Sample s = arr[i];
								if (s != null) {
									totalT += s.time;
									totalB += s.bytes;
								}
							}
							totalT = Math.max(totalT, 750);
							currentRate = totalT > 0 ? (int) (totalB * 8.0 / totalT)
									: 0;
						} else {
							currentRate = speedOf(samples, sampleCount - 15,
									sampleCount);
						}

						// The payload is an int array holding the progress percent and the current
						// rate.
						final int[] result = { progress, currentRate };
						final int msgTag = download ? 802 : 902;
						handler.obtainMessage(msgTag, result).sendToTarget();
					}
				}
			} catch (final Exception ignored) {
			}
		}
		running = false;
	}

	/**
	 * Starts at most one polling thread; running is set before start, so a repeated call sees it.
	 */
	private void startLoop() {
		if (!running) {
			final Thread loopThread = new Thread(new Runnable() {

				@Override
				public final void run() {
					pollLoop();
				}
			});
			running = true;
			loopThread.start();
		}
	}

	/**
	 * Writes a summary of both channels' totals and the start time, then a table of four Base64
	 * columns of big-endian values. The rows are four from the first five counter records, then
	 * one per sample, then for uploads two more rows marked -1 and -2 in the API column.
	 */
	public final void appendReport(final StringBuilder sb) {
		sb.append("mul{");
		sb.append(2).append("#");
		sb.append(getElapsed()).append("#");
		sb.append(getTransferred());
		for (int i = 0; i < 2; i++) {
			sb.append("|").append(channels[i].firstStart).append("#");
			sb.append(channels[i].lastEnd).append("#");
			sb.append(channels[i].count).append("#");
			sb.append(channels[i].totalTime).append("#");
			sb.append(channels[i].totalBytes);
		}
		sb.append("}");

		final int bufferSize = download ? 131072 : 1024;
		try {
			final String tableName = download ? "TableDL" : "TableUL";
			// Used only to size the output buffers.
			final int totalRows = sampleCount + 4 + (download ? 0 : 2);

			sb.append("dt{");
			sb.append(CodecUtils.formatTimeWithOffset(startTime));
			sb.append("}");

			final ByteArrayOutputStream timingBuf = new ByteArrayOutputStream(totalRows * 2);
			final ByteArrayOutputStream bufDeltaBuf = new ByteArrayOutputStream(totalRows * 4);
			final ByteArrayOutputStream sysDeltaBuf = new ByteArrayOutputStream(totalRows * 4);
			final ByteArrayOutputStream reqBufBuf = new ByteArrayOutputStream(totalRows * 4);

			final DataOutputStream td = new DataOutputStream(timingBuf);
			final DataOutputStream bd = new DataOutputStream(bufDeltaBuf);
			final DataOutputStream sd = new DataOutputStream(sysDeltaBuf);
			final DataOutputStream rd = new DataOutputStream(reqBufBuf);

			// Deltas between consecutive leading records; the BUF value is 0 for these rows.
			for (int i = 1; i < 5; i++) {
				td.writeShort((int) (timestamps[i] - timestamps[i - 1]));
				final int bufDelta = 0;
				final int sysDelta = (int) (byteCounters[i] - byteCounters[i - 1]);
				bd.writeInt(bufDelta);
				sd.writeInt(sysDelta);
				rd.writeInt(bufferSize);

			}
			for (int i = 0; i < sampleCount; i++) {
				final Sample s = samples[i];
				td.writeShort(s.time);
				final int bufDelta = s.bytes;
				int sysDelta = 0;
				// API value is the counter rise five records ahead, or 0 when that record does not
				// exist.
				if (i + 5 > 0 && i + 5 < recordCount) {
					sysDelta = (int) (byteCounters[i + 5] - byteCounters[i + 5 - 1]);
				}
				bd.writeInt(bufDelta);
				sd.writeInt(sysDelta);
				rd.writeInt(bufferSize);
			}
			if (!download) {
				// Counter records left after the sample-linked ones become extra rows whose BUF
				// holds the counter rise. Where no such record exists, zero rows are written
				// instead, so uploads always add exactly two rows.
				final int sep1 = recordCount - 2;
				if (sep1 > sampleCount && sep1 > 0) {
					td.writeShort((int) (timestamps[sep1] - timestamps[sep1 - 1]));
					final int bufDelta = (int) (byteCounters[sep1] - byteCounters[sep1 - 1]);
					bd.writeInt(bufDelta);
					sd.writeInt(-1);
					rd.writeInt(bufferSize);
				} else {
					td.writeShort(0);
					bd.writeInt(0);
					sd.writeInt(-1);
					rd.writeInt(bufferSize);
				}
				final int sep2 = recordCount - 1;
				if (sep2 > sampleCount && sep2 > 0) {
					td.writeShort((int) (timestamps[sep2] - timestamps[sep2 - 1]));
					final int bufDelta = (int) (byteCounters[sep2] - byteCounters[sep2 - 1]);
					bd.writeInt(bufDelta);
					sd.writeInt(-2);
					rd.writeInt(bufferSize);
				} else {
					td.writeShort(0);
					bd.writeInt(0);
					sd.writeInt(-2);
					rd.writeInt(bufferSize);
				}
			}
			td.flush();
			bd.flush();
			sd.flush();
			rd.flush();

			final ReportTable table = new ReportTable(tableName, sampleCount);
			table.addColumn("Delay", "ms", "ui16",
					Base64.encodeToString(timingBuf.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF", "bytes", "i32",
					Base64.encodeToString(bufDeltaBuf.toByteArray(), Base64.NO_WRAP));
			table.addColumn("API", "bytes", "i32",
					Base64.encodeToString(sysDeltaBuf.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF requested", "bytes", "i32",
					Base64.encodeToString(reqBufBuf.toByteArray(), Base64.NO_WRAP));
			table.appendTo(sb);
		} catch (final Exception e) {
			CoreMediator.logError(e);
		}
	}
}
