/*
 * A single enum constant serves as the app-wide logger. Each method writes one info line built
 * from its arguments. None keeps state, and none needs init to run first.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Event and screen logger. No analytics service is used: every event and screen goes to the
 * Android log under the tag "Analytics".
 */
public enum AnalyticsTracker {

    jlheritaBien;

    private static final String TAG = "Analytics";

    /**
     * init and start log the same package name and differ only in their prefix.
     */
    public void init(Context context) {
        Log.i(TAG, "Init " + context.getPackageName());
    }

    public void start(Context context) {
        Log.i(TAG, "Start " + context.getPackageName());
    }

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "Event " + category + " / " + action + " / " + label);
    }

    public void logScreen(Activity activity, String screen) {
        Log.i(TAG, "Screen " + screen);
    }
}
