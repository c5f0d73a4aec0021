/*
 * Gives the app access to a bundled SQLite Bible database. On first run a background task copies
 * the asset file into the database path or, for an existing file, adds and fills a blessing table,
 * then flags readiness in shared preferences and in a static field. After that, callers bracket
 * their work with openDatabase and closeDatabase, which share one connection through a reference
 * count, and query verses, chapters, books, notes, marks, bookmarks, commentary and subheadings.
 * getChapterVerses, getBlessing, the book-name lookups, commentary and subheadings pass stored
 * text through AppSettings.formatText with the static key before returning it. Several book
 * lookups cache their answers in shared preferences per key, so a later change to the database is
 * not seen for ids already cached.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.arreteeolivier.AnalyticsTracker;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Opens bible.db at the app's database path and keeps its own open count instead of using
 * getWritableDatabase. Most query methods use the database field directly, so openDatabase must
 * have been called first.
 */
public class BibleDbHelper extends SQLiteOpenHelper {
    /**
     * Shared AppSettings instance that supplies the preferences, formatText for stored text, and
     * formatDate for note dates.
     */
    private final AppSettings textHelper = AppSettings.jlheritaBien;
    private final AnalyticsTracker logger = AnalyticsTracker.jlheritaBien;
    private SharedPreferences prefs;
    /**
     * Mirrors the "isUpgraded" preference. applyBlessUpdate and getBlessing reread it, because
     * CopyDbTask may have changed the preference since the constructor ran.
     */
    private boolean upgraded;
    /**
     * The single shared connection. It stays null if the first open fails. After closeDatabase
     * brings the count to zero it still refers to a closed database, which is why isOpen and the
     * lookups test both null and isOpen.
     */
    private SQLiteDatabase database;
    private static BibleDbHelper instance;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase. Only the transitions 0→1 and
     * 1→0 touch the connection.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private Context context;
    /**
     * Left null if getDatabasePath returns null, in which case checkDatabaseFile's new
     * File(dbPath) throws.
     */
    private String dbPath;

    public BibleDbHelper(final Context context) {

        // Version 1 with empty onCreate and onUpgrade: the schema comes from the copied asset, and
        // this class never calls getWritableDatabase to create it.
        super(context, "bible.db", null, 1);

        this.context = context;

        this.prefs = textHelper.getPreferences(context);

        // Read here so that initialize can decide whether the copy-or-update task must run.
        upgraded = prefs.getBoolean("isUpgraded", false);

        // Every textHelper.formatText call in this class passes this static value, so it must be set
        // before any text is read.
        SidonieVillage.textKey = prefs.getString("blequelPommes", "DEFAULT");

        File db = context.getDatabasePath("bible.db");
        if (db != null) {
            dbPath = String.valueOf(db);
        }
    }

