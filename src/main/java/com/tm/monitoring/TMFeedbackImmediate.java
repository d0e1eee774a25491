/*
 * Sends feedback requests and lets the given Handler receive the outcome. requestFeedback chooses
 * one of four ServerClient request styles by sendLevel. Each request gets a query string that
 * feedbackRequest builds from the coordinates, a two-character country code and optional fields.
 * The public entry point uses level 0 with timeout 5000.
 */
package com.tm.monitoring;

import android.os.Handler;
import android.util.SparseIntArray;

import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;
import com.tm.util.ServerClient;

import org.json.JSONObject;

public class TMFeedbackImmediate {

    private Handler mHandler;
    
    public TMFeedbackImmediate(Handler handler) {
		mHandler = handler;
	}
    
    public final void sendLocationFeedback(double latitude, double longitude) {
        requestFeedback(latitude, longitude, 0, null, null, null, null, null, 5000);
    }
    
    private void requestFeedback(double latitude, double longitude, int sendLevel, Integer incidentType, String popupValue, Integer requestId,
            String connectionType, String networkStatus, int timeout) {
        String cc = NetworkUtils.getCountryCode();
        // A missing country code, or one that is not exactly two characters long, becomes two
        // spaces, so the cc field always has two characters.
        if (cc == null || cc.length() != 2) {
            cc = "  ";
        }
        if (sendLevel == 0) {
            String feedbackData = feedbackRequestStringGeneral(latitude, longitude, cc);
            ServerClient.requestWithTimeout(feedbackData, "GET", "s2", mHandler, timeout);
        } else if (sendLevel == 1) {
            String feedbackData = feedbackRequestStringGeneral(latitude, longitude, cc);
            SparseIntArray rngCodes = new SparseIntArray();
            // Maps status 200 to 601 and 201 to 502 for ServerClient. Level 3 builds the same
            // table.
            rngCodes.append(200, 601);
            rngCodes.append(201, 502);
            ServerClient.requestWithCodes(feedbackData, "GET", "i2", mHandler, rngCodes);
        } else if (sendLevel == 2) {
            String feedbackData = feedbackRequestStringIncidentFeedback(latitude, longitude, cc, incidentType, popupValue);
            // Only this level passes incidentType, popupValue and requestId on.
            ServerClient.requestWithIndex(feedbackData, "GET", "c2", mHandler, requestId);
        } else if (sendLevel == 3) {
            String feedbackData = feedbackRequestStringSpeedtestFeedback(latitude, longitude, cc, connectionType, networkStatus);
            SparseIntArray rngCodes = new SparseIntArray();
            rngCodes.append(200, 601);
            rngCodes.append(201, 502);
            ServerClient.requestWithCodes(feedbackData, "GET", "sr2", mHandler, rngCodes);
        } else {
            // Any other level sends no request and posts message 601 with an empty JSONObject to
            // the handler.
            mHandler.obtainMessage(601, new JSONObject()).sendToTarget();
        }
    }

    private static String feedbackRequestStringGeneral(double latitude, double longitude, String cc) {
        // The encoded bytes are turned back into text with the platform default charset and
        // prefixed with "?".
        return "?" + new String(feedbackRequest(latitude, longitude, cc, null, null, null, null));
    }
    
    private static String feedbackRequestStringSpeedtestFeedback(double latitude, double longitude, String cc, String connectionType, String networkStatus) {
        return "?" + new String(feedbackRequest(latitude, longitude, cc, null, null, connectionType, networkStatus));
    }
    
    private static String feedbackRequestStringIncidentFeedback(double latitude, double longitude, String cc, Integer incidentType, String popupValue) {
        return "?" + new String(feedbackRequest(latitude, longitude, cc, incidentType, popupValue, null, null));
    }

    private static byte[] feedbackRequest(double latitude, double longitude, String cc, Integer incidentType, String popupValue, String connectionType,
            String networkStatus) {
        // Fields are semicolon-terminated in a fixed order. Null or empty optional strings are
        // skipped, and the others are lowercased. Example: lat 1.5, lon 2.25, cc DE and
        // connectionType WIFI give "lat=1.5;lon=2.25;cc=DE;ct=wifi;" before encoding.
        final StringBuilder sb = new StringBuilder();
        sb.append("lat=" + latitude + ";");
        sb.append("lon=" + longitude + ";");
        sb.append("cc=" + cc + ";");
        if (incidentType != null) {
            sb.append("it=" + incidentType + ";");
        }
        if (popupValue != null && popupValue.length() > 0) {
            sb.append("pv=" + popupValue.toLowerCase() + ";");
        }
        if (connectionType != null && connectionType.length() > 0) {
            sb.append("ct=" + connectionType.toLowerCase() + ";");
        }
        if (networkStatus != null && networkStatus.length() > 0) {
            sb.append("ns=" + networkStatus.toLowerCase() + ";");
        }
        return CodecUtils.encodeWithChecksum(sb.toString());
    }

}
