/*
 * Adds the page download time to the shared task result, stored in milliseconds and reported in
 * seconds.
 */
package com.tm.stlib;

public class ROSTTaskResultWebsite extends ROSTTaskResult {

	int downloadTimeMillis;

	/**
	 * 
	 * @return [s]
	 */
	public Double getDownloadTimeSeconds() {
		// For example, 1500 ms gives 1.5, while 0 or below gives null.
		return downloadTimeMillis > 0 ? (downloadTimeMillis / 1000d) : null;
	}

	@Override
	public String toString() {
		final String generalInfo = super.toString();
		final StringBuilder sb = new StringBuilder();
		sb.append(generalInfo);
		sb.append("\nDelay [s]: ");
		if (downloadTimeMillis > 0) {
			sb.append(downloadTimeMillis / 1000d);
		} else {
			sb.append("N/A");
		}
		return sb.toString();
	}

}
