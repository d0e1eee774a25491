/*
 * Service lifecycle callbacks; TMService.onStartCommand calls onServiceStart on each start.
 */
package com.tm.monitoring;

public interface TMServiceListener {
	
	void onServiceStart();

	void onServiceStop();

}
