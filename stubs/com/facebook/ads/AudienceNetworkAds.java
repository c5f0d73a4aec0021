// Stand-in for Facebook Audience Network's AudienceNetworkAds: there is no ad service to set up in
// this build.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
