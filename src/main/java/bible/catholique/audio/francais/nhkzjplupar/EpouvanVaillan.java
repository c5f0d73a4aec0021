/*
 * Lazily created process-wide singleton that keeps the application context handed to init.
 */
package bible.catholique.audio.francais.nhkzjplupar;

import android.content.Context;

/**
 * Process-wide holder the splash initialises once it is online; it keeps the application context.
 */
public class EpouvanVaillan {

    private static EpouvanVaillan instance;
    private Context appContext;

    public static synchronized EpouvanVaillan getInstance() {
        if (instance == null) {
            instance = new EpouvanVaillan();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context lives as long as the process, so keeping it does not hold on to
        // the activity that called init.
        appContext = context.getApplicationContext();
    }
}
