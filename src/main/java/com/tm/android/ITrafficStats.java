/*
 * Abstracts reading the device's cumulative mobile receive and transmit byte counts.
 */
package com.tm.android;

public interface ITrafficStats {

    long getMobileRxBytes();

    long getMobileTxBytes();

}
