/*
 * Builds a five-column grid labelled 1 to chapterCount inside an AlertDialog titled with the book
 * name. The enum's single instance keeps only one such dialog open. A tap closes the dialog and
 * hands the chosen chapter to AppSettings.openChapter.
 */
package dialogs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import bible.catholique.audio.francais.arreteeolivier.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the chapters of the book being read. A tap stores the chapter as the last one read and
 * opens it, as the chapters screen does.
 */
public enum ChapterPickerDialog {
    INSTANCE;

    private AlertDialog dialog;

    public void showPicker(final Context context, final int bookIndex, final int chapterCount, final String bookName) {
        dismiss();
        List<String> chapters = new ArrayList<>();
        // A chapterCount of 0 or less leaves the grid empty.
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(5);
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, chapters));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions start at 0 and chapters at 1: the third cell, position 2, is
                // chapter 3.
                int chapter = position + 1;
                // The chapter is stored as a string under a key that differs per book name, e.g.
                // "last" + "Genèse".
                AppSettings.jlheritaBien.getPreferences(context.getApplicationContext()).edit()
                        .putString("last" + bookName, String.valueOf(chapter)).apply();
                dismiss();
                // Verse and daily mode are passed as 0; the dialog is already dismissed before the
                // new screen opens.
                AppSettings.jlheritaBien.openChapter(context, bookName, chapter, bookIndex, 0, chapterCount, 0);
            }
        });
        dialog = new AlertDialog.Builder(context).setTitle(bookName).setView(grid).create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
