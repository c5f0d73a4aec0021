/*
 * Requests one interstitial through the mobile ads library and shows it on the activity that
 * asked. The singleton's host field ties the load callback to that activity. Callers should call
 * release when that activity goes away, so that a late callback finds no host.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

/**
 * Interstitial ad shown from the chapters screen. showAd loads one and shows it on the calling
 * activity once it arrives; release drops the activity, so an ad that arrives later is not shown.
 */
public enum InterstitialManager {
    INSTANCE;

    private Activity host;

    public void showAd(final Context context, final Integer bookId) {
        // As with the other ads of the app, none is requested once the user has purchased.
        if (AppSettings.jlheritaBien.isPremium(context)) return;
        // The cast requires an Activity context. The field is shared, so a second call before the
        // first ad loads sends that ad to the newer activity.
        host = (Activity) context;
        InterstitialAd.load(context, context.getString(R.string.home_interstitial_unit),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // When released or finishing, the loaded ad is dropped and not kept for
                        // later.
                        if (host != null && !host.isFinishing()) ad.show(host);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        Log.d("InterstitialManager", "Book " + bookId + ": " + adError.getMessage());
                    }
                });
    }

    public void release() {
        host = null;
    }
}
