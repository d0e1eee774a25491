/*
 * Keeps a trace of data connection state changes in a single lazily created instance and persists
 * it as one string in shared preferences. The constructor loads the stored trace, recordState
 * appends new states, and saveEntries writes the list back. appendEntriesTo emits the list in a
 * braced text format and then empties both the list and the stored string. Each stored entry has
 * the form timestamp|state|networkType|subtype followed by '/'.
 */
package com.tm.traffic;

import android.content.SharedPreferences;

import com.tm.d.prefs.Preferences;
import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public final class DataConnectionTracer {
    private static DataConnectionTracer instance;
    List<ConnectionStateEntry> entries;
    /**
     * Stays true until the first entry after construction is recorded; that entry gets subtype 1.
     */
    boolean firstEntry = false;

    private DataConnectionTracer() {
        entries = loadEntries();
        firstEntry = true;
    }

    /**
     * The stored trace is loaded when the first call creates the instance.
     */
    public static DataConnectionTracer getInstance() {
        if (instance == null) {
            instance = new DataConnectionTracer();
        }
        return instance;
    }

    public final void recordState(int state) {
        if (entries != null && !entries.isEmpty()) {
            ConnectionStateEntry last = entries.get(entries.size() - 1);
            int previousState = last.getState();
            long lastTime = last.getTimestamp();
            long now = System.currentTimeMillis();
            // A repeat of the last state within 300000 ms (5 minutes) in either direction is
            // ignored; e.g. state 2 at minute 0 and again at minute 4 adds nothing, while at
            // minute 6 it adds an entry.
            if (previousState == state && Math.abs(now - lastTime) <= 300000) {
                return;
            }
        }
        ConnectionStateEntry entry = new ConnectionStateEntry();
        entry.setTimestamp(System.currentTimeMillis());
        entry.setState(state);
        entry.setNetworkType(NetworkUtils.getMobileDataState());
        entry.setSubtype(this.firstEntry ? 1 : 0);
        // Once 500 entries are held, new states are dropped, but firstEntry is still cleared
        // below.
        if (this.entries != null && this.entries.size() < 500) {
            this.entries.add(entry);
        }
        if (this.firstEntry) {
            this.firstEntry = false;
        }
    }

    private static List<ConnectionStateEntry> loadEntries() {
        ArrayList<ConnectionStateEntry> entries = new ArrayList<>();
        SharedPreferences prefs = Preferences.getPrefs();
        String data = prefs.getString("KEY_DATACONNECTION_STATE_TRACE", "");
        if (data.length() > 0) {
            // split drops the empty piece after the final '/', and pieces without exactly four '|'
            // fields are skipped; a non-numeric field throws NumberFormatException out of the
            // constructor.
            String[] pairs = data.split("/");
            if (pairs.length > 0) {
                for (int i = 0; i < pairs.length; i++) {
                    String[] parts = pairs[i].split("\\|");
                    if (parts != null && parts.length == 4) {
                        ConnectionStateEntry entry = new ConnectionStateEntry();
                        entry.setTimestamp(Long.valueOf(parts[0]).longValue());
                        entry.setState(Integer.valueOf(parts[1]).intValue());
                        entry.setNetworkType(Integer.valueOf(parts[2]).intValue());
                        entry.setSubtype(Integer.valueOf(parts[3]).intValue());
                        entries.add(entry);
                    }
                }
            }
        }
        return entries;
    }

    public final void saveEntries() {
        // An empty list writes nothing, so the stored string is kept; appendEntriesTo clears that
        // string itself.
        if (entries != null && !entries.isEmpty()) {
            SharedPreferences.Editor editor = Preferences.getPrefs().edit();
            StringBuilder builder = new StringBuilder();
            for (ConnectionStateEntry entry : entries) {
                builder.append(entry.getTimestamp() + "|" + entry.getState() + "|" + entry.getNetworkType() + "|" + entry.getSubtype() + "/");
            }
            editor.putString("KEY_DATACONNECTION_STATE_TRACE", builder.toString());
            // commit writes synchronously before returning.
            editor.commit();
        }
    }

    public final void appendEntriesTo(StringBuilder builder) {
        if (entries != null && !entries.isEmpty()) {
            // Output has the form DCST{v{1}e{time|state|type|subtype}...}, with each timestamp
            // formatted by CodecUtils.formatTimeWithOffset.
            builder.append("DCST{v{1}");
            for (ConnectionStateEntry entry : this.entries) {
                builder.append("e{" + CodecUtils.formatTimeWithOffset(entry.getTimestamp()) + "|" + entry.getState() + "|" + entry.getNetworkType() + "|" + entry.getSubtype() + "}");
            }
            builder.append("}");
            // Entries are cleared from memory and storage once appended, so each one is reported
            // only once.
            entries.clear();
            SharedPreferences.Editor editor = Preferences.getPrefs().edit();
            editor.putString("KEY_DATACONNECTION_STATE_TRACE", "");
            editor.commit();
        }
    }
}
