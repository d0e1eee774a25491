package com.tm.monitoring;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.d.prefs.Preferences;
import com.tm.util.DeviceReport;

/**
 * Incident ticket opened by the user
 * 
 */
public final class IncidentTicket {

    private String      ticketId;
    private double      latitude;
    private double      longitude;
    private int         type;
    private long        timestamp;
    private String      text;
    private int         resolved;

    private String      networkId;
    private CharSequence      operator;
    private Integer     serviceState;

    /**
     * Creates a ticket with the current network information
     */
    public IncidentTicket() {

        // The id is the random id, "#" and the creation time in ms, so tickets made in different
        // milliseconds on one device differ.
        ticketId = Preferences.getRandomId2() + "#" + System.currentTimeMillis();

        // A telephony failure only leaves networkId null; the rest of the constructor still runs.
        try {

            final TelephonyManager telManager = CoreMediator.getTelephonyManager();
            if (telManager != null) {

                networkId = DeviceReport.describeCellLocation(CoreMediator.getCellLocation(telManager), true);

            }

        }
        catch (final Exception e) {
            CoreMediator.logError(e);
        }

        // Get the service state from the network monitor
        final NetworkMonitor stateListener = CoreMediator.getStateListener();
        if (stateListener != null) {
            final ServiceState ss = stateListener.getServiceState();
            if (ss != null) {
                // serviceState stays null without a monitor or service state, which keeps
                // "unknown" apart from a real state value.
                serviceState = ss.getState();
            }
        }
        final NetworkMonitor stateListener2 = CoreMediator.getStateListener();
        // operator is filled from the monitor's signal strength info, and is null without a
        // monitor.
        operator = (stateListener2 != null) ? stateListener2.getSignalStrengthInfo() : null;
    }

    /**
     * Gets the ticket ID
     * 
     * @return The ticket ID
     */
    public final String getTicketId() {
        return ticketId;
    }

    /**
     * Sets the ticket ID
     * 
     * @param id
     *            The ticket ID
     */
    public final void setTicketId(String id) {
        this.ticketId = id;
    }

    /**
     * Sets the latitude of the location where the ticket was opened.
     * 
     * @param latitude
     *            The latitude
     */
    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Sets the type of the ticket.
     * 
     * @param id
     *            The type of the ticket
     */
    public final void setType(int id) {
        this.type = id;
    }

    /**
     * Sets the timestamp of the ticket opening time.
     * 
     * @param time
     *            The timestamp
     */
    public final void setTimestamp(long time) {
        // The timestamp stays 0 unless set. resolveNearby treats that as older than 24 hours and
        // drops the ticket.
        this.timestamp = time;
    }

    /**
     * Gets the timestamp of the ticket opening time.
     * 
     * @return The timestamp
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the string text of the ticket.
     * 
     * @param text
     *            The string text
     */
    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Sets the longitude of the location where the ticket was opened.
     * 
     * @param longitude
     *            The longitude
     */
    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Sets the resolution status of the ticket
     * 
     * @param value
     *            1 if the ticket is resolved, 0 otherwise
     */
    public final void setResolved(int value) {
        this.resolved = value;
    }

    /**
     * Gets the latitude of the location where the ticket was opened
     * 
     * @return The latitude
     */
    public final Double getLatitude() {
        // Autoboxed from a primitive field, so this is never null; it is 0.0 until set.
        return latitude;
    }

    /**
     * Gets the longitude of the location where the ticket was opened.
     * 
     * @return The longitude
     */
    public final Double getLongitude() {
        return longitude;
    }

    /**
     * Gets the type of the ticket.
     * 
     * @return The type of the ticket
     */
    public final int getType() {
        return type;
    }

    /**
     * Gets the string text of the ticket.
     * 
     * @return The string text
     */
    public final String getText() {
        return text;
    }

    /**
     * Gets the resolution status of the ticket
     * 
     * @return 1 if ticket is resolved, 0 otherwise
     */
    public final int getResolved() {
        return resolved;
    }
}
