/*
 * Marker interface with no methods; implementing it adds no obligations.
 */
package com.tm.monitoring;

public interface TMFeedbackTicketStateListener {

}
