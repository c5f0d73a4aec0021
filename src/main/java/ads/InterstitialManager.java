package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

/**
 * Full-screen ad shown from the chapters screen, through the full-screen format the ads library
 * offers here (AppOpenAd). showAd loads one and shows it on the calling activity once it arrives;
 * release drops it, so an ad that arrives later is not shown.
 */
public enum InterstitialManager {
    INSTANCE;

    private Activity host;
    private AppOpenAd interstitialAd;

    public void showAd(final Context context, final Integer bookId) {
        if (!(context instanceof Activity)) return;
        // As with the other ads of the app, none is requested once the user has purchased.
        if (AppSettings.jlheritaBien.getPreferences(context).getBoolean("isPurchased", false)) return;
        host = (Activity) context;
        AppOpenAd.load(context, context.getString(R.string.home_interstitial_unit),
                new AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        if (host == null || host.isFinishing()) return;
                        interstitialAd = ad;
                        ad.show(host);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        interstitialAd = null;
                        Log.d("InterstitialManager", "Book " + bookId + ": " + adError.getMessage());
                    }
                });
    }

    public void release() {
        host = null;
        interstitialAd = null;
    }
}
