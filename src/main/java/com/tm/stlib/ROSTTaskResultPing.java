/*
 * Adds three delay figures to the shared task result. ROSpeedTest fills them for both the ICMP and
 * the HTTP ping task, putting the jitter value in the third field for HTTP.
 */
package com.tm.stlib;

public class ROSTTaskResultPing extends ROSTTaskResult {

	double minDelayMillis, averageDelayMillis, averageDelayBest3of5Millis;

	/**
	 * 
	 * @return [ms]
	 */
	public Double getMinDelayMillis() {
		// A value of 0 or below means not measured and is returned as null; the other getters and
		// toString use the same rule.
		return minDelayMillis > 0d ? minDelayMillis : null;
	}

	/**
	 * 
	 * @return [ms]
	 */
	public Double getAverageDelayMillis() {
		return averageDelayMillis > 0d ? averageDelayMillis : null;
	}

	/**
	 * 
	 * @return [ms]
	 */
	public Double getAverageDelayBest3of5Millis() {
		return averageDelayBest3of5Millis > 0d ? averageDelayBest3of5Millis : null;
	}

	@Override
	public String toString() {
		final String generalInfo = super.toString();
		final StringBuilder sb = new StringBuilder();
		sb.append(generalInfo);
		sb.append("\nMin [ms]: ");
		if (minDelayMillis > 0d) {
			sb.append(minDelayMillis);
		} else {
			sb.append("N/A");
		}
		sb.append("\nAvg [ms]: ");
		if (averageDelayMillis > 0d) {
			sb.append(averageDelayMillis);
		} else {
			sb.append("N/A");
		}
		sb.append("\nBest 3 of 5 [ms]: ");
		if (averageDelayBest3of5Millis > 0d) {
			sb.append(averageDelayBest3of5Millis);
		} else {
			sb.append("N/A");
		}
		return sb.toString();
	}

}
