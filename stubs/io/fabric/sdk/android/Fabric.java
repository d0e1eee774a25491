// Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash-report service, not rebuilt): with() starts no kit and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
