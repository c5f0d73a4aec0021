/*
 * Read-only content provider that serves Bible data from BibleDbHelper through content URIs under
 * the package authority. The constructor maps eight paths to numeric codes, and onCreate obtains
 * the helper. query reopens the database if needed, then dispatches on the code. Numeric arguments
 * travel as strings in the sortOrder and selection parameters, not as SQL. Insert, update, delete
 * and getType do nothing.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.db.BibleDbHelper;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;

public class GloireToujour extends ContentProvider {

    private final UriMatcher uriMatcher;
    /**
     * These constants match the paths registered in the constructor. The highlights path maps to
     * code 8, while books_old and books_new use 6 and 7.
     */
    public final Uri booksUri = Uri.parse("content://bible.catholique.audio.francais/books");
    public final Uri chaptersUri = Uri.parse("content://bible.catholique.audio.francais/chaps");
    public final Uri versesUri = Uri.parse("content://bible.catholique.audio.francais/vers");
    public final Uri favoritesUri = Uri.parse("content://bible.catholique.audio.francais/favs");
    public final Uri notesUri = Uri.parse("content://bible.catholique.audio.francais/nots");
    public final Uri highlightsUri = Uri.parse("content://bible.catholique.audio.francais/high");
    public final Uri booksOldUri = Uri.parse("content://bible.catholique.audio.francais/books_old");
    public final Uri booksNewUri = Uri.parse("content://bible.catholique.audio.francais/books_new");
    /**
     * Reloaded from a string resource on every query and shared statically; it divides the book
     * list between the old and new book URIs.
     */
    public static int splitIndex;
    /**
     * Set in onCreate; every query checks it for null before use.
     */
    BibleDbHelper database;
    private static GloireToujour instance;

    public GloireToujour() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("bible.catholique.audio.francais", "books", 1);
        uriMatcher.addURI("bible.catholique.audio.francais", "chaps", 2);
        uriMatcher.addURI("bible.catholique.audio.francais", "vers", 3);
        uriMatcher.addURI("bible.catholique.audio.francais", "favs", 4);
        uriMatcher.addURI("bible.catholique.audio.francais", "nots", 5);
        uriMatcher.addURI("bible.catholique.audio.francais", "high", 8);
        uriMatcher.addURI("bible.catholique.audio.francais", "books_old", 6);
        uriMatcher.addURI("bible.catholique.audio.francais", "books_new", 7);
    }

    public static synchronized GloireToujour getInstance() {
        if (instance == null) {
            instance = new GloireToujour();
        }
        return instance;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Writes are not supported: delete and update report zero rows, and insert returns null.
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        database = BibleDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int matchType = uriMatcher.match(uri);
        Cursor cursor = null;
        // Parsed before the database check, so a non-numeric resource throws on every query,
        // whatever the URI.
        splitIndex = Integer.parseInt(SidonieVillage.getAppContext().getString(R.string.kplacesFlute));
        // Reopens a closed helper so queries still work after it was closed elsewhere.
        if (database != null && !database.isOpen()) {
            database.openDatabase();
        }
        if (database != null) {
            switch (matchType) {
                case 1:
                    // All books, from index 0 to 100.
                    cursor = database.getBooksInRange(0, 100);
                    break;
                case 2:
                    // The book number travels in sortOrder; a null or non-numeric value throws
                    // NumberFormatException.
                    cursor = database.getChapters(Integer.parseInt(sortOrder));
                    break;
                case 3:
                    // sortOrder carries the book and selection the chapter, both parsed as
                    // integers.
                    cursor = database.getChapterVerses(Integer.parseInt(sortOrder),
                            Integer.parseInt(selection));
                    break;
                case 4:
                    cursor = database.getBookmarkedVerses();
                    break;
                case 5:
                    cursor = database.getNotes();
                    break;
                case 6:
                    // The old and new ranges meet at splitIndex, and the new range starts one past
                    // it. With a split of 45, the calls receive bounds 0 to 45 and 46 to 100.
                    cursor = database.getBooksInRange(0, splitIndex);
                    break;
                case 7:
                    cursor = database.getBooksInRange(splitIndex + 1, 100);
                    break;
                case 8:
                    cursor = database.getMarkedVerses();
                    break;
            }
        }
        // Null for an unmatched URI or a missing helper, so callers must handle a null cursor.
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
