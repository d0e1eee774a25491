/*
 * Keeps per-app mobile and WiFi values in parallel arrays, with indexById mapping an app id to its
 * position, in either a feedback or a top flavour chosen at construction. update replaces the
 * arrays from a server response, save writes them to SharedPreferences and load reads them back.
 * Both storage paths use three Base64-encoded, pipe-separated lists for ids, mobile values and
 * WiFi values. buildQuery separately builds the Base64 request query from the currently visible
 * package names, and every swap or save of the arrays holds one static lock.
 */
package com.tm.monitoring;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;

import com.tm.d.prefs.Preferences;
import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class handling the current user feedback statistics
 * 
 */
public final class FeedbackStore {

    /**
     * Static, so feedback and top instances serialize their updates and saves against each other.
     */
    private final static Object lock = new Object();

    /**
     * Maps an app id to its index in the value arrays; when an id repeats, the later index wins.
     */
    private HashMap<String, Integer> indexById;

    private int[]                   mobileValues;
    private int[]                   wifiValues;

    /**
     * Picks the preference keys, the response key ("fbk" or "top") and whether update takes ids
     * from the visible package names.
     */
    private final boolean           feedback;

    /**
     * Only update assigns this; save takes its length as the entry count, so save needs a
     * successful update first.
     */
    private String[]                ids;

    /**
     * Constructor
     * 
     * @param feedbackStats
     *            true if feedback statistics should be used, false for top
     *            statistics
     */
    public FeedbackStore(boolean feedbackStats) {
        feedback = feedbackStats;
        indexById = new HashMap<String, Integer>();
        mobileValues = new int[0];
        wifiValues = new int[0];
    }

    /**
     * Build the query part of the feedback statistics server call
     * 
     * @return the query string to the server
     */
    public static String buildQuery() {
        List<String> pkgList;
        String[] arr = null;
        int packageCount;

        // Any null link in the chain or an empty name list leaves arr null, and the method then
        // returns an empty string.
        if ((CoreMediator.instance.stateListener != null &&
                CoreMediator.instance.stateListener.traceStore != null &&
                (pkgList = CoreMediator.instance.stateListener.traceStore.getVisibleNames()) != null &&
                pkgList.size() > 0)) {
            arr = new String[pkgList.size()];
            pkgList.toArray(arr);
        }
        String c;
        if (arr != null && arr.length != 0) {
            packageCount = arr.length;
            final StringBuilder sb = new StringBuilder();
            // A null name still adds a separator, so ["a", null, "b"] gives "a||b|" before
            // trimming.
            for (int i = 0; i != packageCount; i++) {
                if (arr[i] != null) {
                    sb.append(arr[i]);
                }
                sb.append("|");
            }

            // Drops the trailing pipe: "a|b|" becomes "a|b"; a lone null name leaves "|" unchanged
            // because its length is 1.
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }

            // append secret and compute crypto key
            final String s1 = sb.toString();
            // Hashes the pipe list with a fixed suffix appended and keeps only the first 16 bytes
            // of the CodecUtils.sha1Hex result as the k parameter.
            final byte[] hash = CodecUtils.sha1Hex((s1 + "SECRET_SALT").getBytes());
            final byte[] arr2 = new byte[16];
            System.arraycopy(hash, 0, arr2, 0, arr2.length);

            // build query
            sb.setLength(0);
            sb.append("c=");
            sb.append(NetworkUtils.getCountryCode());
            sb.append("&k=");
            // The 16 bytes become a String through the platform default charset.
            sb.append(new String(arr2));
            sb.append("&p=");
            sb.append(s1);
            sb.append("&t=a");

            // append location
            final Location curLoc = CoreMediator.getLastLocation();
            if (curLoc != null) {
                // Locale.US keeps a dot as decimal separator; with two decimals a latitude of
                // 48.1374 is sent as 48.14.
                sb.append("&lat=" + String.format(Locale.US, "%.2f", curLoc.getLatitude()));
                sb.append("&lon=" + String.format(Locale.US, "%.2f", curLoc.getLongitude()));
            }

            // encode
            c = sb.toString();
            String b64 = "";
            try {
                // NO_WRAP keeps the encoding on one line; if encoding throws, b64 is still "" and
                // that is returned.
                final String encoded = Base64.encodeToString(c.getBytes(), Base64.NO_WRAP);
                sb.setLength(0);
                b64 = sb.append(encoded).toString();
            }
            catch (final Exception e) {}

            return b64;
        }

