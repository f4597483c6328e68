// Stand-in for Google Mobile Ads MobileAds (not served in Maven Central): initialising only records that it ran.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = context != null;
    }
}
