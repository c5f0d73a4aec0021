/*
 * Shows one book's chapters as a grid and opens a tapped chapter in VersesActivity; the options
 * menu leads to other screens. onCreate reads the book from the intent extras, starts loader 112
 * and wires up the grid adapter and click handler. The loader's cursor reaches the grid through
 * onLoadFinished. The adapter, the click handler and the loader callbacks share lastChapter,
 * bookName and chapterCount. A tap stores the chapter under a per-book preference key before
 * opening the verses. onRestart rebuilds the whole screen, and onResume applies the stored font
 * size.
 */
package bible.catholique.audio.francais.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.BaseBibleActivity;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.arreteeolivier.FanzhSacerdo;
import bible.catholique.audio.francais.arreteeolivier.GloireToujour;
import bible.catholique.audio.francais.pourritnauront.AussitoEmmenes;
import bible.catholique.audio.francais.pourritnauront.CouvriDompter;
import bible.catholique.audio.francais.pourritnauront.DautresJerusa;
import bible.catholique.audio.francais.pourritnauront.GrandeAuparav;
import bible.catholique.audio.francais.pourritnauront.PlaiesMalheur;

import ads.InterstitialManager;

import adapters.ChapterCursorAdapter;

import java.util.ArrayList;

/**
 * Grid of the chapters of one book, filled by loader 112. The chapter stored as last read is
 * highlighted. A tap records that chapter and opens it in VersesActivity.
 */
