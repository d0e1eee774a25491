package com.tm.speedtest;

/** One HTTP request timed by {@link SpeedTestConnection}: an HTTP ping, or the connection-setup test. */
public final class PingSample {
    String report = "";
    int totalTime;
    int handshakeTime;
    int contentLength;
    int statusCode;
    int headerLength;
    int bytesReceived;
    int errorCode;
    String errorMessage = "";
    int dataState;
    int roamingState;
    String apn = "";

    /** @return the request's delay{..}val{..}err{..} record */
    public final CharSequence toMessage() {
        return report;
    }

    public final int getSetupTime() {
        return totalTime;
    }

    public final int getResultCode() {
        return errorCode;
    }

    public final int getDataState() {
        return dataState;
    }

    public final int getRoamingState() {
        return roamingState;
    }

    public final String getApn() {
        return apn;
    }
}
