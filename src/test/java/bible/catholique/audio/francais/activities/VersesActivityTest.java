/*
 * Exercises VersesActivity the way the chapters screen opens it. Each test starts the app with
 * "find" 0 and "natives" 1, opens an intent built by AppStart.chapter(book, chapter, chapters,
 * name), and waits until the list has rows. Helpers read a row's TextViews (null when hidden), its
 * background colour, and the count of marked verses from the activity's database. Tests then drive
 * buttons, the colour sheet, the context menu, search and text-to-speech. They check the list, the
 * intents for the neighbouring chapters, and the stored preferences.
 */
package bible.catholique.audio.francais.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bible.catholique.audio.francais.AppStart;
import bible.catholique.audio.francais.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/** The reading screen, opened as the chapters screen opens it once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class VersesActivityTest {

    @Before
    public void startApp() throws Exception {
        // Served before start() so that the start stores these values, as StartTest shows; the
        // other keys keep their defaults.
        AppStart.serveConfig("{\"find\": 0, \"natives\": 1}");
        assertNotNull(AppStart.start());
    }

    @After
    public void stopConfig() throws Exception {
        AppStart.stopConfig();
    }

    private static VersesActivity open(int book, int chapter, int chapters, String name) {
        VersesActivity verses = (VersesActivity) AppStart.open(AppStart.chapter(book, chapter, chapters, name));
        // The list fills asynchronously, so the helper waits for at least one row before
        // returning.
        AppStart.waitFor(() -> list(verses).getCount() > 0);
        return verses;
    }

    private static ListView list(VersesActivity verses) {
        return verses.findViewById(android.R.id.list);
    }

    private static View row(VersesActivity verses, int position) {
        return AppStart.row(list(verses), position);
    }

    /**
     * Hidden views count as absent: a view that is not VISIBLE gives null, which the first test
     * relies on for row 1.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int rowColor(VersesActivity verses, int position) {
        // Expects the row background to be a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) row(verses, position).getBackground()).getColor();
    }

    private static int marked(VersesActivity verses) {
        // Counts the rows from getMarkedVerses and closes the cursor.
        try (Cursor cursor = verses.database.getMarkedVerses()) {
            return cursor.getCount();
        }
    }

    @Test
    public void chapterShowsItsVersesWithSubheadingAndCommentary() {
        // Genèse is book 1 of the list, with 2 chapters, and its chapter 1 lists 6 verses.
        VersesActivity verses = open(1, 1, 2, "Genèse");
        assertEquals(6, list(verses).getCount());
        View first = row(verses, 0);
        assertEquals("1", text(first, R.id.metrangeHebro));
        assertEquals("Genèse 1, 1 : texte d'exemple du verset 1.", text(first, R.id.fexciteVolon));
        assertEquals("Intertitre d'exemple", text(first, R.id.verse_subheading));
        assertEquals("Commentaire d'exemple sur le premier verset du livre.", text(first, R.id.verse_commentary));
        // Only verse 1 carries the subheading, so row 1 gives null for it.
        assertEquals(null, text(row(verses, 1), R.id.verse_subheading));
    }

    @Test
    public void nextAndPreviousCrossBookEnds() {
        VersesActivity last = open(1, 2, 2, "Genèse");
        // Next on the last chapter of Genèse (2 of 2) leads to Exode chapter 1 of 2.
        last.findViewById(R.id.next).performClick();
        Intent next = shadowOf(last).getNextStartedActivity();
        assertEquals(Arrays.asList(2, 1, 2, "Exode"), Arrays.asList(next.getIntExtra("Book", 0),
                next.getIntExtra("Chap", 0), next.getIntExtra("ChapQuant", 0), next.getStringExtra("BookName")));

        VersesActivity first = open(2, 1, 2, "Exode");
        // Previous on Exode chapter 1 goes back to the last chapter of Genèse, using its count of
        // 2 as the chapter number.
        first.findViewById(R.id.prev).performClick();
        Intent prev = shadowOf(first).getNextStartedActivity();
        assertEquals(Arrays.asList(1, 2, 2, "Genèse"), Arrays.asList(prev.getIntExtra("Book", 0),
                prev.getIntExtra("Chap", 0), prev.getIntExtra("ChapQuant", 0), prev.getStringExtra("BookName")));
        // The key is "last" plus the book name, and after these steps it holds "2".
        assertEquals("2", first.prefs.getString("lastGenèse", null));
    }

    @Test
    public void searchWithTwoLettersListsOnlyMatchingVersesAfterADisplayToggle() {
        VersesActivity verses = open(1, 1, 2, "Genèse");
        // The comments toggle reloads the list, and the wait for all 6 rows lets the search run on
        // a finished load.
        verses.findViewById(R.id.comments).performClick();
        AppStart.waitFor(() -> list(verses).getCount() == 6);
        // Two characters are enough to filter the list, and "5." matches only verse 5.
        verses.onQueryTextChange("5.");
        AppStart.waitFor(() -> list(verses).getCount() == 1);
        assertTrue(text(row(verses, 0), R.id.fexciteVolon).contains("verset 5."));
    }

    @Test
    public void colourFromTheSheetMarksTheVerseAndATapClearsIt() {
        VersesActivity verses = open(1, 1, 2, "Genèse");
        int plain = rowColor(verses, 1);
        // A tap on an unmarked verse opens the colour sheet.
        list(verses).performItemClick(row(verses, 1), 1, list(verses).getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.blue).performClick();
        // Choosing blue stores one marked verse at once; the row colour changes only after the
        // list reloads, hence the wait.
        assertEquals(1, marked(verses));
        int blue = ContextCompat.getColor(verses, R.color.mark_soft_blue);
        AppStart.waitFor(() -> rowColor(verses, 1) == blue);

        // A tap on a marked verse clears the mark instead of opening the sheet, bringing the count
        // back to 0 and the background back to its first colour.
        list(verses).performItemClick(row(verses, 1), 1, list(verses).getItemIdAtPosition(1));
        assertEquals(0, marked(verses));
        AppStart.waitFor(() -> rowColor(verses, 1) == plain);
    }

    @Test
    public void savedNoteReloadsTheSameChapterOnRecreate() {
        ActivityController<? extends Activity> controller = AppStart.controller(AppStart.chapter(1, 1, 2, "Genèse")).setup();
        VersesActivity verses = (VersesActivity) controller.get();
        AppStart.waitFor(() -> list(verses).getCount() == 6);

        // Picks the note item of the context menu for list position 2, which returns true when it
        // is handled.
        assertTrue(verses.onContextItemSelected(AppStart.contextItem(R.id.note, list(verses), 2)));
        // Saves "Ma note" through the positive button of the note dialog.
        AppStart.editNote("Ma note", DialogInterface.BUTTON_POSITIVE);
        // The activity started after the save is handed back to the same activity through the
        // controller's newIntent.
        controller.newIntent(shadowOf(verses).getNextStartedActivity());

        // Android recreates an activity with its current intent (Robolectric's recreate() keeps
        // the first one), so the new instance is opened with it.
        VersesActivity again = (VersesActivity) AppStart.open(verses.getIntent());
        AppStart.waitFor(() -> list(again).getCount() == 6);
        TextView title = again.getSupportActionBar().getCustomView().findViewById(R.id.ireprochLegypte);
        // The title still reads "Genèse 1", so the reload stayed on the same chapter.
        assertEquals("Genèse 1", title.getText().toString());
    }

    @Test
    public void readAloudSpeaksTheHeaderThenTheVersesInOrder() {
        VersesActivity verses = open(1, 2, 2, "Genèse");
        verses.findViewById(R.id.sound).performClick();
        // sound creates the TextToSpeech, and the init listener is then called by hand with
        // SUCCESS, after which the language and the spoken text are checked.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(tts);
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("fr"), shadow.getCurrentLanguage());
        // The chapter title comes first, then each subheading right before the verse it heads: the
        // first one before verse 1 and the mid-chapter one between verses 3 and 4.
        assertEquals(Arrays.asList("Genèse 2", "Deuxième intertitre d'exemple",
                "Genèse 2, 1 : texte d'exemple du verset 1.", "Genèse 2, 2 : texte d'exemple du verset 2.",
                "Genèse 2, 3 : texte d'exemple du verset 3.", "Intertitre d'exemple en milieu de chapitre",
                "Genèse 2, 4 : texte d'exemple du verset 4."), shadow.getSpokenTextList());
    }

    @Test
    public void notesToggleWithNoNoteShowsItsHintAndChangesNothing() {
        VersesActivity verses = open(1, 1, 2, "Genèse");
        // With no saved note, the notes toggle only shows the mladorInhabit hint and writes no
        // "showNotes" preference.
        verses.findViewById(R.id.notes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStart.showsText(verses.getWindow().getDecorView(), verses.getString(R.string.mladorInhabit)));
        assertFalse(verses.prefs.contains("showNotes"));
    }
}
