/*
 * Holds a response status code and the header lines as one flat list of alternating keys and
 * values. Content-Type and Content-Length are looked up in that list on first request and cached
 * in fields.
 */
package com.tm.speedtest;

import java.util.ArrayList;

/**
 * Stores parsed HTTP response headers.
 */
public final class HttpResponseHeaders {
    int statusCode;
    /**
     * Even indexes hold keys and odd indexes their values, and both lookups depend on this
     * pairing; the loop bound size()-1 skips a trailing key that has no value.
     */
    ArrayList<String> headers;
    int contentLength;
    String contentType;

    public HttpResponseHeaders() {
        headers = new ArrayList<String>();
        // -1 marks the length as not yet looked up.
        contentLength = -1;
        contentType = null;
    }

    public final String getContentType() {
        if (contentType == null) {
            for (int i = 0, count = headers.size() - 1; i < count; i += 2) {
                String key = headers.get(i);
                String value = headers.get(i + 1);
                if ("Content-Type".equalsIgnoreCase(key)) {
                    contentType = value;
                    break;
                }
            }
            // An absent header is cached as "", so the scan runs only once.
            if (contentType == null) {
                contentType = "";
            }
            return contentType;
        }
        return contentType;
    }

    public final int getContentLength() {
        // With no Content-Length header the value stays -1, so every call scans again. An
        // unparsable value sets 0 but does not stop the scan, so a later valid header still wins.
        if (contentLength < 0) {
            for (int i = 0, count = headers.size() - 1; i < count; i += 2) {
                String key = headers.get(i);
                String value = headers.get(i + 1);
                if ("Content-Length".equalsIgnoreCase(key)) {
                    try {
                        contentLength = Integer.parseInt(value);
                        break;
                    } catch (Exception e) {
                        contentLength = 0;
                    }
                }
            }
            return contentLength;
        }
        return contentLength;
    }
}
