/*
 * Binds book rows from a cursor into a grid through SimpleCursorAdapter and changes only how each
 * text column reaches its TextView: every bound string first passes through the shared settings
 * helper with the current text key.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

/**
 * Grid adapter for the books of the home screen. Book names are stored as they come from the
 * database and go through the shared text helper, with the key in
 * SidonieVillage.textKey, when they are bound.
 */
public class BookCursorAdapter extends SimpleCursorAdapter {

    private final AppSettings appSettings = AppSettings.jlheritaBien;

    public interface AdapterListener {
    }

    public BookCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public void setViewText(TextView view, String text) {
        // The key is read at every bind rather than stored, so each call passes the value that
        // loadSettings last set.
        view.setText(appSettings.formatText(text, SidonieVillage.textKey));
    }
}
