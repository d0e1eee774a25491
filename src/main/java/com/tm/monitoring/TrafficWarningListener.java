/*
 * Declares nothing; it serves only as a type to implement.
 */
package com.tm.monitoring;

public interface TrafficWarningListener {	

}
