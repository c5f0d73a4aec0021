package bible.catholique.audio.francais.pourritnauront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The favourites, notes and highlights lists, opened from the home menu after the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private AussiTrones home;

    @Before
    public void startApp() throws Exception {
        AppStart.serveConfig("{\"find\": 0}");
        home = (AussiTrones) AppStart.start();
    }

    @After
    public void stopConfig() {
        AppStart.stopConfig();
    }

    /** Opens a list from the home menu and waits until it shows the header plus rows. */
    private ActivityController<? extends Activity> openList(int menuId, int rows) {
        home.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent intent = shadowOf((Application) AppStart.context()).getNextStartedActivity();
        ActivityController<? extends Activity> controller = AppStart.controller(intent).setup();
        waitForRows(controller.get(), rows);
        return controller;
    }

    private static void waitForRows(Activity screen, int rows) {
        ListView list = screen.findViewById(R.id.qarracNourri);
        AppStart.waitFor(() -> list.getCount() == rows + 1);
    }

    /** Book, chapter, verse and text shown by the first row of a list screen. */
    private static List<String> firstRow(Activity screen) {
        View row = AppStart.row(screen.findViewById(R.id.qarracNourri), 1);
        return Arrays.asList(text(row, R.id.list_book), text(row, R.id.penvoyeVendan),
                text(row, R.id.imisericAttent), text(row, R.id.fexciteVolon));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachListShowsTheVerseMarkedForItInTheReadingScreen() {
        VersesActivity verses = (VersesActivity) AppStart.open(AppStart.chapter(1, 1, 2, "Genèse"));
        ListView verseList = verses.findViewById(android.R.id.list);
        AppStart.waitFor(() -> verseList.getCount() > 2);

        assertTrue(verses.onContextItemSelected(AppStart.contextItem(R.id.fav, verseList, 0)));
        verseList.performItemClick(AppStart.row(verseList, 1), 1, verseList.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick();
        assertTrue(verses.onContextItemSelected(AppStart.contextItem(R.id.note, verseList, 2)));
        AppStart.editNote("Ma note", DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Genèse", "1:", "1", "Genèse 1, 1 : texte d'exemple du verset 1."),
                firstRow(openList(R.id.menu_fav, 1).get()));
        assertEquals(Arrays.asList("Genèse", "1:", "2", "Genèse 1, 2 : texte d'exemple du verset 2."),
                firstRow(openList(R.id.menu_high, 1).get()));
        Activity notes = openList(R.id.menu_notes, 1).get();
        assertEquals(Arrays.asList("Genèse", "1:", "3", "Genèse 1, 3 : texte d'exemple du verset 3."),
                firstRow(notes));
        assertEquals("\"Ma note\"", text(AppStart.row(notes.findViewById(R.id.qarracNourri), 1), R.id.ilunivParol));
    }

    @Test
    public void noteEditorEditsThenDeletesTheNoteOfTheNotesList() {
        home.database.saveNote(10, 1, 3, "Première note");
        ActivityController<? extends Activity> controller = openList(R.id.menu_notes, 1);
        AussitoEmmenes notes = (AussitoEmmenes) controller.get();
        ListView list = notes.findViewById(R.id.qarracNourri);

        assertTrue(notes.onContextItemSelected(AppStart.contextItem(R.id.note, list, 1)));
        AppStart.editNote("Note corrigée", DialogInterface.BUTTON_POSITIVE);
        controller.newIntent(shadowOf(notes).getNextStartedActivity());
        AppStart.waitFor(() -> text(AppStart.row(list, 1), R.id.ilunivParol).equals("\"Note corrigée\""));
        // The "saved" snackbar runs out first: the empty-list hint queued behind it would be
        // replaced by the "deleted" snackbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(notes.onContextItemSelected(AppStart.contextItem(R.id.note, list, 1)));
        AppStart.editNote(null, DialogInterface.BUTTON_NEUTRAL);
        controller.newIntent(shadowOf(notes).getNextStartedActivity());
        waitForRows(notes, 0);
        AppStart.waitFor(() -> AppStart.showsText(notes.getWindow().getDecorView(), notes.getString(R.string.mladorInhabit)));
    }

    @Test
    public void noteSavedFromFavouritesAndDeletedFromHighlightsShowsInEachList() {
        home.database.toggleBis("2");
        home.database.toggleMark("2", 2);
        ActivityController<? extends Activity> favourites = openList(R.id.menu_fav, 1);
        ListView favouriteList = favourites.get().findViewById(R.id.qarracNourri);

        assertTrue(favourites.get().onContextItemSelected(AppStart.contextItem(R.id.note, favouriteList, 1)));
        AppStart.editNote("Ma note", DialogInterface.BUTTON_POSITIVE);
        favourites.newIntent(shadowOf(favourites.get()).getNextStartedActivity());
        AppStart.waitFor(() -> text(AppStart.row(favouriteList, 1), R.id.ilunivParol).equals("Ma note"));

        ActivityController<? extends Activity> highlights = openList(R.id.menu_high, 1);
        ListView highlightList = highlights.get().findViewById(R.id.qarracNourri);
        assertEquals(View.VISIBLE, AppStart.row(highlightList, 1).findViewById(R.id.ilunivParol).getVisibility());
        assertTrue(highlights.get().onContextItemSelected(AppStart.contextItem(R.id.note, highlightList, 1)));
        AppStart.editNote(null, DialogInterface.BUTTON_NEUTRAL);
        highlights.newIntent(shadowOf(highlights.get()).getNextStartedActivity());
        AppStart.waitFor(() -> AppStart.row(highlightList, 1).findViewById(R.id.ilunivParol).getVisibility() == View.GONE);
        // The long-press menu offers to copy a link only while the row holds one.
        assertEquals("", text(AppStart.row(highlightList, 1), R.id.ilunivParol));
        assertTrue(highlights.get().onContextItemSelected(AppStart.contextItem(R.id.fav, highlightList, 1)));
        assertFalse(home.database.isVerseBis("2"));
    }

    @Test
    public void removingTheFavouriteFromItsMenuRemovesTheRow() {
        home.database.toggleBis("2");
        CouvriDompter favourites = (CouvriDompter) openList(R.id.menu_fav, 1).get();
        ListView list = favourites.findViewById(R.id.qarracNourri);

        assertTrue(favourites.onContextItemSelected(AppStart.contextItem(R.id.fav, list, 1)));
        waitForRows(favourites, 0);
        assertFalse(home.database.isVerseBis("2"));
    }
}
