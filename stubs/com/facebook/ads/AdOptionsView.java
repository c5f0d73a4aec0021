// Stand-in for Facebook Audience Network's AdOptionsView (the AdChoices icon). No ad loads in this
// build, so it is never shown and draws nothing.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout adLayout) {
        super(context);
    }

    /**
     * Empty here; the library styles the icon.
     */
    public void setIconColor(int color) {
    }

    public void setSingleIcon(boolean singleIcon) {
    }

    public void setIconSizeDp(int sizeDp) {
    }
}