public class ChaptersActivity extends BaseBibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Book id from the "Book" extra; onCreateLoader passes it to the chapter query as the
     * sortOrder argument.
     */
    private Integer bookId;
    /**
     * From the "Daily" extra. When it is nonzero, a chapter tap finishes this screen before
     * opening the verses.
     */
    private Integer dailyFlag;
    /**
     * Row count of the last loaded cursor, sent on as "ChapQuant". It stays null until the first
     * load finishes.
     */
    private Integer chapterCount;
    /**
     * Holder of the cell that getView bound last. Only getView writes it, and onDestroy clears it.
     */
    private ChapterCursorAdapter.CursorAdapterHolder viewHolder;
    private Activity activity;
    /**
     * Notice dialog from onCreate, kept here so onDestroy can dismiss it.
     */
    private Dialog dialog;
    /**
     * Chapter number as text. getView compares it by string equality with each cell label, and
     * onLoadFinished parses it for the first scroll.
     */
    private String lastChapter;
    private String bookName;
    private GridView gridView;
    private ChapterCursorAdapter cursorAdapter;
    /**
     * Stored night mode. It decides the night item's title and which way the toggle in
     * onOptionsItemSelected goes.
     */
    private int modType;
    private int fontSize;
    private boolean adRequested;
    private TextView headerText;
    private TextView selectedText;

    /**
     * Maps the capitulo column of the chapter cursor to each cell's chapter_number view.
     */
    String[] columns = new String[]{"capitulo"};
    int[] viewIds = new int[]{R.id.chapter_number};

    /**
     * swapCursor returns the old cursor and does not close it, so the cursor is closed here once
     * it is detached.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (cursorAdapter != null) {
            final Cursor oldCursor = cursorAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A null or already closed cursor is ignored, and the grid and chapterCount keep their
        // previous values.
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        cursorAdapter.swapCursor(cursor);
        // Passed on as ChapQuant when a chapter is opened.
        chapterCount = cursor.getCount();
        if (lastChapter != null) {
            // Runs once the grid has its rows, so the selection is not lost to an empty layout.
            // lastChapter must parse as an integer; chapter n sits at position n - 1.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chapters);

        activity = this;

        appSettings.applyWindowStyle(activityContext, getWindow());

        SidonieVillage.tickCount = 0;

        final ActionBar actionBar = getSupportActionBar();

        if (eventLogger != null) {
            eventLogger.logScreen(this, "Chapters");
        }

        final Bundle extras = getIntent().getExtras();
        // The grid, loader and header are set up only when the intent carries extras.
        if (extras != null) {
            // getInt returns 0 for a missing key, so an absent "Book" or "Daily" extra reads as 0.
            bookId = extras.getInt("Book");
            bookName = extras.getString("BookName");
            dailyFlag = extras.getInt("Daily");

            // forceLoad starts the query at once. The cursor is delivered on the main thread after
            // onCreate returns, so lastChapter, set just below, is ready before onLoadFinished
            // reads it.
            LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

            lastChapter = appSettings.getLastChapterFor(activityContext, bookName);

            modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
            // The default font size comes from a string resource that must parse as an integer.
            fontSize = prefs.getInt("fontSize", Integer.parseInt(activityContext.getString(R.string.apartageGemisse)));

            final int shortcutInstalled = prefs.getInt("ShorcutInstalled", 0);
            final int numRun = prefs.getInt("numRun", 0);
            final int rateMeCall = prefs.getInt("rateMeCall", 0);

            // Prompts start from the second run. Example: numRun 4 with rateMeCall 0 shows the
            // notice dialog. numRun 3, or 4 with rateMeCall set, goes to the promo branch, which
            // shows only when the stored shortcut value differs from the app version and
            // canShowPromo allows it.
            if (numRun >= 2) {
                if (numRun % 2 == 0 && rateMeCall == 0) {
                    dialog = appSettings.showNoticeDialog(activityContext, "dial");
                } else if (shortcutInstalled != appSettings.getAppVersion(activityContext) && appSettings.canShowPromo(activityContext)) {
                    appSettings.showPromoDialog(activityContext, activity);
                }
            }

            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Custom action bar view that shows the book name and asks for an interstitial
                // when tapped.
                final View customView = inflater.inflate(R.layout.doutra_macons, null);
                headerText = customView.findViewById(R.id.ireprochLegypte);
                actionBar.setCustomView(customView);
                actionBar.setDisplayShowHomeEnabled(true);
                headerText.setText(bookName);
            }

            gridView = findViewById(R.id.chapters_grid);
            // Single choice mode lets getView mark the last read chapter as the checked item.
            gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            cursorAdapter = new ChapterCursorAdapter(this, R.layout.item_chapter, null, columns, viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);

                    viewHolder = (ChapterCursorAdapter.CursorAdapterHolder) view.getTag();

                    // When the tag is missing, the cell keeps whatever styling it already had.
                    if (viewHolder != null) {

                        final TextView label = viewHolder.label;

                        // The last read chapter of this book is highlighted
                        if (label.getText().toString().equals(lastChapter)) {
                            gridView.setItemChecked(position, true);
                            label.setBackground(ContextCompat.getDrawable(activityContext, R.drawable.chapter_current_bg));
                            label.setTextColor(getResources().getColor(android.R.color.white));
                        } else {
                            // Cells are recycled, so every other chapter gets the default look
                            // back; otherwise a reused cell would keep the highlight.
                            label.setBackground(ContextCompat.getDrawable(activityContext, R.drawable.chapter_bg));
                            label.setTextColor(getResources().getColor(R.color.chapter_text));
                        }
                    }
                    return view;
                }
            };
            gridView.setAdapter(cursorAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {

                    selectedText = view.findViewById(R.id.chapter_number);
                    // The chapter comes from the cell label, not the position. A label that is not
                    // a whole number throws here.
                    final Integer chapter = Integer.valueOf(selectedText.getText().toString());

                    view.setSelected(true);
                    selectedText.setBackgroundResource(R.drawable.chapter_selected_bg);
                    selectedText.setTextColor(getResources().getColor(android.R.color.white));

                    final SharedPreferences.Editor editor = prefs.edit();
                    // Stored as text under "last" plus the book name; chapter 3 is stored as "3".
                    editor.putString("last" + bookName, String.valueOf(chapter));
                    // apply writes in the background, so the value may be saved only after
                    // VersesActivity has started.
                    editor.apply();

                    final Intent intent = new Intent(ChaptersActivity.this, VersesActivity.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapter);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);

                    // In the daily flow this screen is finished first, so it does not stay on the
                    // back stack under the verses.
                    if (dailyFlag != 0) {
                        finish();
                    }

                    startActivity(intent);
                }
            });

        }

        // headerText is assigned only when extras and an action bar both exist, so this line
        // depends on both.
        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // adRequested makes onStop and onDestroy release the interstitial. It is never
                // cleared, so once set, release runs on every stop and again on destroy.
                InterstitialManager.INSTANCE.showAd(activityContext, bookId);
                adRequested = true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Home is always shown. Store and video stay hidden unless their features are enabled, and
        // the night item gets a new title while night mode is on.
        MenuCompat.setGroupDividerEnabled(menu, true);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_chapters, menu);

        final MenuItem nightModeItem = menu.findItem(R.id.menu_night);
        final MenuItem homeItem = menu.findItem(R.id.menu_home);
        final MenuItem storeItem = menu.findItem(R.id.menu_store);
        final MenuItem videoItem = menu.findItem(R.id.menu_video);

        homeItem.setVisible(true);

        if (!appSettings.isFeatureEnabled(activityContext, "str")) {
            storeItem.setVisible(false);
        }

        if (!appSettings.isFeatureEnabled(activityContext, "vid")) {
            videoItem.setVisible(false);
        }

        if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
            nightModeItem.setTitle(getResources().getString(R.string.rcentsPubliqu));
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // The interstitial is released only if the header was tapped. A dialog exists only if the
        // notice prompt was shown.
        super.onDestroy();

        if (cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
        }
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (viewHolder != null) {
            viewHolder = null;
        }
        if (adRequested) {
            InterstitialManager.INSTANCE.release();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Branches that assign intent fall through to the single startActivity at the end.
        // Branches handled in place return early, and unknown ids go to the superclass.
        final int id = item.getItemId();

        Intent intent;

        if (id == R.id.menu_home) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Home");
            }
            intent = new Intent(this, AussiTrones.class);
        } else if (id == R.id.menu_fav) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Favorites");
            }
            intent = new Intent(this, CouvriDompter.class);
        } else if (id == R.id.menu_notes) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Notes");
            }
            intent = new Intent(this, AussitoEmmenes.class);
        } else if (id == R.id.menu_high) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Marked");
            }
            intent = new Intent(this, PlaiesMalheur.class);
        } else if (id == R.id.menu_daily) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Daily");
            }
            intent = new Intent(this, GrandeAuparav.class);
            // When not empty, the list must hold at least eight entries. Indices 0 to 5 and 7 are
            // read; 6 is skipped. An empty list opens GrandeAuparav with no extras.
            final ArrayList<String> dailyData = appSettings.getDailyVerseData(activityContext);

            if (dailyData.size() > 0) {
                final int chapQuantity = Integer.parseInt(dailyData.get(0));
                final String verseText = dailyData.get(1);
                final int dailyBookId = Integer.parseInt(dailyData.get(2));
                final String bookName = dailyData.get(3);
                final int verseNumber = Integer.parseInt(dailyData.get(4));
                final int chapterNumber = Integer.parseInt(dailyData.get(5));
                final int backgroundId = Integer.parseInt(dailyData.get(7));

                intent.putExtra("ChapQuant", chapQuantity);
                intent.putExtra("v_text", verseText);
                intent.putExtra("b_name", bookName);
                intent.putExtra("v_number", verseNumber);
                intent.putExtra("c_number", chapterNumber);
                intent.putExtra("b_id", dailyBookId);
                intent.putExtra("imgBg", backgroundId);
                intent.putExtra("from", "daily");
            }
        } else if (id == R.id.menu_random) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Random");
            }
            intent = new Intent(this, GrandeAuparav.class);
        } else if (id == R.id.menu_night) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Night");
            }
            // Only a stored MODE_NIGHT_NO switches to night. MODE_NIGHT_YES or any other value,
            // such as 0, switches to day.
            if (modType == AppCompatDelegate.MODE_NIGHT_YES || modType != AppCompatDelegate.MODE_NIGHT_NO) {
                // The new mode applies to the whole app and is saved. The screen is then recreated
                // so it redraws in that mode.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = AppCompatDelegate.MODE_NIGHT_NO;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modType = AppCompatDelegate.MODE_NIGHT_YES;
            }

            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("modType", modType).apply();

            // recreate is skipped while the activity is finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.recreate();
            }

            return true;
        } else if (id == R.id.menu_rateus) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Rate Us");
            }
            appSettings.rateApp(activityContext);
            return true;
        } else if (id == R.id.menu_more) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "More apps");
            }
            intent = new Intent(Intent.ACTION_VIEW);
            // Opens the address held in a string resource with whatever app handles it.
            intent.setData(Uri.parse(getResources().getString(R.string.depaulVivre)));
        } else if (id == R.id.menu_feedback) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Feedback");
            }
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.linnomNetend)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rsurentSembl) + ": " + getPackageName());
            // The message/rfc822 type narrows the chooser to apps that send email.
            emailIntent.setType("message/rfc822");
            intent = Intent.createChooser(emailIntent, getResources().getString(R.string.zvisionsIndiq));
        } else if (id == R.id.menu_settings) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Settings");
            }
            intent = new Intent(this, FanzhSacerdo.class);
        } else if (id == R.id.menu_ads) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Remove ads");
            }
            final String gratis = activityContext.getResources().getString(R.string.sdanesLordi);
            final String ads = activityContext.getResources().getString(R.string.ocroientSoixan);
            // The item opens DautresJerusa only when both resource strings are set. Otherwise
            // the tap is consumed without action.
            if (!gratis.equals("") && !ads.equals("")) {
                intent = new Intent(this, DautresJerusa.class);
            } else {
                return true;
            }
        } else if (id == R.id.menu_share) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Share app");
            }
            final Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ncoupeCommun));
            // The shared text ends with a store listing link built from this app's package name.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mvagabonMachir)
                    + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sharingIntent.setType("text/plain");
            intent = Intent.createChooser(sharingIntent, getResources().getString(R.string.kagissMirent));
        } else if (id == R.id.menu_store) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Store");
            }
            appSettings.openLink(activityContext, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Video");
            }
            appSettings.openLink(activityContext, "vid");
            return true;
        } else if (id == android.R.id.home) {
            // The up button acts like back, and the superclass then sees the same item.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Coming back to a stopped screen rebuilds it. The activity finishes and starts again with
        // the same intent, so onCreate reloads the chapters and reads the last chapter again.
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Font scale of the form 1.<fontSize>
        final String fontScaleText = "1." + fontSize + "f";
        // Example: fontSize 5 gives "1.5f", which parses as 1.5; fontSize 15 gives 1.15.
        // Float.parseFloat accepts the trailing f. fontSize must not be negative, or the text does
        // not parse.
        appSettings.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScaleText));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (adRequested) {
            InterstitialManager.INSTANCE.release();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
        // Only loader 112 is created here, and loaderId is not checked. No projection, selection
        // or arguments are passed. The book id goes in the sortOrder slot, so the rows returned
        // depend on how the provider behind chaptersUri reads it.
        return new CursorLoader(this,
                GloireToujour.getInstance().chaptersUri, null, null, null, String.valueOf(bookId));

    }
}
