// Stand-in for Google App Indexing's com.google.android.gms.appindexing.AppIndex (Play services, not rebuilt).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api API = new Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
