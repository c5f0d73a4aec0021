/*
 * Builds the chapter cells of one book's grid. SimpleCursorAdapter inflates and binds each cell,
 * and every new cell gets a holder with its label view looked up once.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Grid adapter for the chapters of one book. Each row carries a CursorAdapterHolder as its tag,
 * whose label is the view bound to the first column.
 */
public class ChapterCursorAdapter extends SimpleCursorAdapter {

    private final int labelId;

    public static class CursorAdapterHolder {
        public TextView label;
    }

    public ChapterCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        // The first target id is taken as the label, so callers must pass at least one id in to.
        // An empty array fails here with an index error.
        labelId = to[0];
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        CursorAdapterHolder holder = new CursorAdapterHolder();
        holder.label = view.findViewById(labelId);
        view.setTag(holder);
        return view;
    }
}
