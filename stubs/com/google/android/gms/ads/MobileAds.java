// Stand-in for Google Mobile Ads' MobileAds: there is no ad service to set up in this build.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
