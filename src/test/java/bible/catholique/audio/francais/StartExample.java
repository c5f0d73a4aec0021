/*
 * Runs the app start once with the shipped config. It prints the launcher activity's class name,
 * the class of the first screen after the splash, and that screen's title. titleOnScreen prefers
 * the text in the action bar's custom view and falls back to the activity title.
 */
package bible.catholique.audio.francais;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start example: `mvn test -Dtest=StartExample` starts the app as a user would, with the shipped
 * config (stubs/config) served by the config server stand-in, and prints the first screen after
 * the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @After
    public void tearDown() {
        AppStart.stopConfig();
    }

    @Test
    public void printFirstScreen() throws Exception {
        AppStart.serveConfig(AppStart.shippedConfig());
        Intent launcher = AppStart.launcherIntent();
        System.out.println("Launcher activity: " + launcher.getComponent().getClassName());

        Activity screen = AppStart.start();

        // A null result means that the splash handed on to no screen, and the message says so.
        assertNotNull("the splash handed on to no screen", screen);
        System.out.println("Screen after the splash: " + screen.getClass().getName());
        System.out.println("Title on screen: " + titleOnScreen(screen));
    }

    private static CharSequence titleOnScreen(Activity screen) {
        // Only AppCompat screens have a support action bar; any other screen goes straight to
        // getTitle.
        ActionBar bar = screen instanceof AppCompatActivity
                ? ((AppCompatActivity) screen).getSupportActionBar() : null;
        View custom = bar != null ? bar.getCustomView() : null;
        // The instanceof check also rules out null when the custom view has no ireprochLegypte.
        if (custom != null && custom.findViewById(R.id.ireprochLegypte) instanceof TextView) {
            return ((TextView) custom.findViewById(R.id.ireprochLegypte)).getText();
        }
        return screen.getTitle();
    }
}
