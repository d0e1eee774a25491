/*
 * Keeps four QoS threshold pairs, for coverage, signal, data and voice, parsed from a JSON array
 * of objects with keys t, m and w. The array comes either from a server response's "qos" entry via
 * parseJson or from a stored file holding one Base64 line via loadFromFile, and both feed
 * parseArray. Each pair holds w at index 0 and m at index 1, and a later entry of the same type
 * replaces an earlier one.
 */
package com.tm.monitoring;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class handling the qos threshold values from server calls
 * 
 */
public final class QosThresholds {
    /**
     * QoS Thresholds
     */
    private double[] coverage   = null;
    private double[] data       = null;
    private double[] voice      = null;
    private double[] signal     = null;

    /**
     * Loads the QoS thresholds from the stored file
     * 
     * @param ctx
     *            the context
     */
    public final void loadFromFile(Context ctx) {
        try {
            // A missing file leaves the thresholds unchanged.
            if (ctx.getFileStreamPath("ro_fbk_qos.dat").exists()) {
                final FileInputStream fis = ctx.openFileInput("ro_fbk_qos.dat");
                final BufferedReader br = new BufferedReader(new InputStreamReader(fis));

                // Only the first line is read; on an empty file readLine returns null and the
                // resulting exception is logged below.
                final String encodedString = br.readLine();
                String jsBuffer = "";

                if (encodedString.length() > 0) {
                    final byte[] decodedBytes = Base64.decode(encodedString, Base64.NO_WRAP);
                    jsBuffer = new String(decodedBytes);
                    fis.close();
                    final JSONArray json = new JSONArray(jsBuffer);

                    parseArray(json);
                }
            }
        }
        catch (final Exception e) {
            CoreMediator.logError(e);
        }

    }

    public final boolean parseJson(JSONObject jObj) {
        try {
            if (jObj.has("qos")) {
                final JSONArray jsBuffer = jObj.getJSONArray("qos");

                // Returns false when "qos" is absent, the array is empty or parsing throws.
                return parseArray(jsBuffer);
            }

        }
        catch (final Exception e) {
            CoreMediator.logError(e);
        }
        return false;
    }

    private boolean parseArray(JSONArray jsBuffer) throws JSONException {

        if (jsBuffer == null || jsBuffer.length() <= 0) {
            return false;
        }

        String type;
        Double m;
        Double r;

        int i = 0;
        for (i = 0; i < jsBuffer.length(); i++) {

            // getJSONObject throws on a non-object element; entries before it have already been
            // applied.
            final JSONObject jObjActivity = jsBuffer.getJSONObject(i);
            // Absent keys fall back to an empty type, which matches no group, and to 0.0 for m and
            // w.
            type = "";
            m = 0.0;
            r = 0.0;

            if (jObjActivity.has("t")) {
                type = jObjActivity.getString("t");
            }

            if (jObjActivity.has("m")) {
                m = jObjActivity.getDouble("m");
            }

            if (jObjActivity.has("w")) {
                r = jObjActivity.getDouble("w");
            }

            // store the thresholds by type
            if (type.equals("cov")) {
                coverage = new double[2];
                coverage[0] = r.doubleValue();
                coverage[1] = m.doubleValue();
                // Coverage stores the complement of m, e.g. m = 0.95 gives about 0.05.
                coverage[1] = 1 - coverage[1];
            }

            if (type.equals("sig")) {
                signal = new double[2];
                signal[0] = r.doubleValue();
                signal[1] = m.doubleValue();
            }

            if (type.equals("data")) {
                data = new double[2];
                data[0] = r.doubleValue();
                data[1] = m.doubleValue();
            }

            if (type.equals("voice")) {
                voice = new double[2];
                voice[0] = r.doubleValue();
                voice[1] = m.doubleValue();
            }

        }

        // True for any non-empty array, even if no entry had a known type.
        return true;
    }

}
