/*
 * Covers the purchase path and the app-open ad path. The first test opens the remove-ads screen
 * from the home menu and presses buy twice, once with the billing client reporting unpaid and once
 * reporting paid. It checks that only the paid result writes isPurchased and hides fcroyeResolu on
 * the reading screen. The second test runs the app as SplashOnApp, so "splash" is already 1 when
 * the process starts, and it counts the logged ad load errors.
 */
package bible.catholique.audio.francais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import bible.catholique.audio.francais.pourritnauront.DautresJerusa;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The remove-ads screen and the app-open ad through the ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    @After
    public void tearDown() {
        // setPaidForTest is static, so it is reset after each test; otherwise a paid state would
        // carry into the next test.
        BillingClient.setPaidForTest(false);
        AppStart.stopConfig();
    }

    private static SharedPreferences prefs() {
        return AppStart.context().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs the tasks posted to the main looper, so that the status text and the stored flag are in
     * place before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeAdsFromHomeMenuStoresOnlyAPaidPurchase() throws Exception {
        AppStart.serveConfig(AppStart.shippedConfig());
        Activity home = AppStart.start();
        shadowOf(home).clickMenuItem(R.id.menu_ads);
        Activity screen = AppStart.nextScreen();
        assertTrue(String.valueOf(screen), screen instanceof DautresJerusa);
        idle();
        View buy = screen.findViewById(R.id.dautres_buy);
        TextView status = screen.findViewById(R.id.dautres_status);

        buy.performClick();
        idle();
        // Unpaid: the status shows dautres_unpaid and isPurchased is still false.
        assertEquals(screen.getString(R.string.dautres_unpaid), status.getText().toString());
        assertFalse(prefs().getBoolean("isPurchased", false));

        BillingClient.setPaidForTest(true);
        buy.performClick();
        idle();
        assertEquals(screen.getString(R.string.dautres_paid), status.getText().toString());
        assertTrue(prefs().getBoolean("isPurchased", false));

        // Genèse chapter 1 of 2 is opened after the purchase, and with isPurchased true,
        // fcroyeResolu is GONE.
        Activity verses = AppStart.open(AppStart.chapter(1, 1, 2, "Genèse"));
        assertEquals(View.GONE, verses.findViewById(R.id.fcroyeResolu).getVisibility());
    }

    /**
     * The application as it starts once the config server has stored "splash" = 1. As on a device,
     * the manifest's lifecycle provider starts before it (Robolectric creates no provider itself).
     */
    public static class SplashOnApp extends SidonieVillage {
        @Override
        public void onCreate() {
            // commit() writes synchronously, so "splash" is stored before super.onCreate runs.
            getSharedPreferences("BiblePreferences", MODE_PRIVATE).edit().putInt("splash", 1).commit();
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                    getPackageName() + ".lifecycle-process");
            super.onCreate();
        }
    }

    @Test
    @Config(application = SplashOnApp.class)
    public void failedAppOpenAdIsLoggedAndSplashStillReachesHome() throws Exception {
        // The shipped config with "splash" switched to 1, matching what SplashOnApp stored.
        AppStart.serveConfig(AppStart.shippedConfig().replace("\"splash\": 0", "\"splash\": 1"));

        Activity home = AppStart.start();

        assertTrue(String.valueOf(home), home instanceof AussiTrones);
        // One failed load when the process came to the foreground, one when the splash handed on.
        int failures = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only messages starting with this prefix are counted; two are expected, one for each
            // load named above.
            if (item.msg != null && item.msg.startsWith("Event Admob / Splash / Error")) {
                failures++;
            }
        }
        assertEquals(2, failures);
    }
}
