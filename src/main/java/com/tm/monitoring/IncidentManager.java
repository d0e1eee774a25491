/*
 * Keeps incident tickets in a static list filled from StatsDatabase when an instance is built, and
 * mirrors each change back to the database. resolveNearby first drops tickets older than 24 hours.
 * It then marks unresolved tickets of the requested type lying within 1000 metres of the last
 * known location as resolved, stores the list again and sends one report per resolved ticket,
 * prefixed with cell information.
 */
package com.tm.monitoring;

import android.location.Location;

import com.tm.util.ServerClient;
import com.tm.util.StatsDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the incident tickets and resolves them
 * 
 */
public final class IncidentManager {

    /**
     * Static and reassigned by each constructor, so a new instance replaces the list seen by all
     * instances.
     */
    private static List<IncidentTicket> incidents   = null;
    private StatsDatabase               store;
    private final static Object         listenerLock = new Object();
    static final ArrayList<TMFeedbackTicketStateListener> listeners = new ArrayList<TMFeedbackTicketStateListener>();

    /**
     * Constructor
     * 
     * @param db
     *            The database instance for reading/writing incidents
     */
    public IncidentManager(StatsDatabase db) {
        store = db;

        incidents = new ArrayList<IncidentTicket>();
        // Load incidents from the database
        store.loadFeedbackTickets(incidents);
    }

    /**
     * Method for deleting all incidents
     */
    public final void clear() {
        incidents.clear();
        store.clearFeedbackTickets();
    }

    public final void resolveNearby(int type) {

        try {

            // Do not store tickets older than one day
            final long time = System.currentTimeMillis() - (86400000); // now - 24h

            // Clear the obsolete tickets
            final List<IncidentTicket> filteredTickets = new ArrayList<IncidentTicket>();
            final int size = incidents.size();
            for (final IncidentTicket ticket : incidents) {
                if (ticket.getTimestamp() >= time) {
                    filteredTickets.add(ticket);
                }
            }

            // The database is rewritten only when at least one ticket was dropped.
            if (size > filteredTickets.size()) {
                incidents = filteredTickets;
                store.replaceFeedbackTickets(incidents);
            }

            int distance;

            boolean geofenced;
            // Resolve open tickets of the given type near the current location and report them
            for (final IncidentTicket ticket : incidents) {

                geofenced = false;
                // Gets current location
                final Location loc = CoreMediator.getLastLocation();
                // Without a last location no ticket counts as nearby, so nothing is resolved.
                if (loc != null) {

                    final double lat1 = loc.getLatitude();
                    final double lon1 = loc.getLongitude();
                    final double lat2 = ticket.getLatitude();
                    final double lon2 = ticket.getLongitude();

                    final float distanceResult[] = new float[3];

                    // Distance between the current location and the location
                    // of the ticket
                    Location.distanceBetween((int) (lat1 * 1E6) / 1E6, (int) (lon1 * 1E6) / 1E6, (int) (lat2 * 1E6) / 1E6, (int) (lon2 * 1E6) / 1E6,
                            distanceResult);

                    distance = (int) distanceResult[0];
                    // distanceResult[0] is the distance in metres, truncated to whole metres
                    // before the 1000 m test.
                    if (distance < 1000) {
                        geofenced = true;
                    }

                }

                if (ticket.getType() == type && ticket.getResolved() == 0 && geofenced) {

                    ticket.setResolved(1);
                    // The flag is set before storing so the database holds the resolved state; the
                    // whole list is rewritten once per resolved ticket.
                    store.replaceFeedbackTickets(incidents);

                    final StringBuilder jsonObj = new StringBuilder();
                    jsonObj.append("IncidentTicket{ticket_id{");
                    // Produces text of the form IncidentTicket{ticket_id{<id>}resolved{<now in
                    // ms>}}.
                    jsonObj.append(ticket.getTicketId()).append("}resolved{").append(System.currentTimeMillis()).append("}}");

                    final StringBuilder sb = new StringBuilder(50000);
                    final NetworkMonitor stateListener = CoreMediator.getStateListener();
                    if (stateListener != null) {
                        stateListener.appendCellInfo(sb);
                    }

                    sb.append(jsonObj);

                    ServerClient.sendWithDefaults(sb.toString(), 102, 1, 4);

                    jsonObj.setLength(0);
                    notifyListeners();
                }
            }
        }
        catch (final Exception e) {
            // An exception stops the loop; tickets already resolved stay resolved and stored.
            CoreMediator.logError(e);
        }
    }

    private static void notifyListeners() {
        synchronized (listenerLock) {
            for (final TMFeedbackTicketStateListener listener : listeners) {
            }
        }
    }

}
