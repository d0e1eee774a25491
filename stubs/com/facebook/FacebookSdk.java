// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (analytics service, not rebuilt): initialises nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
