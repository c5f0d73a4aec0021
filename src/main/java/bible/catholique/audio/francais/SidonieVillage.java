/*
 * Application object that sets up process-wide services and an app open ad shown when the app
 * returns to the foreground. onCreate stores the context and instance, gives WebView a separate
 * data directory per process, initializes analytics and ads only in the main process, and reads
 * the splash setting. When that setting is on, it observes the process lifecycle and creates a
 * SplashAd. onActivityStarted remembers the latest started activity while no ad is showing, and
 * the process ON_START event shows an ad over it. Many public static fields serve as shared
 * mutable state; BaseBibleActivity, for example, writes databaseReady and splashEnabled.
 */
package bible.catholique.audio.francais;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import bible.catholique.audio.francais.arreteeolivier.AnalyticsTracker;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public class SidonieVillage extends MultiDexApplication
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Created only when splashEnabled is true in onCreate and null otherwise, which is why
     * onMoveToForeground and onActivityStarted check that flag first.
     */
    public SplashAd splashAd;
    private static Context appContext;
    /**
     * Plain value written and read through the accessors below; nothing else in this class uses
     * it.
     */
    private int pendingActionRes;
    /**
     * Activity recorded by onActivityStarted and consumed by onMoveToForeground, which clears it
     * after showing the ad.
     */
    private Activity pendingActivity;
    public static int adTimeoutMs;
    public static int adRetryCount;
    public static boolean debugMode;
    public static boolean analyticsEnabled;
    public static boolean admobEnabled;
    public static boolean facebookEnabled;
    public static boolean fullscreenAdsEnabled;
    public static boolean premiumUnlocked;
    public static boolean adsPaused;
    /**
     * Copied from the stored flag by BaseBibleActivity.initDatabase.
     */
    public static boolean databaseReady;
    public static boolean versionChecked;
    public static boolean tabletLayout;
    public static boolean darkThemeEnabled;
    /**
     * Read from preferences in onCreate and cleared by BaseBibleActivity.onPause; it gates the
     * whole splash ad flow.
     */
    public static boolean splashEnabled;
    /**
     * Set when a SplashAd is constructed.
     */
    public static boolean splashShown;
    /**
     * Set once an app open ad has actually been displayed; nothing here resets it.
     */
    public static boolean adShown;
    public static String textKey;
    public static int sessionCount;
    public static int dailyCount;
    public static int chapterIndex;
    public static int blessingAttempts;
    public static int bookIndex;
    public static int lastIndex;
    public static int tickCount;
    public static int splashState;
    public static int backPressCount;
    public static boolean isActive;
    public static int lastOrientation;
    public static int launchCount;
    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static SidonieVillage instance;
    private final AnalyticsTracker eventLogger = AnalyticsTracker.jlheritaBien;
    private final AppSettings appSettings = AppSettings.jlheritaBien;

    public static Context getAppContext() {
        return appContext;
    }

    public static SidonieVillage getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Registering this object makes the activity callbacks below fire for every activity in
        // the process.
        registerActivityLifecycleCallbacks(this);
        SidonieVillage.appContext = getApplicationContext();
        instance = this;
        int sdkVersion = Build.VERSION.SDK_INT;

        // From Android 9 a WebView data directory cannot be shared between processes, so each
        // secondary process gets its own suffix. The main process, whose name equals the package
        // name, keeps the default.
        if (sdkVersion >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(this);
            String packageName = getPackageName();
            if (processName != null && !packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Analytics and ads are initialized only in the main process; if the name lookup returns
        // null, the comparison fails and both are skipped.
        if (SidonieVillage.appContext.getPackageName().equals(getCurrentProcessName(this))) {
            appSettings.initAnalytics(SidonieVillage.appContext.getApplicationContext());
            appSettings.initAds(SidonieVillage.appContext.getApplicationContext());
        }

        SharedPreferences prefs = SidonieVillage.appContext.getSharedPreferences(
                "BiblePreferences", MODE_PRIVATE);
        // The stored int takes precedence, and the string resource is only the default. Any
        // non-zero value enables the splash ad: 1 gives true and 0 gives false. A non-numeric
        // resource string throws NumberFormatException.
        splashEnabled = prefs.getInt("splash", Integer.parseInt(getString(R.string.lborneSince))) != 0;

        appSettings.loadSettings(getAppContext());

        // The observer and SplashAd are created only when the flag was on at this point in
        // startup.
        if (splashEnabled) {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            splashAd = new SplashAd();
        }

        // Applied only below Android 12. Any reflection failure is ignored and the platform
        // default stays in place.
        if (sdkVersion < Build.VERSION_CODES.S) {
            // Force the overflow menu button even on devices with a hardware menu key
            try {
                ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
                Field menuField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuField.setAccessible(true);
                menuField.setBoolean(viewConfiguration, false);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns null when context is null, there is no ActivityManager, the process list is null, or
     * no running process has this pid.
     */
    private String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        // Matches on pid because one package can run several processes.
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public void setPendingActionRes(int state) {
        pendingActionRes = state;
    }

    public int getPendingActionRes() {
        return pendingActionRes;
    }

    /**
     * Runs on the process-wide ON_START, when the app as a whole comes to the foreground. It shows
     * the ad over the remembered activity, then drops that reference so the activity is not held.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        if (splashEnabled) {
            splashAd.showAdIfAvailable(pendingActivity);
            pendingActivity = null;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Activities started while an ad is showing are not recorded, so they never become the
        // target of the next show.
        if (splashEnabled && !splashAd.showingAd) {
            pendingActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * Unless an ad is already showing, the listener is always called: at once when no fresh ad is
     * loaded, otherwise after dismissal or a show failure.
     */
    public void showSplashAd(Activity activity, AdCloseListener listener) {
        splashAd.showAd(activity, listener);
    }

    public interface AdCloseListener {
        void onAdClosed();
    }

    // App open ad shown when the app comes back to the foreground
    private class SplashAd {
        /**
         * Read from a string resource when the SplashAd is built, so construction needs
         * appContext, which onCreate assigns first.
         */
        private final String adUnitId;
        /**
         * Holds at most one loaded ad. It is cleared after it is shown or fails to show, so each
         * loaded ad is shown at most once.
         */
        private AppOpenAd appOpenAd = null;
        /**
         * Prevents parallel load requests; both load callbacks reset it.
         */
        private boolean loadingAd = false;
        /**
         * True from the show call until the ad is dismissed or fails to show.
         */
        private boolean showingAd = false;
        /**
         * Epoch milliseconds of the last successful load; zero before any load.
         */
        private long loadedTime = 0;

        public SplashAd() {
            adUnitId = appContext.getResources().getString(R.string.bexauceRetour);
            splashShown = true;
        }

        private boolean isAdAvailable() {
            // An ad counts only if it loaded less than four hours ago. Older ads are treated as
            // absent and reloaded.
            return appOpenAd != null && wasLoadedWithin(4);
        }

        private void loadAd(Context context) {
            // Skips the request when one is already in flight or a fresh ad is already held.
            if (loadingAd || isAdAvailable()) {
                return;
            }
            loadingAd = true;
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            // Gives the network request ten seconds.
            requestBuilder.setHttpTimeoutMillis(10000);
            AdRequest adRequest = requestBuilder.build();
            AppOpenAd.load(context, adUnitId, adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            appOpenAd = ad;
                            loadingAd = false;
                            loadedTime = (new Date()).getTime();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Failure leaves appOpenAd unchanged and clears loadingAd, so the next
                            // showAd can retry.
                            eventLogger.logEvent(context, "Admob", "Splash",
                                    "Error: " + loadAdError.getMessage());
                            loadingAd = false;
                        }
                    });
        }

        private void showAdIfAvailable(Activity activity) {
            showAd(activity, new AdCloseListener() {
                @Override
                public void onAdClosed() {
                }
            });
        }

        private void showAd(Activity activity, final AdCloseListener listener) {
            // A second show while one is on screen is ignored, and its listener is not called.
            if (showingAd) {
                return;
            }
            // Without a fresh ad the caller continues at once, and a load starts so that a later
            // foreground start can show an ad.
            if (!isAdAvailable()) {
                listener.onAdClosed();
                loadAd(activity);
                return;
            }
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Whether the ad fails or is dismissed, it is dropped, the listener is told,
                    // and a new ad is loaded for the next foreground start.
                    appOpenAd = null;
                    showingAd = false;
                    listener.onAdClosed();
                    loadAd(activity);
                    eventLogger.logEvent(appContext, "Admob", "FullScreen",
                            "Error: " + adError.getMessage());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    appOpenAd = null;
                    showingAd = false;
                    listener.onAdClosed();
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    adShown = true;
                }
            });
            // Set before show, so activities started during the ad are not recorded as the next
            // target.
            showingAd = true;
            appOpenAd.show(activity);
        }

        private boolean wasLoadedWithin(long hours) {
            // Example: with hours 4 the limit is 4 × 3,600,000 = 14,400,000 ms. An ad loaded three
            // hours ago (10,800,000 ms) passes; one loaded five hours ago does not.
            return (new Date()).getTime() - loadedTime < hours * DateUtils.HOUR_IN_MILLIS;
        }
    }
}
