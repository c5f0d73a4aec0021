/*
 * Builds rows for the saved-verse lists. SimpleCursorAdapter inflates each row and binds the
 * mapped columns. newView then attaches a holder with the row's text and button views, so list
 * code can fill and wire them without repeated lookups.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import bible.catholique.audio.francais.R;

/**
 * Row adapter of the favourites, notes and highlights lists. Their row layouts share the view
 * ids below, and each row carries a ViewHolder as its tag. The last constructor argument names
 * the calling list (0 favourites, 1 highlights, 2 notes); the shared ids leave nothing to choose
 * by it.
 */
public class NotesAdapter extends SimpleCursorAdapter {

    /**
     * Views looked up once per inflated row. A field is null when the layout passed in has no view
     * with that id.
     */
    public static class ViewHolder {
        public TextView verseText;
        public TextView verseNumber;
        public TextView chapterNumber;
        public TextView bookName;
        // The commentary of the verse
        public TextView commentaryText;
        // The first part of the user's note
        public TextView noteText;
        public ImageView menuButton;
        public ImageView shareButton;
    }

    public NotesAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                        int flags, int listType) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.verseText = view.findViewById(R.id.fexciteVolon);
        holder.verseNumber = view.findViewById(R.id.imisericAttent);
        holder.chapterNumber = view.findViewById(R.id.penvoyeVendan);
        holder.bookName = view.findViewById(R.id.list_book);
        holder.commentaryText = view.findViewById(R.id.list_commentary);
        holder.noteText = view.findViewById(R.id.ilunivParol);
        holder.menuButton = view.findViewById(R.id.list_menu);
        holder.shareButton = view.findViewById(R.id.list_share);
        // The tag is the only link between a recycled row and its holder, so it must be set before
        // the row is returned to the list.
        view.setTag(holder);
        return view;
    }
}
