// Stand-in for Google Mobile Ads' NativeAd. No ad loads in this build, so no instance is ever
// made.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
