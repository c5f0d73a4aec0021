/*
 * Drives the home screen AussiTrones and the chapters screen through view events under
 * Robolectric. Each test starts the app with "find" at 0 so that the start lands on home. Before
 * counting rows, it waits for the loader to hand the books grid a new cursor. Tabs and horizontal
 * swipes change which testament the loader lists. Clicking a book starts ChaptersActivity, whose
 * grid marks the chapter saved under "last" plus the book name. Clicking a chapter starts
 * VersesActivity and saves that chapter under the same key.
 */
package bible.catholique.audio.francais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import bible.catholique.audio.francais.activities.ChaptersActivity;
import bible.catholique.audio.francais.activities.VersesActivity;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen (books in three tabs, swipes, exit dialog) and the chapters of a book. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void tearDown() {
        AppStart.stopConfig();
    }

    /**
     * Only "find" is served, and the keys left out keep the app's defaults; the cast holds because
     * "find" at 0 hands on to home.
     */
    private static AussiTrones startHome() throws Exception {
        AppStart.serveConfig("{\"find\": 0}");
        return (AussiTrones) AppStart.start();
    }

    /** Runs the main looper until the loader has handed the grid a new cursor; returns its rows. */
    private static int rowsAfterLoad(GridView grid, Object previous) throws InterruptedException {
        CursorAdapter adapter = (CursorAdapter) grid.getAdapter();
        for (int i = 0; i < 1000 && adapter.getCursor() == previous; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return adapter.getCount();
    }

    private static int rowsAfterClick(GridView grid, View tab) throws InterruptedException {
        // The cursor is captured before the click so that the wait can tell the new load from the
        // old one.
        Object previous = ((CursorAdapter) grid.getAdapter()).getCursor();
        tab.performClick();
        return rowsAfterLoad(grid, previous);
    }

    private static int rowsAfterSwipe(GridView grid, float fromX, float toX) throws InterruptedException {
        Object previous = ((CursorAdapter) grid.getAdapter()).getCursor();
        // Sends down, move and up at y = 100 over 80 ms; moving right to left (300 to 20) went
        // from 46 to 27 rows, and left to right brought 46 back.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, toX, 100, 0));
        return rowsAfterLoad(grid, previous);
    }

    /** Clicks the grid row at position as a user would and returns the row view. */
    private static View clickRow(GridView grid, int position) {
        Adapter adapter = grid.getAdapter();
        View row = adapter.getView(position, null, grid);
        // performItemClick calls the grid's item click listener with this position and id, as a
        // tap would.
        grid.performItemClick(row, position, adapter.getItemId(position));
        return row;
    }

    @Test
    public void homeListsAllBooksAndEachTestamentByTabAndBySwipe() throws Exception {
        AussiTrones home = startHome();
        GridView grid = home.findViewById(R.id.pchoisiQnbyi);
        // All 73 books show on the first load, before any tab is chosen.
        assertEquals(73, rowsAfterLoad(grid, null));

        // Clicking efaisaitPille narrows the grid to 46 books.
        assertEquals(46, rowsAfterClick(grid, home.findViewById(R.id.efaisaitPille)));
        assertEquals(27, rowsAfterSwipe(grid, 300, 20));
        assertEquals(46, rowsAfterSwipe(grid, 20, 300));

        // The saved tab comes back on the next start.
        AussiTrones again = (AussiTrones) AppStart.open(new Intent(home, AussiTrones.class));
        // AppStart.open starts a new home instance, so only the stored tab choice can bring back
        // 46 rows instead of 73.
        assertEquals(46, rowsAfterLoad((GridView) again.findViewById(R.id.pchoisiQnbyi), null));
    }

    @Test
    public void bookOpensItsChaptersWithTheSavedOneMarkedAndAChapterOpensTheReader() throws Exception {
        AussiTrones home = startHome();
        GridView books = home.findViewById(R.id.pchoisiQnbyi);
        rowsAfterLoad(books, null);
        // The view for row 2 is a TextView holding the book name, and that name forms the
        // preference key "last" + name.
        String name = ((TextView) books.getAdapter().getView(2, null, books)).getText().toString();
        // Chapter "2" is stored as the last one read, and the chapters grid shows it at zero-based
        // position 1.
        AppSettings.jlheritaBien.getPreferences(home).edit().putString("last" + name, "2").commit();

        clickRow(books, 2);
        ChaptersActivity chapters = (ChaptersActivity) AppStart.nextScreen();
        // Grid position 2 arrives as Book 3, one more than the position in this list.
        assertEquals(3, chapters.getIntent().getIntExtra("Book", 0));
        assertEquals(name, chapters.getIntent().getStringExtra("BookName"));
        GridView grid = chapters.findViewById(R.id.chapters_grid);
        assertEquals(2, rowsAfterLoad(grid, null));
        // Each row view is built once so that getView runs for both chapters before the checked
        // and selected positions are read.
        for (int i = 0; i < 2; i++) grid.getAdapter().getView(i, null, grid);
        assertEquals(1, grid.getCheckedItemPosition());
        assertEquals(1, grid.getSelectedItemPosition());

        // The saved value is removed before the click, so the "1" read at the end can only come
        // from the click on chapter 1.
        AppSettings.jlheritaBien.getPreferences(home).edit().remove("last" + name).commit();
        clickRow(grid, 0);
        Intent reader = shadowOf((Application) AppStart.context()).getNextStartedActivity();
        assertEquals(VersesActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(3, reader.getIntExtra("Book", 0));
        assertEquals(1, reader.getIntExtra("Chap", 0));
        // ChapQuant carries the 2 chapters that the grid showed.
        assertEquals(2, reader.getIntExtra("ChapQuant", 0));
        assertEquals(name, reader.getStringExtra("BookName"));
        assertEquals("1", AppSettings.jlheritaBien.getPreferences(home).getString("last" + name, null));
    }

    @Test
    public void bookWithNoSavedChapterShowsNoMarkAndDoesNotScroll() throws Exception {
        AussiTrones home = startHome();
        GridView books = home.findViewById(R.id.pchoisiQnbyi);
        rowsAfterLoad(books, null);

        // No "last" key is set for row 5 here, so no chapter is checked and the selection stays at
        // position 0.
        clickRow(books, 5);
        ChaptersActivity chapters = (ChaptersActivity) AppStart.nextScreen();
        GridView grid = chapters.findViewById(R.id.chapters_grid);
        assertEquals(2, rowsAfterLoad(grid, null));
        for (int i = 0; i < 2; i++) grid.getAdapter().getView(i, null, grid);
        assertEquals(GridView.INVALID_POSITION, grid.getCheckedItemPosition());
        assertEquals(0, grid.getSelectedItemPosition());
    }

    @Test
    public void backOnHomeAsksBeforeLeavingAndYesFinishesTheTask() throws Exception {
        AussiTrones home = startHome();

        // A full back press, key down and then key up, goes to home; an exit dialog must appear
        // instead of home simply closing.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Only the dialog's yes button leads to isFinishing being true.
        exit.findViewById(R.id.yes).performClick();

        assertTrue(home.isFinishing());
    }
}
