/*
 * Shows one bottom sheet at a time, with a seek bar preset to the saved size, or to the number in
 * R.string.apartageGemisse when nothing is saved. Apply stores the bar's value, closes the sheet
 * and refreshes the caller so the new size takes effect. The enum's single instance holds the open
 * sheet between calls.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

/**
 * Text-size sheet of the reading and settings screens. It stores prefs int "fontSize", which the
 * screens apply as the font scale "1.<fontSize>", then reopens the chapter it was called from, or
 * recreates the calling screen when no chapter was given.
 */
public enum AdsManager {
    INSTANCE;

    private BottomSheetDialog sheet;

    public void showFontSheet(final Context context, final int verseNumber, final int bookIndex, final int chapterNumber,
                              final int chapterCount, final String bookName, final int dailyMode) {
        // A sheet still open from an earlier call is closed first, so two never stack.
        dismiss();
        // Prefs are taken through the application context, so the stored size is shared by every
        // screen that reads it.
        final SharedPreferences prefs = AppSettings.jlheritaBien.getPreferences(context.getApplicationContext());
        View view = LayoutInflater.from(context).inflate(R.layout.verses_font_sheet, null);
        final SeekBar sizeBar = view.findViewById(R.id.font_size_bar);
        sizeBar.setProgress(prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.apartageGemisse))));
        view.findViewById(R.id.font_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("fontSize", sizeBar.getProgress()).apply();
                dismiss();
                // Both branches cast context to Activity, so the caller must pass one. Finishing
                // after openChapter replaces the old reading screen instead of leaving it under
                // the new one.
                if (bookName.equals("")) {
                    ((Activity) context).recreate();
                } else {
                    AppSettings.jlheritaBien.openChapter(context, bookName, chapterNumber, bookIndex,
                            verseNumber, chapterCount, dailyMode);
                    ((Activity) context).finish();
                }
            }
        });
        sheet = new BottomSheetDialog(context);
        sheet.setContentView(view);
        sheet.show();
    }

    /**
     * Clearing the field means a later call, or a tap on apply, finds nothing left to dismiss.
     */
    public void dismiss() {
        if (sheet != null) {
            sheet.dismiss();
            sheet = null;
        }
    }
}
