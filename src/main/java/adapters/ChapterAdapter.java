/*
 * Builds the verse rows of the reading screen. The superclass inflates the layout and binds the
 * mapped columns. Each newly inflated row then gets a holder with its seven child views looked up
 * once. Code that fills a row later reads the holder back from the row's tag instead of searching
 * the row again.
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
 * Verse rows of the reading screen. SimpleCursorAdapter binds the number and the text; each row
 * carries a ViewHolder as its tag with the views the screen fills itself.
 */
public class ChapterAdapter extends SimpleCursorAdapter {

    /**
     * Cached child views of one row. Any of them is null when the layout passed in lacks that id,
     * since findViewById returns null then.
     */
    public static class ViewHolder {
        public TextView verseNumber;
        public TextView verseText;
        public TextView subheading;
        public TextView commentary;
        public TextView noteText;
        public ImageView markIcon;
        public ImageView shareIcon;
    }

    public ChapterAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.verseNumber = view.findViewById(R.id.metrangeHebro);
        holder.verseText = view.findViewById(R.id.fexciteVolon);
        holder.subheading = view.findViewById(R.id.verse_subheading);
        holder.commentary = view.findViewById(R.id.verse_commentary);
        holder.noteText = view.findViewById(R.id.verse_note);
        holder.markIcon = view.findViewById(R.id.verse_mark);
        holder.shareIcon = view.findViewById(R.id.verse_share);
        // The tag is set before the row is returned, so the holder is there whenever the row is
        // bound or recycled.
        view.setTag(holder);
        return view;
    }
}
