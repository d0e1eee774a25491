// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (analytics service, not rebuilt): logs no event.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }

    public static void deactivateApp(Context context, String applicationId) {
    }
}
