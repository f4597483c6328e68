// Interstitial loading and showing; the callback always runs, so the flow goes on without an ad.
package com.telrania.princessy.admobAds

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** True while a loaded interstitial waits to be shown. */
var isInterstitialLoaded = false

/**
 * Holds the ad from a successful load until it is shown; showInterstitial clears it before
 * showing, so a loaded ad is shown at most once.
 */
private var mInterstitialAd: InterstitialAd? = null

/**
 * The callback receives whether an ad was loaded.
 */
fun loadInterstitial(activity: Activity, adUnitId: String, callback: (Boolean) -> Unit) {
    // A fresh AdRequest is built on every call, and the outcome arrives later in one of the two
    // callbacks below, after this function has returned.
    InterstitialAd.load(activity, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            mInterstitialAd = ad
            isInterstitialLoaded = true
            callback(true)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // A failed load also drops any ad kept from an earlier load, so a show that follows
            // calls back false at once.
            mInterstitialAd = null
            isInterstitialLoaded = false
            callback(false)
        }
    })
}

/**
 * Shows the loaded ad and runs the callback once it closes (then the next ad is loaded) or fails to
 * show; with no ad loaded the callback runs at once. The callback receives whether an ad was shown.
 */
fun showInterstitial(activity: Activity, adUnitId: String, callback: (Boolean) -> Unit) {
    val ad = mInterstitialAd
    if (ad == null || !isInterstitialLoaded) {
        callback(false)
        return
    }
    // The state is cleared before show, so a second showInterstitial during the ad finds nothing
    // and gets false immediately.
    mInterstitialAd = null
    isInterstitialLoaded = false
    ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // The next ad is loaded with an empty callback, and the caller's callback does not
            // wait for that load to finish.
            loadInterstitial(activity, adUnitId) {}
            callback(true)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            // No reload happens on this path; the state is already cleared, so showInterstitial
            // keeps calling back false until loadInterstitial runs again.
            callback(false)
        }
    })
    ad.show(activity)
}
