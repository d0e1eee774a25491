/*
 * Reads the first object of a server JSON array as both a notification and a popup. The public
 * static strings are the JSON keys looked up in that object and reused as keys in the copies that
 * buildNotification and buildPopup make; either copy is null when the object carries a lottery
 * winner id that differs from the stored random id. A non-null notification triggers
 * notifyListeners, and the popup's fields are stored in Preferences in the lottery-winner,
 * lottery-info or generic popup group, chosen by the prefix of its extra.
 */
package com.tm.monitoring;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.d.prefs.Preferences;

/**
 * Handles the user notifications and popups received from the server
 * 
 */
public final class NotificationHandler {

    /**
     * Map identifier for the notification title
     */
    public static String                title                = "notif_title";

    /**
     * Map identifier for the notification summary
     */
    public static String                summary              = "notif_summary";

    /**
     * Map identifier for the notification ticker text
     */
    public static String                tickerText           = "notif_ticker_text";

    /**
     * Map identifier for the notification extra
     */
    public static String                extra                = "notif_extra";

    /**
     * Map identifier for the popup title
     */
    public static String                popupTitle           = "popup_title";

    /**
     * Map identifier for the popup text
     */
    public static String                popupText            = "popup_text";

    /**
     * Map identifier for the popup extra
     */
    public static String                popupExtra           = "popup_extra";

    /**
     * Map identifier for the popup valid to information
     */
    public static String                validTo              = "valid_to_long";

    /**
     * Map extra identifier for the lottery information
     */
    public static String                lotteryInfo          = "lottery_info";

    /**
     * Map extra identifier for the lottery winner
     */
    public static String                lotteryWinner        = "lottery_winner";

    /**
     * Map identifier for the id of the lottery winner
     */
    public static String                lotteryWinnerId      = "lottery_winner_id_rnd64";

    /**
     * Held by notifyListeners while it walks listeners.
     */
    private final static Object         lock                 = new Object();
    static final ArrayList<TMNotificationListener> listeners   = new ArrayList<TMNotificationListener>();

    public static void handleNotification(JSONArray array) {

        // Starts as an empty object so that an empty array, where getJSONObject(0) throws, still
        // carries on: the empty copies are non-null, so listeners are notified and a generic popup
        // is stored with null texts and valid time 0.
        JSONObject jObj = new JSONObject();
        JSONObject popup = new JSONObject();

        try {
            jObj = array.getJSONObject(0);
        }
        catch (final Exception e) {
            CoreMediator.logError(e);
        }

        if (buildNotification(jObj) != null) {
            notifyListeners();
        }

        // Null only when the lottery winner id does not match, and then nothing is stored.
        popup = buildPopup(jObj);
        if (popup == null) {
            return;
        }

        String tTitle = null;
        String tChar = null;
        String eChar = null;
        // Stays 0 when the popup has no validTo key.
        long vTime = 0;

        try {
            if (popup.has(popupTitle)) {
                tTitle = popup.getString(popupTitle);
            }

            if (popup.has(popupText)) {
                tChar = popup.getString(popupText);
            }

            if (popup.has(popupExtra)) {
                eChar = popup.getString(popupExtra);
            }

            if (popup.has(validTo)) {
                vTime = popup.getLong(validTo);
            }
        }
        catch (final JSONException e) {
            CoreMediator.logError(e);
        }

        // The extra's prefix picks the group, e.g. an extra of "lottery_info_x" goes to the
        // lottery-info setters; a null extra goes to the else branch.
        if (eChar != null && (eChar.startsWith(lotteryWinner) || eChar.startsWith(lotteryInfo))) {
            if (eChar.startsWith(lotteryWinner)) {
                Preferences.showLotteryWinnerPopup();
                Preferences.setLotteryWinnerExtra(eChar);
                Preferences.setLotteryWinnerText(tChar);
                Preferences.setLotteryWinnerTitle(tTitle);
                Preferences.setLotteryWinnerValid(vTime);
            }
            else if (eChar.startsWith(lotteryInfo)) {
                Preferences.showLotteryInfoPopup();
                Preferences.setLotteryInfoExtra(eChar);
                Preferences.setLotteryInfoText(tChar);
                Preferences.setLotteryInfoTitle(tTitle);
                Preferences.setLotteryInfoValid(vTime);
            }

        }
        else {
            // Any other extra, null included, lands in the generic popup group.
            Preferences.showPopup();

            Preferences.setPopupExtra(eChar);
            Preferences.setPopupText(tChar);
            Preferences.setPopupTitle(tTitle);
            Preferences.setPopupValid(vTime);
        }
    }

    /**
     * Copies the popup title, text and extra as strings and the valid time as a long, keeping only
     * keys present in the input.
     */
    private static JSONObject buildPopup(JSONObject jObj) {
        final JSONObject json = new JSONObject();

        try {
            if (jObj.has(popupTitle)) {
                final String itemBuffer = jObj.getString(popupTitle);
                json.put(popupTitle, itemBuffer);
            }
            if (jObj.has(popupText)) {
                final String itemBuffer = jObj.getString(popupText);
                json.put(popupText, itemBuffer);
            }
            if (jObj.has(popupExtra)) {
                final String itemBuffer = jObj.getString(popupExtra);
                json.put(popupExtra, itemBuffer);
            }
            if (jObj.has(validTo)) {
                final long itemBuffer = jObj.getLong(validTo);
                json.put(validTo, itemBuffer);
            }
            // The winner id check runs after copying and rejects the whole popup when the server
            // id differs from Preferences.getRandomIdAsLong.
            if (jObj.has(lotteryWinnerId)) {
                final long id = jObj.getLong(lotteryWinnerId);
                final long stored = Preferences.getRandomIdAsLong().longValue();

                if (stored != id) {
                    return null;
                }
            }
        }
        catch (final JSONException e) {
        }
        // Reached after a JSONException too, returning the fields copied before it; an input with
        // no known keys yields an empty, non-null object.
        return json;
    }

    /**
     * Mirrors buildPopup for the notification keys, so a mismatching lottery winner id suppresses
     * the notification as well as the popup.
     */
    private static JSONObject buildNotification(JSONObject jObj) {
        final JSONObject json = new JSONObject();

        try {
            if (jObj.has(title)) {
                final String itemBuffer = jObj.getString(title);
                json.put(title, itemBuffer);
            }
            if (jObj.has(summary)) {
                final String itemBuffer = jObj.getString(summary);
                json.put(summary, itemBuffer);
            }
            if (jObj.has(tickerText)) {
                final String itemBuffer = jObj.getString(tickerText);
                json.put(tickerText, itemBuffer);
            }
            if (jObj.has(extra)) {
                final String itemBuffer = jObj.getString(extra);
                json.put(extra, itemBuffer);
            }
            if (jObj.has(validTo)) {
                final long itemBuffer = jObj.getLong(validTo);
                json.put(validTo, itemBuffer);
            }

            if (jObj.has(lotteryWinnerId)) {
                final long id = jObj.getLong(lotteryWinnerId);
                final long stored = Preferences.getRandomIdAsLong().longValue();

                if (stored != id) {
                    return null;
                }
            }

        }
        catch (final JSONException e) {
        }
        // As in buildPopup, a JSONException returns the partial copy instead of null.
        return json;
    }

    private static void notifyListeners() {
        synchronized (lock) {
            for (final TMNotificationListener listener : listeners) {
            }
        }
    }
}
