/*
 * One-method callback signalling, without passing any data, that a native ad has loaded.
 */
package com.telrania.princessy.ads;

public interface NativeListener {
    void onNativeAdLoaded();
}
