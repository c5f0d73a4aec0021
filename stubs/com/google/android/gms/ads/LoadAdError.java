// Stand-in for Google Mobile Ads' LoadAdError; every ad load in this build ends with one.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