        c = "";
        return c;
    }

    /**
     * Load the current values from storage. The update method should have been
     * called at this point
     * 
     * @param fb
     *            The FeedbackStore to load the values from
     */
    public static void load(FeedbackStore fb) {
        String[] values;

        try {
            final boolean feedback = fb.feedback;
            final SharedPreferences prefs = Preferences.getPrefs();
            if (feedback) {
                values = new String[] {
                        prefs.getString("KEY_APP_FEEDBACK_PKGS", ""),
                        prefs.getString("KEY_APP_FEEDBACK_MOBILE", ""),
                        prefs.getString("KEY_APP_FEEDBACK_WIFI", "")
                };
            }
            else {
                values = new String[] { prefs.getString("KEY_APP_FEEDBACK_PKGS_TOP", ""),
                        prefs.getString("KEY_APP_FEEDBACK_MOBILE_TOP", ""),
                        prefs.getString("KEY_APP_FEEDBACK_WIFI_TOP", "") };
            }

            // With no stored ids the instance keeps its current values.
            if (values[0] == null || values[0].length() <= 0) {
                return;
            }

            final HashMap<String, Integer> map = new HashMap<String, Integer>();

            byte[] data = Base64.decode(values[0], Base64.NO_WRAP);
            final String ids = new String(data);
            data = Base64.decode(values[1], Base64.NO_WRAP);
            final String m = new String(data);
            data = Base64.decode(values[2], Base64.NO_WRAP);
            final String w = new String(data);
            int i = 0;

            // String.split drops trailing empty strings, so a stored "a||" yields just ["a"];
            // "a|b" maps a to 0 and b to 1.
            final String[] idArr = ids.split("\\|");
            final int count = idArr.length;
            final String[] loadedIds = new String[count];
            for (i = 0; i != count; i++) {
                loadedIds[i] = idArr[i];
                map.put(idArr[i], i);
            }

            final String[] mArr = m.split("\\|");
            final int mArrCount = mArr.length;
            final int[] loadedMobile = new int[mArrCount];
            for (i = 0; i != mArrCount; i++) {
                // A missing or empty stored value decodes to "", which splits to [""] and makes
                // parseInt throw; the catch below then leaves the instance unchanged, because
                // nothing is assigned before the lock block.
                loadedMobile[i] = Integer.parseInt(mArr[i]);
            }

            final String[] wArr = w.split("\\|");
            final int wArrCount = wArr.length;
            final int[] loadedWifi = new int[wArrCount];
            for (i = 0; i != wArrCount; i++) {
                loadedWifi[i] = Integer.parseInt(wArr[i]);
            }

            // All three references are swapped together so code holding the lock never sees a mix
            // of old and new arrays.
            synchronized (lock) {
                fb.indexById = map;
                fb.mobileValues = loadedMobile;
                fb.wifiValues = loadedWifi;
            }
        }
        catch (final Exception ex) {
            CoreMediator.logError(ex);
        }
    }

    /**
     * Save current values in storage
     * 
     * @param fb
     *            The FeedbackStore to save the values from
     */
    public static void save(FeedbackStore fb) {

        int i = 0;
        try {
            // The whole serialization holds the lock so update cannot swap the arrays halfway
            // through.
            synchronized (lock) {
                final StringBuilder sb = new StringBuilder();
                String ids;
                String m;
                String w;

                // The id count also bounds the mobile and WiFi loops, which relies on update
                // having built all three arrays with the same length.
                final int count = fb.ids.length;
                for (i = 0; i != count; i++) {
                    sb.append(fb.ids[i]);
                    sb.append("|");
                }

                // Trimming the trailing pipe matches the split in load; an empty id array produces
                // an empty string here.
                if (sb.length() > 1) {
                    sb.setLength(sb.length() - 1);
                }
                ids = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);

                sb.setLength(0);
                for (i = 0; i != count; i++) {
                    sb.append(String.valueOf(fb.mobileValues[i]));
                    sb.append("|");
                }

                if (sb.length() > 1) {
                    sb.setLength(sb.length() - 1);
                }
                m = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);

                sb.setLength(0);
                for (i = 0; i != count; i++) {
                    sb.append(String.valueOf(fb.wifiValues[i]));
                    sb.append("|");
                }

                if (sb.length() > 1) {
                    sb.setLength(sb.length() - 1);
                }
                w = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);

                final String[] values = new String[] { ids, m, w };

                final boolean useFeedback = fb.feedback;
                final SharedPreferences sPrefs = Preferences.getPrefs();
                final SharedPreferences.Editor editPrefs = sPrefs.edit();

                if (useFeedback) {
                    editPrefs.putString("KEY_APP_FEEDBACK_PKGS", values[0]);
                    editPrefs.putString("KEY_APP_FEEDBACK_MOBILE", values[1]);
                    editPrefs.putString("KEY_APP_FEEDBACK_WIFI", values[2]);
                }
                else {
                    editPrefs.putString("KEY_APP_FEEDBACK_PKGS_TOP", values[0]);
                    editPrefs.putString("KEY_APP_FEEDBACK_MOBILE_TOP", values[1]);
                    editPrefs.putString("KEY_APP_FEEDBACK_WIFI_TOP", values[2]);
                }

                // commit writes synchronously on the calling thread; its success flag is not
                // checked.
                editPrefs.commit();
            }
        }
        catch (final Exception ex) {
            CoreMediator.logError(ex);
        }
    }

    /**
     * Update from the server response
     * 
     * @param fb
     *            The FeedbackStore to update the values of
     * @param jObj
     *            The server response object containing the current values
     * @return true if the update was successful, false else
     */
    public static boolean update(FeedbackStore fb, JSONObject jObj) {

        try {
            String[] selectedApps = null;
            // Feedback responses are read from "fbk", top responses from "top"; an empty object or
            // a missing key returns false and changes nothing.
            final String key = fb.feedback ? "fbk" : "top";
            if (jObj.length() == 0 || !jObj.has(key)) {
                return false;
            }

            final JSONArray apps = jObj.getJSONArray(key);
            final int count = apps.length();
            // Feedback entries carry no ids, so entry i is paired with visible package i; with 3
            // visible packages and 2 entries the update is rejected.
            if (fb.feedback) {
                if (CoreMediator.instance.stateListener != null &&
                        CoreMediator.instance.stateListener.traceStore != null) {
                    final List<String> pkgList = CoreMediator.instance.stateListener.traceStore.getVisibleNames();
                    String[] arr = null;

                    if (pkgList != null && pkgList.size() > 0) {
                        arr = new String[pkgList.size()];
                        pkgList.toArray(arr);
                    }
                    selectedApps = arr;
                }

                if (selectedApps == null || count != selectedApps.length)
                    return false;

            }

            final ArrayList<Integer> mobile = new ArrayList<Integer>(count);
            final ArrayList<Integer> wifi = new ArrayList<Integer>(count);
            final ArrayList<String> appIds = new ArrayList<String>(count);

            for (int i = 0; i < count; i++) {
                final JSONObject app = apps.getJSONObject(i);
                // Entries with no keys are skipped, but the feedback id still uses index i, so the
                // remaining entries keep their pairing with package names. An entry without "m" or
                // "w" makes getInt throw and the whole update returns false.
                if (app != null && app.length() > 0) {
                    // In case of feedback stats, the ids are missing, so get
                    // them from the monitor settings, otherwise from the
                    // server response
                    final String id = (fb.feedback && selectedApps != null) ? selectedApps[i] : app.getString("id");
                    mobile.add(app.getInt("m"));
                    wifi.add(app.getInt("w"));
                    appIds.add(id);
                }
            }

            // May be smaller than count when entries were skipped.
            final int replySizeFrom = appIds.size();

            String[] newIds = null;
            int[] newMobile = null;
            int[] newWifi = null;

            int i;
            newIds = new String[replySizeFrom];
            newMobile = new int[replySizeFrom];
            newWifi = new int[replySizeFrom];

            final HashMap<String, Integer> map = new HashMap<String, Integer>();

            appIds.toArray(newIds);

            for (i = 0; i != replySizeFrom; i++) {
                newMobile[i] = mobile.get(i);
                newWifi[i] = wifi.get(i);
                map.put(newIds[i], i);
            }
            // The four references are published together under the lock that save and load also
            // use.
            synchronized (lock) {
                fb.ids = newIds;
                fb.mobileValues = newMobile;
                fb.wifiValues = newWifi;
                fb.indexById = map;
            }
        }
        catch (final Exception ex) {
            CoreMediator.logError(ex);
            return false;
        }

        return true;
    }

}
