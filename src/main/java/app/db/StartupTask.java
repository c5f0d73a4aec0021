/*
 * Holds the launching activity only through a weak reference, so a pending task cannot keep a
 * closed screen in memory.
 */
package app.db;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Background task the splash starts once it is online. It holds the splash only weakly and has no
 * work of its own.
 */
public class StartupTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Activity> activityRef;

    public StartupTask(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
