// Stand-in for Google Mobile Ads' AdSize: a banner size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    /** A width of -1 means full width and a height of -2 automatic height. */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
