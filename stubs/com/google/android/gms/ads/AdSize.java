// Stand-in for Google Mobile Ads AdSize (not served in Maven Central): a width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        float screenHeightDp = context.getResources().getDisplayMetrics().heightPixels
                / context.getResources().getDisplayMetrics().density;
        int height = Math.round(Math.min(90f, Math.max(50f, screenHeightDp * 0.15f)));
        return new AdSize(width, height);
    }
}
