// Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (crash-report service, not rebuilt): reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
