/*
 * Declares an empty interface with no members.
 */
package com.tm.qos;

public interface CallLocation {

}
