/*
 * Tests the start from end to end: AppStart serves a JSON config, start() runs the splash, and the
 * test checks which screen follows and what landed in BiblePreferences. "find" at 0 hands on to
 * AussiTrones with Ref "Splash". "find" at 1 opens IntroActivity, and its last page hands on to
 * home with Ref "IntroActivity". Other tests serve a missing, truncated or badly typed config, or
 * an empty process list, and each start still reaches home. logged() scans the messages
 * Robolectric has captured for the expected events and errors.
 */
package bible.catholique.audio.francais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import bible.catholique.audio.francais.activities.IntroActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** The start (splash, config server, hand-on) and the intro pages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * String.format fills %d with the "find" value. Every other key has its own number, so each
     * stored value can be told apart: "inters" reads back as 4 and "other_inter" as 14.
     */
    private static final String CONFIG = "{\"run\": 0, \"natives\": 3, \"inters\": 4, \"exits\": 5,"
            + " \"find\": %d, \"toolbar\": 6, \"nat\": 7, \"state\": 0, \"store\": 8, \"video\": 9,"
            + " \"shortcut\": 10, \"tool_prompt\": 11, \"call_prompt\": 12, \"first_inter\": 13,"
            + " \"other_inter\": 14, \"splash\": 0}";

    @After
    public void tearDown() {
        AppStart.stopConfig();
    }

    private static SharedPreferences prefs() {
        return AppStart.context().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * A substring match over every message captured so far; null messages are skipped.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashStoresServedConfigAndOpensHome() throws Exception {
        AppStart.serveConfig(String.format(CONFIG, 0));

        Activity home = AppStart.start();

        assertTrue(String.valueOf(home), home instanceof AussiTrones);
        assertEquals("Splash", home.getIntent().getStringExtra("Ref"));
        SharedPreferences prefs = prefs();
        // "timesApp" is 1 after a single start.
        assertEquals(1, prefs.getInt("timesApp", 0));
        assertEquals(3, prefs.getInt("natives", -1));
        assertEquals(4, prefs.getInt("inters", -1));
        assertEquals(14, prefs.getInt("other_inter", -1));
        // The value 0 for "find" is stored as well as acted upon.
        assertEquals(0, prefs.getInt("find", -1));
        // The default passed is true, so reading false proves that "isPurchased" was stored as
        // false.
        assertFalse(prefs.getBoolean("isPurchased", true));
    }

    @Test
    public void servedFindShowsIntroWhoseFinishOpensHome() throws Exception {
        AppStart.serveConfig(String.format(CONFIG, 1));

        Activity intro = AppStart.start();

        assertTrue(String.valueOf(intro), intro instanceof IntroActivity);
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        Button next = intro.findViewById(R.id.button);
        // Welcome, location, last page.
        assertEquals(3, pager.getAdapter().getCount());
        // Each click moves one page, and idling runs the page change before the next page is
        // looked up.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The location page's button asks for coarse location, under request code 25.
        pageTitled(pager, intro.getString(R.string.jensevHeros)).findViewById(R.id.apaienneVeutell).performClick();
        // Robolectric records the request instead of showing a dialog, and the test answers it
        // with GRANTED through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(logged("Event Permission / Location / Granted"));
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On the last page the button text changes to intro_finish.
        assertEquals(intro.getString(R.string.intro_finish), next.getText().toString());
        // Throws AssertionError if the last page is not among the pager's children.
        pageTitled(pager, intro.getString(R.string.waudevanAisemen));

        // Finish on the last page opens home.
        next.performClick();

        Activity home = AppStart.nextScreen();
        assertTrue(String.valueOf(home), home instanceof AussiTrones);
        assertEquals("IntroActivity", home.getIntent().getStringExtra("Ref"));
    }

    /**
     * Searches only the pages currently attached as the pager's children and reads each page's
     * title from gtpfskSaint, so the page being looked for must be attached.
     */
    private static View pageTitled(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.gtpfskSaint)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page " + title);
    }

    @Test
    public void configMissingOrMalformedKeepsDefaultsAndOpensHome() throws Exception {
        // With no config served, nothing is stored and "Json / Read / Error" is logged.
        AppStart.serveConfig(null);
        Activity home = AppStart.start();

        assertTrue(String.valueOf(home), home instanceof AussiTrones);
        assertFalse(prefs().contains("natives"));
        assertTrue(logged("Json / Read / Error"));

        // Truncated JSON logs a parse error and again stores no keys.
        AppStart.serveConfig("{\"run\": 0, \"natives\": ");
        home = AppStart.start();

        assertTrue(String.valueOf(home), home instanceof AussiTrones);
        assertFalse(prefs().contains("natives"));
        assertTrue(logged("Parse json / Error"));

        // A value that is no number ends the reading; the keys read before it stay.
        AppStart.serveConfig(String.format(CONFIG, 0).replace("\"state\": 0", "\"state\": \"x\""));
        home = AppStart.start();

        assertTrue(String.valueOf(home), home instanceof AussiTrones);
        // "natives" comes before "state" in CONFIG, so its 3 is kept.
        assertEquals(3, prefs().getInt("natives", -1));
    }

    @Test
    public void appWhoseProcessIsNotListedStillOpensHome() throws Exception {
        ActivityManager manager = (ActivityManager) AppStart.context().getSystemService(Context.ACTIVITY_SERVICE);
        // The empty process list is set before onCreate is run again by hand, so the application's
        // start code finds no entry for its own process.
        shadowOf(manager).setProcesses(Collections.emptyList());
        ((SidonieVillage) AppStart.context()).onCreate();
        AppStart.serveConfig(String.format(CONFIG, 0));

        assertTrue(AppStart.start() instanceof AussiTrones);
    }
}
