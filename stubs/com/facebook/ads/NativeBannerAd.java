// Stand-in for Facebook Audience Network's NativeBannerAd (see NativeAdBase: loads always fail).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /** Never reached, as no ad loads; there is nothing to bind. */
    public void registerViewForInteraction(View view, MediaView iconView, List<View> clickableViews) {
    }
}
