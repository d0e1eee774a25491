/*
 * Parses a test definition JSON object into package-visible fields in the constructor, converting
 * minute values to milliseconds and deriving the end time, while each absent key leaves a zero,
 * false or empty-string default.
 */
package com.tm.monitoring;

import org.json.JSONObject;

/**
 * Test configuration read from a JSON object
 *
 */
public final class TestConfig {

    boolean geoFenced = false;
    long conntestIntervalMs;
    int txIntervalMs;
    boolean hasTxInterval;
    boolean hasConntestInterval;
    double centerLon;
    double centerLat;
    double radiusLon;
    double radiusLat;
    String ratType;
    JSONObject config;
    long startTime;
    long endTime;
    boolean gpsRequired;
    String type;
    String name;
    String testId;
    String url;


    public TestConfig(JSONObject obj) {

        config = obj;

        try {

            hasTxInterval = config.has("tx_interval_min");
            hasConntestInterval = config.has("conntest_interval_min");
            txIntervalMs = (hasTxInterval) ? config.getInt("tx_interval_min") : 0;
            conntestIntervalMs = (hasConntestInterval) ? config.getInt("conntest_interval_min") : 0;
            conntestIntervalMs *= 60000;
            // Minute values are read as int and scaled, e.g. tx_interval_min 5 becomes 300000.
            txIntervalMs *= 60000;

            startTime = (config.has("start_long")) ? config.getLong("start_long") : 0;

            // End time is start plus duration, e.g. start_long 1000 and dur_min 2 give 121000;
            // without dur_min it equals startTime.
            endTime = ((config.has("dur_min")) ? config.getLong("dur_min") : 0) * 60000 + startTime;

            ratType = (config.has("rattype")) ? config.getString("rattype") : "";

            // All four keys must exist; otherwise the centre and radius fields stay 0.
            geoFenced = config.has("center_lat") && config.has("center_lon") && config.has("radius_lat")
                    && config.has("radius_lon");

            if (geoFenced) {
                centerLat = config.getDouble("center_lat");
                centerLon = config.getDouble("center_lon");
                radiusLat = config.getDouble("radius_lat");
                radiusLon = config.getDouble("radius_lon");
            }

            name = (config.has("name")) ? config.getString("name") : "";
            type = (config.has("type")) ? config.getString("type") : "";
            testId = (config.has("id")) ? config.getString("id") : "";
            // Required only when the value is exactly 1.
            gpsRequired = (config.has("conntest_location_gps") && config.getInt("conntest_location_gps") == 1);
            url = (config.has("url")) ? config.getString("url") : "";
        } catch (Exception e) {
            // A failing getter ends parsing; fields after it keep Java defaults, such as null for
            // strings.
            CoreMediator.logError(e);
        }
    }

}
