/*
 * Returns an anchored adaptive banner size for the current orientation, using the screen width
 * converted from pixels to dp; for example, 1080 px at density 3.0 gives 360.
 */
package com.telrania.princessy.admobAds

import android.content.Context
import com.google.android.gms.ads.AdSize

class AdaptiveAds(private val context: Context) {
    fun getAdSize(): AdSize {
        val displayMetrics = context.resources.displayMetrics
        val adWidth =
            (displayMetrics.widthPixels / displayMetrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }
}
