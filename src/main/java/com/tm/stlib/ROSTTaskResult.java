package com.tm.stlib;

import java.util.Date;

public class ROSTTaskResult {

	/**
	 * Set directly by ROSpeedTest when a task finishes. timestamp is in epoch milliseconds, as
	 * toString converts it with Date.
	 */
	boolean valid;
	long timestamp;
	ROEnvironment environmentStart, environmentEnd;

	/**
	 * 
	 * @return valid, if there were no errors during test execution
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * 
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * 
	 * @return environment at begin of test
	 */
	public ROEnvironment getEnvironmentStart() {
		return environmentStart;
	}

	/**
	 * 
	 * @return environment at end of test
	 */
	public ROEnvironment getEnvironmentEnd() {
		return environmentEnd;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("timestamp: ").append(new Date(timestamp));
		sb.append("\nvalid: ").append(valid);
		sb.append("\nEnv start: \n").append(environmentStart != null ? environmentStart.toString() : "N/A");
		sb.append("\nEnv end: \n").append(environmentEnd != null ? environmentEnd.toString() : "N/A");
		return sb.toString();
	}

}