   /**
    * Returns true only when the path is an existing regular file that opens read-write. As a side
    * effect it sets the locale and user version 1 on that file. An SQLiteException is logged and
    * yields false.
    */
   private boolean checkDatabaseFile() {

        SQLiteDatabase checkDB = null;

        try {
            File file = new File(dbPath);
            if (!file.exists() || file.isDirectory()) return false;

            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            checkDB.setLocale(Locale.getDefault());
            checkDB.setLockingEnabled(true);
            checkDB.setVersion(1);

        } catch (SQLiteException e) {
            logger.logEvent(this.context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if (checkDB != null) {
            // This check connection is separate from the shared database field, so closing it does
            // not affect openCount.
            checkDB.close();
        }

        return !(checkDB == null);

    }

    /**
     * Synchronized so concurrent first calls create one helper. The context of the first caller is
     * the one kept, and contexts passed later are ignored.
     */
    public static synchronized BibleDbHelper getInstance(Context context) {

        if (instance == null) {
            instance = new BibleDbHelper(context);
        }
        return instance;
    }

    /**
     * Decodes the stream as UTF-8 in 2048-character chunks and closes it in the finally block,
     * even when reading throws.
     */
    private static String readStream(InputStream stream) throws IOException {
        final int bufferSize = 1024 * 2;
        char[] buffer = new char[bufferSize];
        StringWriter out = new StringWriter();
        int charsRead;
        try {
            Reader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            while ((charsRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, charsRead);
            }
        } finally {
            stream.close();
        }
        return out.toString();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * Overwrites the file at the database path with the asset, copying 1 KB at a time. An
     * IOException is rethrown as an Error, which handlers that catch Exception do not catch.
     */
    private void copyDatabaseFromAssets() {

        try {

            InputStream input = context.getAssets().open("bible.db");

            // On a fresh install the databases folder does not exist yet.
            new File(dbPath).getParentFile().mkdirs();
            // FileOutputStream truncates an existing file, so a damaged older file at the path is
            // fully replaced rather than partly overwritten.
            OutputStream output = new FileOutputStream(dbPath);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();
            output.close();
            input.close();

        } catch (IOException e) {
            logger.logEvent(this.context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Creates the bless table and fills it from the bless.sql asset, all within one transaction.
     * The work is skipped when the preference says the update has already been applied.
     */
    private void applyBlessUpdate () {

        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            //need to add "bless" table
            try {

                // Raises openCount. The closeDatabase in the finally block balances it, so a
                // connection that was already open for other callers stays open.
                openDatabase();

                // Starts an immediate-mode transaction. With the WAL journal that openDatabase
                // sets, readers on other connections are not blocked while the inserts run.
                database.beginTransactionNonExclusive();

                //create the table
                String create = "CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);";
                database.execSQL(create);

                String contents = readStream(context.getResources().getAssets().open("bless.sql"));

                // Each line of the asset is passed to execSQL on its own, so bless.sql must hold
                // exactly one complete statement per line; a statement split across lines fails.
                Scanner scanner = new Scanner(contents);

                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }

                scanner.close();

            } catch (IOException e) {
                logger.logEvent(this.context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();

                closeDatabase();
                //update the preference
                prefs.edit().putBoolean("isUpgraded", true).apply();

            }
        }
    }

    /**
     * Only the call that brings the count to zero closes the connection. For example, open, open,
     * close leaves the count at 1 and the connection open. Calls must be balanced: a surplus close
     * makes the count negative, and the next openDatabase then does not reach 1 and opens nothing.
     */
    public void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                this.database.close();
            }
        }
    }

    /**
     * Only the call that takes the count from 0 to 1 opens the file; later calls just count. If
     * opening fails, the error is logged but the count stays incremented, and database keeps its
     * previous value.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                this.database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                // Switches the file to write-ahead logging, so reads can proceed while a write
                // transaction is open.
                database.execSQL("PRAGMA journal_mode=WAL;");

            } catch (SQLiteException e) {
                logger.logEvent(this.context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Closes the shared connection directly, without looking at or resetting openCount, then lets
     * SQLiteOpenHelper close its own connection.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    public boolean isOpen() {
        return this.database != null && this.database.isOpen();
    }

    /**
     * Maps the book number to a libros._id with getBookIdByNumber and filters versiculos.libro by
     * that id. It returns the raw cursor on its first row, with texto as stored and not passed
     * through formatText. The caller must close the cursor, and it is empty when no verse matches.
     */
    public Cursor getVerse(int book_number, int chapter_number, int verse_number) {
        int id = getBookIdByNumber(book_number);
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = database.query("versiculos", columns, "libro = " + id + " AND capitulo = " + chapter_number + " AND numero = " + verse_number, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Filters libro directly by the argument, with no number-to-id mapping. It copies every row
     * into an in-memory MatrixCursor with decoded text, so the database cursor can be closed
     * before returning. The result is positioned before its first row.
     */
    public Cursor getChapterVerses(int book_number, int chapter_number) {

        this.prefs = textHelper.getPreferences(context);

        MatrixCursor out = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = database.query("versiculos", columns, "libro = " + book_number + " AND capitulo = " + chapter_number, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String verse_text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                //decode the stored text
                verse_text = textHelper.formatText(verse_text, SidonieVillage.textKey);
                int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verse_number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int verse_chapter = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                out.addRow(new Object[]{
                        _id,
                        verse_number,
                        verse_chapter,
                        book,
                        verse_text,
                        bis,
                        mark
                });

                cursor.moveToNext();
            }

            cursor.close();
        }

        return out;

    }

    public Cursor searchVerses(int book_number, int chapter_number, String q) {

        //highlight the searched word from q
        String highlight_font = Integer.toHexString(ContextCompat.getColor(context, R.color.ylientOuvrir) & 0xffffff);
        String highlight_back = Integer.toHexString(ContextCompat.getColor(context, R.color.nvivraZhrnu) & 0xffffff);

        MatrixCursor out = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        // Searches the decoded text that getChapterVerses returns, so the match works on readable
        // text and not on the stored form.
        Cursor cursor = getChapterVerses(book_number, chapter_number);

        if (cursor != null) {
            cursor.moveToFirst();

            int found_count = 0;

            while (!cursor.isAfterLast()) {
                String verse_text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // Pattern.quote makes the query literal, (?i) ignores case, and $0 puts back the
                // matched text with its own case. For example, q "dieu" on "Dieu dit" wraps "Dieu"
                // in the span and font tags and leaves " dit" as it was. An empty q matches at
                // every position, so every verse changes.
                verse_text = verse_text.replaceAll("(?i)" + Pattern.quote(q), "<span style='background-color: #" + highlight_back + "'><font color='#" + highlight_font + "'>$0</font></span>");
                int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verse_number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int verse_chapter = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book_id = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                //the text only changes when the searched word was found in it

                if (!verse_text.equals(cursor.getString(cursor.getColumnIndexOrThrow("texto")))) {
                    out.addRow(new Object[]{
                            _id,
                            verse_number,
                            verse_chapter,
                            book_id,
                            verse_text,
                            bis,
                            mark
                    });

                    found_count++;
                }
                cursor.moveToNext();
            }

            if (found_count == 0) {
                out.close();
            }

        }

        return out;
    }

    /**
     * Any nonzero mark value counts, whatever color it holds. The text is returned as stored.
     */
    public Cursor getMarkedVerses() {
        Cursor cursor;
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        cursor = database.query("versiculos", columns, "mark != 0", null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Only bis exactly equal to 1 counts as bookmarked.
     */
    public Cursor getBookmarkedVerses() {
        Cursor cursor;
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        cursor = database.query("versiculos", columns, "bis = 1", null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Reads bis as a string and compares it with "1". An unknown id gives false.
     */
    public boolean isVerseBis(String verse_id) {
        boolean bis = false;
        Cursor cursor;
        String[] columns = new String[]{"bis"};

        String[] selectionArgs = {
                verse_id
        };

        cursor = database.query("versiculos", columns, "_id = ?", selectionArgs, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            bis = cursor.getString(0).equals("1");
        }

        if (cursor != null) {
            cursor.close();
        }

        return bis;
    }

    /**
     * True when mark holds a color, that is anything but 0.
     */
    public boolean isMarked(String verse_id) {
        boolean marked = false;
        Cursor cursor;
        String[] columns = new String[]{"mark"};

        String[] selectionArgs = {
                verse_id
        };

        cursor = database.query("versiculos", columns, "_id = ?", selectionArgs, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            marked = cursor.getInt(0) != 0;
        }

        if (cursor != null) {
            cursor.close();
        }

        return marked;
    }

    /**
     * Unlike the other verse queries, this one has no mark column, so callers cannot read mark
     * from the result.
     */
    public Cursor getVerseById(int id) {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};

        Cursor cursor = database.query("versiculos", columns, "_id = " + id, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Builds one row per note, in _id order, combining the verse's columns with the note text and
     * the note date wrapped in parentheses. Verse text is copied as stored, without formatText.
     */
    public Cursor getNotes() {
        MatrixCursor out = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        // return the notes joined with their verses
        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};

        Cursor note_cursor = database.query("notas", columns, null, null, null, null, "_id");

        Cursor cursor = null;

        if (note_cursor != null) {

            note_cursor.moveToFirst();

            while (!note_cursor.isAfterLast()) {

                int book_number, chapter_number, verse_number;

                book_number = note_cursor.getInt(note_cursor.getColumnIndexOrThrow("book_number"));
                chapter_number = note_cursor.getInt(note_cursor.getColumnIndexOrThrow("chapter"));
                verse_number = note_cursor.getInt(note_cursor.getColumnIndexOrThrow("verse"));

                // Closes the verse cursor from the previous note before getVerse replaces it. The
                // last one is closed after the loop.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = getVerse(book_number, chapter_number, verse_number);

                int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verse_row_number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int verse_row_chapter = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                String verse_text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                String note_date = "(" + textHelper.formatDate(note_cursor.getString(note_cursor.getColumnIndexOrThrow("date"))) + ")";
                out.addRow(new Object[] {
                        _id,
                        verse_row_number,
                        verse_row_chapter,
                        book,
                        verse_text,
                        bis,
                        mark,
                        note_cursor.getString(note_cursor.getColumnIndexOrThrow("text")),
                        note_date
                });

                note_cursor.moveToNext();
            }

            note_cursor.close();

        }

        if (cursor != null) {
            cursor.close();
        }

        return out;
    }

    public Cursor getChapters(int book_number) {
        //one row per chapter of the book
        String[] columns = new String[]{"_id", "capitulo"};
        // Grouping by capitulo gives one row per distinct chapter. Because _id is not aggregated,
        // SQLite takes it from an arbitrary row of that chapter.
        Cursor cursor = database.query("versiculos", columns, "libro = " + book_number, null, "capitulo", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Opens the database if needed; that raises openCount, and this method does not close it
     * again. It returns null when the database still cannot be opened. BETWEEN includes both ends,
     * so 1 and 5 yield books 1 through 5.
     */
    public Cursor getBooksInRange(int first_book_id, int last_book_id) {
        Cursor cursor = null;
        //get books from range to range
        String[] columns = new String[]{"_id", "nombre"};

        if (this.database == null || !this.database.isOpen()) {
            openDatabase();
        }

        if (this.database != null && this.database.isOpen()) {
            cursor = this.database.query("libros", columns, "_id BETWEEN " + first_book_id + " AND " + last_book_id, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } else {
            return cursor;
        }

        return cursor;
    }

    public String getNote(int book, int chapter, int verse) {
        String noteString = null;
        // Returns the first matching note as text, date and _id joined by "|" in that order, or
        // null when the verse has no note.
        Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            noteString = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return noteString;
    }

    /**
     * Keeps at most one note per verse: getNoteId returning 0 means there is no note, so the
     * method inserts; otherwise it overwrites that row's text and date. The date is the current
     * local time in the pattern shown.
     */
    public void saveNote(int book, int chapter, int verse, String text) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        int note_id = getNoteId(book, chapter, verse);

        ContentValues contentValues = new ContentValues();

        contentValues.put("book_number", book);
        contentValues.put("chapter", chapter);
        contentValues.put("verse", verse);
        contentValues.put("text", text);
        contentValues.put("date", dateFormat.format(date));

        if (note_id == 0) {
                try {
                    database.beginTransaction();
                    database.insert("notas", null, contentValues);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } else {
                try {
                    database.beginTransaction();
                    database.update("notas", contentValues, "_id = " + note_id, null);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
             }
    }

    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads the current state, writes its opposite to the one row whose _id matches, and returns
     * the new state: true when the verse is now bookmarked.
     */
    public boolean toggleBis(String id) {
        String[] selectionArgs = {
                id
        };

        ContentValues contentValues = new ContentValues();

        boolean nowBis = false;

        if (!isVerseBis(id)) {
            contentValues.put("bis", "1");
            nowBis = true;
        } else {
            contentValues.put("bis", "0");
        }

        //only one row gets updated by "where id = "

            try {
                database.beginTransaction();
                database.update("versiculos", contentValues, "_id = ?", selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return nowBis;
    }

    /**
     * Whether to set or clear follows isMarked, so a marked verse is cleared whatever color is
     * passed. Returns true when the color was written.
     */
    public boolean toggleMark(String id, int color) {
        String[] selectionArgs = {
                id
        };

        ContentValues contentValues = new ContentValues();

        boolean nowMarked = false;

        if (!isMarked(id)) {
            contentValues.put("mark", color);
            nowMarked = true;
        } else {
            contentValues.put("mark", "0");
        }

        //only one row gets updated by "where id = "
            try {
                database.beginTransaction();
                database.update("versiculos", contentValues, "_id = ?", selectionArgs);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

        return nowMarked;
    }

    /**
     * Returns the _id of the first note for the verse, or 0 when there is none. saveNote relies on
     * that 0.
     */
    public int getNoteId(int book, int chapter, int verse) {
        int id = 0;
        Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return id;
    }

    /**
     * Checks sqlite_master first, so a file without a comentarios table gives null instead of an
     * SQLiteException. Only the starting chapter and verse of a commentary are matched.
     */
    public String getCommentary(int book, int chapter, int verse) {
        String commentary = null;

        if (tableExists(database, "comentarios")) {
            Cursor cursor = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + book + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);

            if (cursor != null && cursor.moveToFirst()) {
                commentary = cursor.getString(0);
                commentary = textHelper.formatText(commentary, SidonieVillage.textKey);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return commentary;
    }

    public ArrayList<String> getBlessing() {
        //pick the least sent blessing verse and count it as sent
        ArrayList<String> result = new ArrayList<>();

        upgraded = prefs.getBoolean("isUpgraded", false);

        // Only a null field returns early; a connection that closeDatabase has closed still gets
        // past this check.
        if (database == null) {
            return result;
        }

        if (upgraded && tableExists(database, "bless")) {

            try {

                Cursor cursor = null;
                // Sorting by sent and then RANDOM() picks one of the least-sent rows at random.
                // Columns are read by position, following the CREATE in applyBlessUpdate: 0 is id,
                // 1 book, 2 chapter, 3 verse, 4 sent.
                Cursor bless = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);

                if (bless != null && bless.moveToFirst()) {
                    // The bless book value goes through getVerse, so it is treated as a book
                    // number and mapped to a libros._id.
                    cursor = getVerse(bless.getInt(1), bless.getInt(2), bless.getInt(3));

                    if (cursor != null && cursor.moveToFirst()) {

                        // The result holds, in order: verse number, libros._id, chapter, book name
                        // from getBookName with that id, and decoded verse text.
                        result.add(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                        result.add(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                        result.add(cursor.getString(cursor.getColumnIndexOrThrow("capitulo")));
                        result.add(getBookName(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")))));
                        result.add(textHelper.formatText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), SidonieVillage.textKey));

                        ContentValues contentValues = new ContentValues();

                        // Adding one to sent moves this verse behind the others in the next ORDER
                        // BY, so verses rotate before any repeats.
                        contentValues.put("sent", bless.getInt(4) + 1);

                        final String[] selectionArgs = {
                                String.valueOf(bless.getInt(0))
                        };

                        try {
                            this.database.beginTransaction();
                            this.database.update("bless", contentValues, "id=?", selectionArgs);
                            this.database.setTransactionSuccessful();
                        } finally {
                            this.database.endTransaction();
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                if (bless != null) {
                    bless.close();
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // An empty result retries with another row. The static blessingAttempts caps this at 10
            // attempts, and it is not reset in this class, so the cap counts attempts across all
            // calls in the process.
            if (result.isEmpty()) {
                SidonieVillage.blessingAttempts++;
                if (SidonieVillage.blessingAttempts < 10) {
                    result = getBlessing();
                }
            }

        } else if (!tableExists(database, "bless")) {
            applyBlessUpdate();
        }

        return result;
    }

    /**
     * DISTINCT tbl_name matches the table's own sqlite_master entry and any index or trigger on
     * it, so count is positive exactly when such a table name appears.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {

        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    public int getBookCount() {
        int count = 0;
        if (this.database != null) {
            // Counts the distinct ids in libros. Returns 0 when the field is null; a closed
            // connection is not checked.
            Cursor cursor = this.database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Caches the distinct chapter count per libros id. A cached 0 cannot be told apart from "not
     * cached", so a book with no verses is queried again on every call and never stored.
     */
    public int getChapterCount(int id) {
        int count = prefs.getInt("jrespectDebout_" + id, 0);

        if (count == 0) {

            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }

            if (this.database == null || !this.database.isOpen()) {
                return 0;
            } else {

                Cursor cursor = this.database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + id, null);

                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    prefs.edit().putInt("jrespectDebout_" + id, count).apply();
                }

                if (cursor != null) {
                    cursor.close();
                }

                return count;
            }
        }

        return count;
    }

    /**
     * Looks a book up by libros._id and caches the decoded name. A missing book returns null and
     * is not cached, so it is looked up again next time.
     */
    public String getBookName(int book_id) {

        String name = prefs.getString("gabsaloCouleur_" + book_id, null);

        if (name == null) {

            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }

            if (this.database == null || !this.database.isOpen()) {
                return null;
            } else {

                Cursor cursor = this.database.rawQuery("SELECT nombre FROM libros WHERE _id = " + book_id, null);

                if (cursor != null && cursor.moveToFirst()) {
                    name = textHelper.formatText(cursor.getString(0), SidonieVillage.textKey);
                    prefs.edit().putString("gabsaloCouleur_" + book_id, name).apply();
                }

                if (cursor != null) {
                    cursor.close();
                }

                return name;
            }
        }

        return name;
    }

    /**
     * Same as getBookName but keyed by the book_number column. It uses its own preference prefix,
     * so the two caches never mix ids and numbers.
     */
    public String getBookNameByNumber(int book_number) {

        String name = prefs.getString("yhabitueSoleil_" + book_number, null);

        if (name == null) {

            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }

            if (this.database == null || !this.database.isOpen()) {
                return null;
            } else {

                Cursor cursor = this.database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book_number, null);

                if (cursor != null && cursor.moveToFirst()) {
                    name = textHelper.formatText(cursor.getString(0), SidonieVillage.textKey);
                    prefs.edit().putString("yhabitueSoleil_" + book_number, name).apply();
                }

                if (cursor != null) {
                    cursor.close();
                }

                return name;
            }
        }

        return name;
    }

    /**
     * Maps a book number to its libros._id, caching the result. 0 means unknown and is never
     * stored.
     */
    public int getBookIdByNumber(int book_number) {

        int id = prefs.getInt("idzsiePredir_" + book_number, 0);

        if (id == 0) {

            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }

            if (this.database == null || !this.database.isOpen()) {
                return 0;
            } else {

                Cursor cursor = this.database.rawQuery("SELECT _id FROM libros WHERE book_number = " + book_number, null);

                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                    prefs.edit().putInt("idzsiePredir_" + book_number, id).apply();
                }

                if (cursor != null) {
                    cursor.close();
                }

                return id;
            }
        }

        return id;
    }

    /**
     * Inverse of getBookIdByNumber: maps libros._id to book_number, with its own cache and the
     * same rule that 0 is never stored.
     */
    public int getBookNumberById(int id) {

        int number = prefs.getInt("rpuisqueSabbat_" + id, 0);

        if (number == 0) {

            if (this.database == null || !this.database.isOpen()) {
                openDatabase();
            }

            if (this.database == null || !this.database.isOpen()) {
                return 0;
            } else {

                Cursor cursor = this.database.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);

                if (cursor != null && cursor.moveToFirst()) {
                    number = cursor.getInt(0);
                    prefs.edit().putInt("rpuisqueSabbat_" + id, number).apply();
                }

                if (cursor != null) {
                    cursor.close();
                }

                return number;
            }
        }

        return number;
    }

    public String getSubheading(int book_number, int chapter_number, int verse_number) {

        // Runs on every call so that the SELECT below does not fail on a file without cabezales;
        // in that case the table is created empty and the result is null.
        this.database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");

        String subheading = null;

        Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book_number + " AND chapter = " + chapter_number + " AND verse = " + verse_number, null);

        if (cursor != null && cursor.moveToFirst()) {
            subheading = cursor.getString(0);
            subheading = textHelper.formatText(subheading, SidonieVillage.textKey);
        }

        if (cursor != null) {
            cursor.close();
        }

        return subheading;
    }

    /**
     * Does the first-run work off the main thread, then marks the database ready on the main
     * thread in onPostExecute.
     */
    private class CopyDbTask extends AsyncTask<Void, Void, Void> {

        CopyDbTask(BibleDbHelper helper) {
            final WeakReference<BibleDbHelper> helperRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A missing or unopenable file is replaced by the asset and the upgrade flag is set
            // without running applyBlessUpdate. An existing file instead gets the bless table,
            // unless the flag is already true.
            if (!checkDatabaseFile()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                applyBlessUpdate();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Runs after doInBackground finishes, so the flags are set only once the copy or
            // update has finished.
            prefs.edit().putBoolean("jexercesBscqn", true).apply();
            SidonieVillage.databaseReady = true;

            int total = prefs.getInt("bookTotal", 0);
            // The book total is computed only once, while the stored value is still 0, with its
            // own balanced open and close.
            if (total == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }
        }
    }

    /**
     * Runs checkDatabaseFile on the calling thread, and starts the task when the file is missing
     * or the upgrade flag is false. Otherwise it marks the database ready at once. Callers should
     * wait for databaseReady before calling openDatabase and the queries.
     */
    public void initialize () {
        if (!this.checkDatabaseFile() || !this.upgraded) {
            new CopyDbTask(this).execute();
        } else {
            prefs.edit().putBoolean("jexercesBscqn", true).apply();
            SidonieVillage.databaseReady = true;
        }
    }
}
