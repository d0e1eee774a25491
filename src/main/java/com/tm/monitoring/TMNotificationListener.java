/*
 * Empty interface; implementers need to provide nothing.
 */
package com.tm.monitoring;

public interface TMNotificationListener {

}
