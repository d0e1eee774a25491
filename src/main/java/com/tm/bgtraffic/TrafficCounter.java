package com.tm.bgtraffic;

public final class TrafficCounter {
	int rxBytes = 0;
	int txBytes = 0;
	
	public TrafficCounter() { 
		rxBytes = 0;
		txBytes = 0;
	}
}
