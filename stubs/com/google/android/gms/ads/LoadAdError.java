// Stand-in for Google Mobile Ads LoadAdError (not served in Maven Central): the error given when an ad does not load.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's getResponseInfo.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
