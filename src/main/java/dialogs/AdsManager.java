package dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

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
                              final int chapterCount, final String bookName, final int isDaily) {
        dismiss();
        final SharedPreferences prefs = AppSettings.jlheritaBien.getPreferences(context.getApplicationContext());
        int fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.apartageGemisse)));
        View view = LayoutInflater.from(context).inflate(R.layout.verses_font_sheet, null);
        final TextView sample = view.findViewById(R.id.font_sample);
        final SeekBar sizeBar = view.findViewById(R.id.font_size_bar);
        Button apply = view.findViewById(R.id.font_apply);
        // The sample is sized from the unscaled text size, so it previews the chosen scale alone.
        final float baseSize = sample.getTextSize() / context.getResources().getConfiguration().fontScale;
        sizeBar.setMax(9);
        sizeBar.setProgress(Math.min(fontSize, 9));
        sample.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * Float.parseFloat("1." + sizeBar.getProgress()));
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sample.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * Float.parseFloat("1." + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("fontSize", sizeBar.getProgress()).apply();
                dismiss();
                if (bookName != null && !bookName.equals("")) {
                    AppSettings.jlheritaBien.openChapter(context, bookName, chapterNumber, bookIndex,
                            verseNumber, chapterCount, isDaily);
                    if (context instanceof Activity) ((Activity) context).finish();
                } else if (context instanceof Activity) {
                    ((Activity) context).recreate();
                }
            }
        });
        sheet = new BottomSheetDialog(context);
        sheet.setContentView(view);
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            sheet.show();
        }
    }

    public void dismiss() {
        if (sheet != null) {
            sheet.dismiss();
            sheet = null;
        }
    }
}
