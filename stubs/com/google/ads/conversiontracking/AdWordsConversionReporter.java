// Stand-in for Google's AdWords conversion tracking com.google.ads.conversiontracking.AdWordsConversionReporter
// (ad service, not rebuilt): reports no conversion.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
    }
}
