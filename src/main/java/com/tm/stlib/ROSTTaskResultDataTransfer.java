/*
 * Adds three throughput figures to the shared task result. ROSpeedTest writes them directly from
 * the download or upload measurement, and zero or negative values mean no measurement.
 */
package com.tm.stlib;

public class ROSTTaskResultDataTransfer extends ROSTTaskResult {

	double throughputAverage, throughputBest50, throughput;

	/**
	 * 
	 * @return [KBit/s]
	 */
	public Double getThroughput() {
		// Values of 0 or below come back as null rather than as a number.
		return throughput > 0d ? throughput : null;
	}

	/**
	 * 
	 * @return [KBit/s]
	 */
	public Double getThroughputAverage() {
		return throughputAverage > 0d ? throughputAverage : null;
	}

	/**
	 * 
	 * @return [KBit/s]
	 */
	public Double getThroughputBest50() {
		return throughputBest50 > 0d ? throughputBest50 : null;
	}

	@Override
	public String toString() {
		final String generalInfo = super.toString();
		final StringBuilder sb = new StringBuilder();
		// Only the average and best-50 figures are printed.
		sb.append(generalInfo).append("\nThroughput [KBits]: ");
		if (throughputAverage > 0d) {
			sb.append(throughputAverage);
		} else {
			sb.append("N/A");
		}
		sb.append("\nThroughput best 50 [KBits]: ");
		if (throughputBest50 > 0d) {
			sb.append(throughputBest50);
		} else {
			sb.append("N/A");
		}
		return sb.toString();
	}

}
