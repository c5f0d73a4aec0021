/*
 * Base activity that gives each subclass preferences and a ready database before the subclass's
 * own setup runs. onCreate calls initDatabase, which reads a stored flag, copies it into
 * SidonieVillage and then either initializes or reopens the BibleDbHelper. The start and resume
 * callbacks mark the app as being in the foreground through AppSettings. Pausing clears the
 * application-wide splash flag.
 */
package bible.catholique.audio.francais;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.db.BibleDbHelper;

import bible.catholique.audio.francais.arreteeolivier.AnalyticsTracker;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

public class BaseBibleActivity extends AppCompatActivity {

    public SharedPreferences prefs;
    public BibleDbHelper database;
    public Context activityContext;
    public boolean databaseReady;
    public final AppSettings appSettings = AppSettings.jlheritaBien;
    public final AnalyticsTracker eventLogger = AnalyticsTracker.jlheritaBien;
    private static BaseBibleActivity instance;

    public static synchronized BaseBibleActivity getInstance() {
        if (instance == null) {
            instance = new BaseBibleActivity();
        }
        return instance;
    }

    /**
     * Fills prefs lazily, so this can run before onCreate assigns them. The helper is always
     * obtained through the application context, so it does not hold this activity.
     */
    public BibleDbHelper initDatabase(Context context) {
        if (prefs == null) {
            prefs = getPreferences(context);
        }
        // When the flag is false the database is initialized; when true it is only reopened if
        // closed. The flag is mirrored into SidonieVillage.databaseReady.
        databaseReady = prefs.getBoolean("jexercesBscqn", false);
        SidonieVillage.databaseReady = databaseReady;
        database = BibleDbHelper.getInstance(context.getApplicationContext());
        if (!databaseReady) {
            database.initialize();
        } else if (database != null && !database.isOpen()) {
            database.openDatabase();
        }
        return database;
    }

    public SharedPreferences getPreferences(Context context) {
        return appSettings.getPreferences(context.getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before prefs is assigned on the next line; initDatabase fills prefs itself while it
        // is still null.
        initDatabase(BaseBibleActivity.this);
        prefs = getPreferences(this);
        activityContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        appSettings.setForegroundMode(getApplicationContext(), true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        appSettings.setForegroundMode(getApplicationContext(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the splash flag in SidonieVillage. After any pause, later foreground starts show
        // no app open ad, and onActivityStarted stops recording activities.
        SidonieVillage.splashEnabled = false;
    }
}
