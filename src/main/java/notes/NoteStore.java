/*
 * Keeps at most one note dialog open through the enum's single instance. addNote reads the verse
 * row, turns its book id into the book_number notes use, and loads any existing note and its id.
 * The dialog it builds has save, cancel and, only when a note exists, delete. Save and delete
 * write through BibleDbHelper, then reload maps the caller code to its activity class and restarts
 * it on top with the result code.
 */
package notes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.BibleDbHelper;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.activities.VersesActivity;
import bible.catholique.audio.francais.pourritnauront.AussitoEmmenes;
import bible.catholique.audio.francais.pourritnauront.CouvriDompter;
import bible.catholique.audio.francais.pourritnauront.PlaiesMalheur;

/**
 * Note editor for one verse row (versiculos._id), shared by the reading screen and the lists. It
 * shows the verse and its current note, saves or deletes the note, then starts the calling screen
 * again with its own extras and "From" 1 (saved) or 2 (deleted) so its onNewIntent reloads. The
 * last argument of addNote names that screen: 0 reading, 1 favourites, 2 notes, 3 highlights.
 */
public enum NoteStore {
    jlheritaBien;

    private AlertDialog dialog;

    public void addNote(final Context context, final int verseId, final int from) {
        // An editor still open from an earlier call is dismissed before a new one is built.
        release();
        final BibleDbHelper database = BibleDbHelper.getInstance(context.getApplicationContext());
        Cursor verse = database.getVerseById(verseId);
        // getInt is called with no move step, so getVerseById must return a cursor already on the
        // verse row; the cursor is closed before the dialog is built.
        final int bookId = verse.getInt(verse.getColumnIndexOrThrow("libro"));
        final int chapter = verse.getInt(verse.getColumnIndexOrThrow("capitulo"));
        final int number = verse.getInt(verse.getColumnIndexOrThrow("numero"));
        String text = verse.getString(verse.getColumnIndexOrThrow("texto"));
        verse.close();
        // Notes are keyed by book_number, as getNote and saveNote expect.
        final int book = database.getBookNumberById(bookId);
        // A noteId of 0 means the verse has no note, and no delete button is added below.
        final int noteId = database.getNoteId(book, chapter, number);
        String note = database.getNote(book, chapter, number);

        View view = LayoutInflater.from(context).inflate(R.layout.note_editor, null);
        TextView verseView = view.findViewById(R.id.note_verse);
        final EditText input = view.findViewById(R.id.note_input);
        // The header names the book from its id, not its book number. Example: chapter 3, verse 16
        // shows "<name> 3:16", then the verse text on the next line.
        verseView.setText(database.getBookName(bookId) + " " + chapter + ":" + number + "\n" + text);
        // A null note leaves the input empty.
        if (note != null) {
            // getNote gives "text|date|_id"; the text is the part before the first "|".
            input.setText(note.split("\\|")[0]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.note_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Saving stores whatever is in the box, empty text included, then restarts
                        // the caller with result 1.
                        database.saveNote(book, chapter, number, input.getText().toString());
                        reload(context, from, 1);
                    }
                })
                .setNegativeButton(R.string.note_cancel, null);
        if (noteId != 0) {
            builder.setNeutralButton(R.string.note_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Deletes by the row id read when the dialog opened, then restarts the caller
                    // with result 2.
                    database.deleteNote(noteId);
                    reload(context, from, 2);
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    private void reload(Context context, int from, int result) {
        Class<?> screen;
        // Any code other than 1, 2 or 3, including 0, goes back to VersesActivity.
        switch (from) {
            case 1:
                screen = CouvriDompter.class;
                break;
            case 2:
                screen = AussitoEmmenes.class;
                break;
            case 3:
                screen = PlaiesMalheur.class;
                break;
            default:
                screen = VersesActivity.class;
                break;
        }
        Intent intent = new Intent(context, screen);
        // The caller's own extras come along, since it takes this intent as its own.
        intent.putExtras(((Activity) context).getIntent());
        intent.putExtra("From", result);
        // The calling screen is on top, so it receives this intent in onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Public so callers can close an open editor; does nothing when none is open.
     */
    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
