/*
 * Activity opened from the notification. It applies the saved night mode, logs the visit, and
 * opens FanzhSacerdo, the target of the Settings toolbar action.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import bible.catholique.audio.francais.BaseBibleActivity;

public class TrentEspera extends BaseBibleActivity {

    int modType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because BaseBibleActivity.onCreate sets prefs, which the next line
        // reads.
        super.onCreate(savedInstanceState);
        // The stored value goes straight to setDefaultNightMode.
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(modType);

        AnalyticsTracker.jlheritaBien.logEvent(this, "Settings", "Open", "From notification");

        Intent intent = new Intent(this, FanzhSacerdo.class);
        // NO_HISTORY keeps the opened screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back simply closes this activity.
        finish();
    }
}
