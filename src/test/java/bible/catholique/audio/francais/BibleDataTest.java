/*
 * Checks the data layer against the bundled database. Each test first runs the app's normal start
 * through AppStart with a fixed JSON config. It then takes the BibleDbHelper singleton and opens
 * it if the start left it closed. Tests either write through the helper (toggleBis, toggleMark,
 * saveNote) and count rows through the content provider URIs held by GloireToujour, or read
 * through the helper directly. One test also reads through a separate read-only SQLite connection.
 * Counts such as 73, 46 and 27 books rest on the content of the shipped bible.db.
 */
package bible.catholique.audio.francais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import app.db.BibleDbHelper;

import bible.catholique.audio.francais.arreteeolivier.GloireToujour;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The provider's queries and the database rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BibleDataTest {

    /**
     * JSON served to the start, with every key at zero except "natives" at 3; with "find" at 0 the
     * start hands on to home rather than the intro, as StartTest shows.
     */
    private static final String CONFIG = "{\"run\": 0, \"natives\": 3, \"inters\": 0, \"exits\": 0,"
            + " \"find\": 0, \"toolbar\": 0, \"nat\": 0, \"state\": 0, \"store\": 0, \"video\": 0,"
            + " \"shortcut\": 0, \"tool_prompt\": 0, \"call_prompt\": 0, \"first_inter\": 0,"
            + " \"other_inter\": 0, \"splash\": 0}";

    /**
     * Fetched in startApp, so every test reads and writes the same bible.db that the start copied.
     */
    private BibleDbHelper database;

    /** The app's own start (splash) copies bible.db and sets its ready flags before home opens. */
    @Before
    public void startApp() throws Exception {
        // The config is served before start() because the start reads it on its way to home;
        // tearDown stops serving it again.
        AppStart.serveConfig(CONFIG);
        assertNotNull(AppStart.start());
        database = BibleDbHelper.getInstance(AppStart.context());
        // getInstance can hand back a helper that is not open yet, and opening it here keeps the
        // queries below from running on a closed database.
        if (!database.isOpen()) {
            database.openDatabase();
        }
    }

    @After
    public void tearDown() {
        // Stops the served config so that the next test begins from its own serveConfig call.
        AppStart.stopConfig();
    }

    /**
     * Runs a provider query with no projection and no selection arguments, returns only the row
     * count, and closes the cursor through try-with-resources. The provider reads selection and
     * sortOrder as keys: for chaptersUri a sort order of "1" picks book 1, and for versesUri the
     * two "1" values pick book 1 and chapter 1.
     */
    private static int count(Uri uri, String selection, String sortOrder) {
        ContentResolver resolver = AppStart.context().getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, selection, null, sortOrder)) {
            return cursor.getCount();
        }
    }

    @Test
    public void providerAnswersEachUri() {
        GloireToujour uris = GloireToujour.getInstance();
        // One favourite, one highlight and one note are written first, so each user-data URI below
        // has exactly one row to count.
        database.toggleBis("2");
        // Marks id "3" with colour 2; the same id is toggled again further down with another
        // colour.
        database.toggleMark("3", 2);
        database.saveNote(10, 1, 4, "Une note");

        // The 73 books split into 46 and 27, so the two testament URIs together cover the full
        // list.
        assertEquals(73, count(uris.booksUri, null, null));
        assertEquals(46, count(uris.booksOldUri, null, null));
        assertEquals(27, count(uris.booksNewUri, null, null));
        // Genèse (_id 1) has two chapters; its first chapter has six verses.
        assertEquals(2, count(uris.chaptersUri, null, "1"));
        assertEquals(6, count(uris.versesUri, "1", "1"));
        assertEquals(1, count(uris.favoritesUri, null, null));
        assertEquals(1, count(uris.notesUri, null, null));
        assertEquals(1, count(uris.highlightsUri, null, null));
        // Any colour on a marked verse clears its mark.
        assertFalse(database.toggleMark("3", 5));
        assertEquals(0, count(uris.highlightsUri, null, null));
    }

    @Test
    public void noteIsInsertedThenUpdatedAndJoinedToItsVerse() {
        // Exode is _id 2 and book_number 20; the note is keyed by book_number.
        database.saveNote(20, 2, 3, "Premier");
        // A positive id proves that the first save inserted a row.
        int id = database.getNoteId(20, 2, 3);
        assertTrue(id > 0);
        // A second save under the same book_number, chapter and verse updates that row, so the id
        // stays the same and only the text changes.
        database.saveNote(20, 2, 3, "Second");
        assertEquals(id, database.getNoteId(20, 2, 3));
        // getNote returns the text followed by "|" and more, so only the prefix is checked.
        assertTrue(database.getNote(20, 2, 3).startsWith("Second|"));

        // getNotes joins each note to its verse: libro holds the book _id 2 rather than
        // book_number 20, and texto starts with the verse reference.
        Cursor notes = database.getNotes();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        assertEquals(2, notes.getInt(notes.getColumnIndexOrThrow("libro")));
        assertEquals(2, notes.getInt(notes.getColumnIndexOrThrow("capitulo")));
        assertEquals(3, notes.getInt(notes.getColumnIndexOrThrow("numero")));
        assertEquals("Second", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertTrue(notes.getString(notes.getColumnIndexOrThrow("texto")).startsWith("Exode 2, 3"));
    }

    @Test
    public void blessingTakesTheLeastSentRowAndCountsIt() {
        // Row 4 is Psaumes (book_number 230, _id 23) 2:1.
        AppStart.pinDailyVerse(4);

        // The list is made of strings; element 1 is the pinned row's book _id 23, element 2 is its
        // chapter 2, and element 0 is checked as "1".
        ArrayList<String> blessing = database.getBlessing();

        assertEquals("1", blessing.get(0));
        assertEquals("23", blessing.get(1));
        assertEquals("2", blessing.get(2));
        // A separate read-only connection reads the sent counter straight from the file without
        // going through the helper; after getBlessing, row 4 holds 3.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppStart.context().getDatabasePath("bible.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor sent = db.rawQuery("SELECT sent FROM bless WHERE id = ?", new String[]{"4"})) {
            sent.moveToFirst();
            assertEquals(3, sent.getInt(0));
        }
        // Closed by hand, since the try block only wraps the cursor.
        db.close();
    }

    @Test
    public void searchMarksTheMatchAndClosesAnEmptyResult() {
        // Masking with 0xffffff drops the alpha byte, so only the RGB part is turned into hex for
        // the span's background-color.
        String background = Integer.toHexString(ContextCompat.getColor(AppStart.context(), R.color.nvivraZhrnu) & 0xffffff);

        // The query is in upper case, yet the result holds "verset 5" in lower case inside the
        // markup, so matching ignores case and the stored text is kept as it is.
        Cursor found = database.searchVerses(1, 1, "VERSET 5");

        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertTrue(found.getString(found.getColumnIndexOrThrow("texto"))
                .contains("<span style='background-color: #" + background + "'>"));
        assertTrue(found.getString(found.getColumnIndexOrThrow("texto")).contains(">verset 5</font>"));
        // When nothing matches, searchVerses returns a cursor that is already closed rather than
        // null.
        assertTrue(database.searchVerses(1, 1, "introuvable").isClosed());
    }
}
