package bible.catholique.audio.francais.pourritnauront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import bible.catholique.audio.francais.AppStart;
import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.activities.VersesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** The verse image screen, reached from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class GrandeAuparavTest {

    private AussiTrones home;

    @Before
    public void startApp() throws Exception {
        AppStart.serveConfig(AppStart.shippedConfig());
        home = (AussiTrones) AppStart.start();
    }

    @After
    public void stopConfig() {
        AppStart.stopConfig();
    }

    private GrandeAuparav openFromMenu(int itemId) {
        shadowOf(home).clickMenuItem(itemId);
        return (GrandeAuparav) AppStart.nextScreen();
    }

    private static String text(GrandeAuparav screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyMenuShowsTheDailyVerseWhoseReferenceOpensItsChapter() {
        // Row 4 is Psaumes (_id 23) 2:1.
        AppStart.pinDailyVerse(4);
        GrandeAuparav screen = openFromMenu(R.id.menu_daily);

        assertEquals("\"Psaumes 2, 1 : texte d'exemple du verset 1.\"", text(screen, R.id.njhumiPouvait));
        assertEquals("Psaumes 2:1", text(screen, R.id.pdesalteChair));
        // The ad chain fails through the stand-ins and ends on the web banner.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lassembEodwh).getVisibility());

        screen.findViewById(R.id.pdesalteChair).performClick();
        Intent chapter = shadowOf(screen).getNextStartedActivity();
        assertEquals(VersesActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(23, chapter.getIntExtra("Book", -1));
        assertEquals(2, chapter.getIntExtra("Chap", -1));
        assertEquals(1, chapter.getIntExtra("Ver", -1));
        assertEquals(1, chapter.getIntExtra("Daily", -1));
    }

    @Test
    public void randomMenuShowsAVerseAndChangesItsBackground() {
        GrandeAuparav screen = openFromMenu(R.id.menu_random);
        String verse = text(screen, R.id.njhumiPouvait);
        assertTrue(verse, verse.length() > 2 && verse.startsWith("\""));
        assertTrue(text(screen, R.id.pdesalteChair).matches(".+ \\d+:\\d+"));

        View root = screen.findViewById(R.id.zensuitLargent);
        int before = ((ColorDrawable) root.getBackground()).getColor();
        screen.findViewById(R.id.oportentXuzwf).performClick();
        assertNotEquals(before, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void shareStartsAChooserWithTheVerseTextAndAReadableJpeg() throws Exception {
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(sharer);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        GrandeAuparav screen = openFromMenu(R.id.menu_daily);
        String verse = text(screen, R.id.njhumiPouvait);

        screen.findViewById(R.id.gvestibSignes).performClick();

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(verse.substring(1, verse.length() - 1)));
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Not closed: closing a provider's stream needs java.io opened to Robolectric on JDK 17.
        InputStream in = screen.getContentResolver().openInputStream(image);
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
    }
}
