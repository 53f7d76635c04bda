/*
 * Stand-in for the ad service's conversion reporter
 * (com.google.ads.conversiontracking.AdWordsConversionReporter), which is not served. No ad service
 * can be reached here, so a conversion is reported nowhere.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        // no ad service to report to
    }
}
