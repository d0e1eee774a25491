/*
 * Empty listener interface with no methods to implement.
 */
package com.tm.monitoring;

public interface TMUpdateListener {

}
