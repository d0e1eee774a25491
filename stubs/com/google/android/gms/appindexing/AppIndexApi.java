// Stand-in for Google App Indexing's com.google.android.gms.appindexing.AppIndexApi (Play services, not rebuilt):
// indexes nothing, as its client never connects.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
