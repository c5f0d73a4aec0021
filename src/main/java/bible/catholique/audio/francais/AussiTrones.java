/*
 * Shows the home grid of books and sends the user on to chapters and other screens. Each tab sets
 * currentUri to one of three book lists on GloireToujour.getInstance(). Loader 112 is then
 * restarted, onCreateLoader queries that URI, and onLoadFinished swaps the cursor into the grid
 * adapter, so currentUri must be set before any restart. The last tab and last tapped book are
 * kept in preferences, and lastBook plus the shared splitIndex decide where the grid scrolls. Menu
 * items, the back button and a pending "ExtraData" value open other screens or dialogs, and
 * onPause and onDestroy remove pending scrolls and dialogs.
 */
package bible.catholique.audio.francais;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import app.db.SwipeTouchListener;

import bible.catholique.audio.francais.activities.ChaptersActivity;
import bible.catholique.audio.francais.arreteeolivier.FanzhSacerdo;
import bible.catholique.audio.francais.arreteeolivier.GloireToujour;
import bible.catholique.audio.francais.pourritnauront.AussitoEmmenes;
import bible.catholique.audio.francais.pourritnauront.CouvriDompter;
import bible.catholique.audio.francais.pourritnauront.DautresJerusa;
import bible.catholique.audio.francais.pourritnauront.GrandeAuparav;
import bible.catholique.audio.francais.pourritnauront.PlaiesMalheur;

import adapters.BookCursorAdapter;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;

/**
 * Acts as its own loader callback: the loader reads currentUri when created, and its cursors feed
 * the adapter.
 */
public class AussiTrones extends BaseBibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Index in the full booksUri list where the booksNewUri list begins, parsed in onCreate and
     * used by selectTab to turn lastBook into a position in the tab being shown. It is static, so
     * every instance shares the last value parsed.
     */
    public static int splitIndex;

    /**
     * Holds this activity, used as the LoaderManager owner and for isFinishing checks before
     * showing dialogs or recreating.
     */
    private AppCompatActivity activity;
    /**
     * Screen name read from preferences in onCreate and acted on once in onResume, then set to
     * null so it is not acted on again.
     */
    private String extraData;
    private BookCursorAdapter.AdapterListener adapterListener;

    /**
     * Latest delayed scroll posted to the grid, so onPause and onDestroy can remove it before it
     * runs.
     */
    private Runnable scrollRunnable;
    /**
     * Kept as fields so onDestroy can dismiss whatever is still on screen.
     */
    private Dialog exitDialog, promoDialog, toolDialog;
    /**
     * nightMode mirrors the saved "modType" and drives the night menu title and toggle; lastBook
     * is read once in onCreate.
     */
    private int nightMode, fontSize, lastBook;
    private GridView bookGrid;
    /**
     * Created once in onCreate and reused by the click listeners, each of which calls apply after
     * its put.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * "nulo" stands for launches without a usable "Ref" extra; onCreate resets null or empty
     * values to it.
     */
    private String referrer = "nulo";
    private BookCursorAdapter adapter;
    /**
     * Book list the loader queries. clickAdjacentTab compares it by reference, so it must hold the
     * exact Uri objects taken from GloireToujour.getInstance().
     */
    private Uri currentUri;
    /**
     * Paired by index with viewIds: the cursor column "nombre" is bound to the tmepriExpose text
     * view in each grid cell.
     */
    private final String[] columnNames = new String[]{ "nombre" };
    private final int[] viewIds = new int[]{ bible.catholique.audio.francais.R.id.tmepriExpose };
    private TextView selectedBookView, titleView, tabOne, tabTwo, tabThree;

    /**
     * Highlights one tab, clears the other two, points currentUri at that tab's list and schedules
     * a scroll toward lastBook. It does not reload data, so the tab listeners call restartLoader
     * right after it. An unrecognised name falls into the default case and selects the first tab.
     */
    public void selectTab(String which, GridView gridView) {
        switch (which) {
            case "odonneleParlan":
            default:
                tabOne.setBackgroundResource(bible.catholique.audio.francais.R.drawable.honte_laute);
                tabThree.setBackgroundResource(0);
                tabTwo.setBackgroundResource(0);
                tabOne.setTextColor(getResources().getColor(bible.catholique.audio.francais.R.color.llechelAvanthi));
                tabThree.setTextColor(Color.WHITE);
                tabTwo.setTextColor(Color.WHITE);
                // The full list holds every book, so lastBook is used as the position unchanged.
                currentUri = GloireToujour.getInstance().booksUri;
                scrollToPosition(gridView, lastBook);
                break;
            case "vjustiHatezvo":
                tabThree.setBackgroundResource(bible.catholique.audio.francais.R.drawable.honte_laute);
                tabOne.setBackgroundResource(0);
                tabTwo.setBackgroundResource(0);
                tabOne.setTextColor(Color.WHITE);
                tabThree.setTextColor(getResources().getColor(bible.catholique.audio.francais.R.color.llechelAvanthi));
                tabTwo.setTextColor(Color.WHITE);
                currentUri = GloireToujour.getInstance().booksNewUri;
                // lastBook counts across the whole booksUri list, so this tab scrolls to lastBook
                // less splitIndex. With splitIndex 40 and lastBook 45 it scrolls to 5. A book
                // at or below splitIndex is not in this tab, so the grid goes to the top.
                if (lastBook > splitIndex) scrollToPosition(gridView, lastBook - splitIndex);
                else scrollToPosition(gridView, 0);
                break;
            case "efaisaitPille":
                tabTwo.setBackgroundResource(bible.catholique.audio.francais.R.drawable.honte_laute);
                tabThree.setBackgroundResource(0);
                tabOne.setBackgroundResource(0);
                tabOne.setTextColor(Color.WHITE);
                tabThree.setTextColor(Color.WHITE);
                tabTwo.setTextColor(getResources().getColor(bible.catholique.audio.francais.R.color.llechelAvanthi));
                currentUri = GloireToujour.getInstance().booksOldUri;
                // This mirrors the booksNewUri case. A lastBook above splitIndex is not in this
                // tab, so the grid goes to the top; otherwise the position is used unchanged.
                if (lastBook > splitIndex) scrollToPosition(gridView, 0);
                else scrollToPosition(gridView, lastBook);
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or closed cursor is ignored, so the grid keeps showing its previous rows.
        if (cursor != null && !cursor.isClosed()) adapter.swapCursor(cursor);
    }

    /**
     * Posts the scroll to run 500 ms later on the grid's thread, replacing the stored runnable so
     * only the newest can be removed. Position 0 or less does nothing. For position 5 it selects
     * index 4 and then smooth-scrolls to put index 3 at the top over 120 ms, so the entry before
     * the target stays in view.
     */
    public void scrollToPosition(GridView gridView, int position) {
        if (gridView != null) {
            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    if (position > 0) {
                        gridView.setSelection(position - 1);
                        gridView.smoothScrollToPositionFromTop(position - 2,0, 120);
                    }
                }
            };
            gridView.postDelayed(scrollRunnable, 500);
        }
    }

    /**
     * Moves to the neighbouring tab by clicking it, so the tab's own listener saves lastTab,
     * selects it and restarts the loader. "next" cycles booksUri, booksOldUri, booksNewUri, back
     * to booksUri, and "prev" goes the other way. Another string, or a currentUri matching none of
     * the three, does nothing.
     */
    public void clickAdjacentTab(String which) {
        switch (which) {
            case "next":
                if (currentUri == GloireToujour.getInstance().booksUri)         tabTwo.performClick();
                else if (currentUri == GloireToujour.getInstance().booksOldUri) tabThree.performClick();
                else if (currentUri == GloireToujour.getInstance().booksNewUri) tabOne.performClick();
                break;
            case "prev":
                if (currentUri == GloireToujour.getInstance().booksUri)         tabThree.performClick();
                else if (currentUri == GloireToujour.getInstance().booksOldUri) tabOne.performClick();
                else if (currentUri == GloireToujour.getInstance().booksNewUri) tabTwo.performClick();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Puts a null cursor in the adapter and closes the one it held, since the loader's data
        // must not be used after a reset. The adapter check covers a reset before the adapter
        // exists.
        if (adapter == null) return;
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) cursor.close();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super: it builds a fresh exit dialog on each press, replacing the
        // field, and the activity only ends through its Yes or More buttons.
        exitDialog = new Dialog(this, bible.catholique.audio.francais.R.style.popupRationaleStyle);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(bible.catholique.audio.francais.R.layout.crainte_appor, null);
        Button yesButton = layout.findViewById(bible.catholique.audio.francais.R.id.yes);
        Button moreButton = layout.findViewById(bible.catholique.audio.francais.R.id.more);
        Button noButton = layout.findViewById(bible.catholique.audio.francais.R.id.no);
        ImageView close = layout.findViewById(bible.catholique.audio.francais.R.id.ograndesAvaie);
        exitDialog.setContentView(layout);

        // Showing a dialog on a finishing activity would fail, so it is shown only while the
        // activity is alive. The listeners below are attached either way.
        if (activity != null && !activity.isFinishing()) exitDialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();
                // Foreground mode is switched off before finishAffinity closes every activity of
                // this task's affinity.
                appSettings.setForegroundMode(getApplicationContext(), false);
                finishAffinity();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                exitDialog.cancel();
                if (eventLogger != null) eventLogger.logEvent(activityContext, "Exit menu", "Button", "More");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the link held in the depaulVivre string resource with whatever app handles
                // ACTION_VIEW, then leaves the app the same way as Yes.
                intent.setData(Uri.parse(getString(bible.catholique.audio.francais.R.string.depaulVivre)));
                startActivity(intent);
                appSettings.setForegroundMode(getApplicationContext(), false);
                finishAffinity();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No only closes the dialog and keeps the app open.
                exitDialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitDialog != null) exitDialog.dismiss();
            }
        });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedData) {
        // The layout must be set before any findViewById below, or each lookup returns null.
        super.onCreate(savedData);
        setContentView(bible.catholique.audio.francais.R.layout.pendant_metabl);
        // Assigned early because the permission checks and dialog guards below read activity.
        activity = this;
        appSettings.applyWindowStyle(activityContext, getWindow());
        tabOne = findViewById(bible.catholique.audio.francais.R.id.odonneleParlan);
        tabTwo = findViewById(bible.catholique.audio.francais.R.id.efaisaitPille);
        tabThree = findViewById(bible.catholique.audio.francais.R.id.vjustiHatezvo);
        // splitIndex is parsed from a string resource and marks where the booksNewUri list
        // starts within booksUri. A non-numeric value throws here.
        splitIndex = Integer.parseInt(activityContext.getString(bible.catholique.audio.francais.R.string.kplacesFlute));

        LinearLayout tabLayout = findViewById(bible.catholique.audio.francais.R.id.tgedeonCorps);
        // The tab row is hidden when splitIndex is below 30, but swipes on the grid still switch
        // tabs.
        if (splitIndex < 30) tabLayout.setVisibility(View.GONE);
        // Two stores are read: mainPrefs for "verTime" and the permission flags, and the inherited
        // prefs for the other keys.
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SidonieVillage.textKey = prefs.getString("blequelPommes", "DEFAULT");
        // The default font size is parsed from a string resource, so that resource must hold an
        // integer.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(activityContext.getString(bible.catholique.audio.francais.R.string.apartageGemisse)));
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "odonneleParlan");
        int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        nightMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        // Expected in "H:M" form; the alarm setup below splits it on ':'.
        String time = mainPrefs.getString("verTime", appSettings.getDefaultVerseTime());
        extraData = prefs.getString("ExtraData", "");
        int rateMeNow = prefs.getInt("rateMeNow", 0);
        int rateMeTool = prefs.getInt("rateMeTool", 0);

        // Check permissions and store them in preferences, no reaction for user
        boolean hasLocationPerm = (EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION));
        boolean hasPhoneStatePerm = (EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE));
        // Overlay permission exists only from API 23 (M), so older versions record false.
        boolean hasOverlayPerm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(activityContext));

        mainPrefs.edit().putBoolean("pref_perm_location", hasLocationPerm).apply();
        mainPrefs.edit().putBoolean("pref_perm_state", hasPhoneStatePerm).apply();
        mainPrefs.edit().putBoolean("pref_perm_overlay", hasOverlayPerm).apply();

        // Load default preferences
        PreferenceManager.setDefaultValues(this, bible.catholique.audio.francais.R.xml.pref, false);
        prefsEditor = prefs.edit();

        // Set Night Mode
        AppCompatDelegate.setDefaultNightMode(nightMode);

        // Get extras
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) { referrer = extras.getString("Ref"); }
        // getString returns null when "Ref" is absent, so both null and empty fall back to "nulo".
        if (referrer == null || referrer.isEmpty()) referrer = "nulo";
        appSettings.initServices(activityContext.getApplicationContext());
        appSettings.initAds(activityContext.getApplicationContext());
        if (eventLogger != null) eventLogger.logScreen(this, "Home");

        // Only launches from the splash or intro screen count as a run, so returning from other
        // screens does not raise numRun.
        if (referrer.equals("Splash") || referrer.equals("IntroActivity")) {
            // Show promo dialog and tool dialog if necessary
            numRun++;
            prefs.edit().putInt("numRun", numRun).apply();
            // The daily alarm is set once: isAlarm becomes 1 afterwards, and only while
            // wpreparaLorient is "1". A verTime of "07:05" gives hour 7 and minutes 5 and is
            // passed as "7:5". A value without ':' throws here.
            if (isAlarm == 0 && getResources().getString(bible.catholique.audio.francais.R.string.wpreparaLorient).equals("1")) {
                String[] timeParts = time.split(":");
                int hour = Integer.parseInt(timeParts[0]);
                int minutes = Integer.parseInt(timeParts[1]);
                appSettings.setAlarm(1, hour + ":" + minutes, activityContext, "day", "couperpeg.SalomTerri", 1, "verTime");
                prefs.edit().putInt("isAlarm", 1).apply();
            }
            // While rateMeTool is 0, the tool notice appears on every even run from the second on:
            // runs 2, 4, 6 and so on.
            if (rateMeTool == 0 && numRun >= 2 && numRun % 2 == 0) {
                // Setup Tool Notice
                toolDialog = appSettings.showNoticeDialog(activityContext, "tool");
            }
            // While rateMeNow is 0, the promo is offered only on these run counts, and only when
            // canShowPromo agrees and an event logger exists.
            if (rateMeNow == 0 && (numRun == 3 || numRun == 5 || numRun == 7 || numRun == 11 || numRun == 15
                    || numRun == 19 || numRun == 23 || numRun == 27 || numRun == 33 || numRun == 39 || numRun == 45)) {
                if (appSettings.canShowPromo(activityContext)) {
                    // Setup Rate Us Notice if applicable
                    if (referrer != null && eventLogger != null) {
                        promoDialog = appSettings.showPromoDialog(activityContext, this);
                    }
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            @SuppressLint("InflateParams")
            View customView = LayoutInflater.from(this).inflate(bible.catholique.audio.francais.R.layout.doutra_macons, null);
            titleView = customView.findViewById(bible.catholique.audio.francais.R.id.ireprochLegypte);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0f);
            titleView.setText(getResources().getString(bible.catholique.audio.francais.R.string.qsoientIthamar));
        }

        // Adding cursor to gridview
        bookGrid = findViewById(bible.catholique.audio.francais.R.id.pchoisiQnbyi);
        bookGrid.setTextFilterEnabled(true);
        bookGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The saved tab is selected before initLoader, so onCreateLoader sees that tab's URI
        // rather than falling back to booksUri.
        selectTab(lastTab, bookGrid);
        // Id 112 is shared with every restartLoader call in the tab listeners, so a restart
        // replaces this same loader.
        LoaderManager.getInstance(activity).initLoader(112, null, this);
        // Starts with no cursor. Rows arrive through onLoadFinished, and the content observer flag
        // refreshes the grid when the data under the cursor changes.
        adapter = new BookCursorAdapter(activityContext, bible.catholique.audio.francais.R.layout.vivant_mechan, null, columnNames, viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            // This is empty on purpose
        };
        bookGrid.setAdapter(adapter);

        // Bind Listeners
        tabOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.smoothScrollTop(bookGrid, 1000);
                prefsEditor.putString("lastTab", "odonneleParlan").apply();
                selectTab("odonneleParlan", bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, AussiTrones.this);
            }
        });
        tabTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                appSettings.smoothScrollTop(bookGrid, 1000);
                prefsEditor.putString("lastTab", "efaisaitPille").apply();
                selectTab("efaisaitPille", bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, AussiTrones.this);
            }
        });
        tabThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                appSettings.smoothScrollTop(bookGrid, 1000);
                prefsEditor.putString("lastTab", "vjustiHatezvo").apply();
                selectTab("vjustiHatezvo", bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, AussiTrones.this);
            }
        });
        // Saves the tapped row id as "lastBook" and passes it with the shown name to the chapters
        // screen. The lastBook field here is not updated, so scroll targets use the new value only
        // after onCreate runs again.
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedBookView = view.findViewById(bible.catholique.audio.francais.R.id.tmepriExpose);
                String bookName = selectedBookView.getText().toString();
                // A CursorAdapter's item id is the row's _id column, narrowed to int for storage.
                prefsEditor.putInt("lastBook", (int) id);
                prefsEditor.apply();
                view.setSelected(true);
                Intent intent = new Intent(AussiTrones.this, ChaptersActivity.class);
                intent.putExtra("Book", (int) id);
                intent.putExtra("BookName", bookName);
                startActivity(intent);
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an event logger the title tap does nothing.
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Home title", "Click", "Play");
                    promoDialog = appSettings.showPromoDialog(activityContext, AussiTrones.this);
                }
            }
        });

        // A right swipe goes to the previous tab and a left swipe to the next one, through
        // clickAdjacentTab.
        bookGrid.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight() { clickAdjacentTab("prev"); }
            @Override
            public void onSwipeLeft() { clickAdjacentTab("next"); }
        });

        appSettings.logAppStart(SidonieVillage.getAppContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Store and video items are hidden when their features are off. In night mode the night
        // item gets the rcentsPubliqu title.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(bible.catholique.audio.francais.R.menu.felic_jerus, menu);
        MenuItem nightItem = menu.findItem(bible.catholique.audio.francais.R.id.menu_night);
        MenuItem storeItem = menu.findItem(bible.catholique.audio.francais.R.id.menu_store);
        MenuItem videoItem = menu.findItem(bible.catholique.audio.francais.R.id.menu_video);
        if (!appSettings.isFeatureEnabled(activityContext, "str")) storeItem.setVisible(false);
        if (!appSettings.isFeatureEnabled(activityContext, "vid")) videoItem.setVisible(false);
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) nightItem.setTitle(getResources().getString(bible.catholique.audio.francais.R.string.rcentsPubliqu));
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending scrolls, open dialogs and the adapter's cursor, then empties "ExtraData"
        // in the "BiblePreferences" store so a later launch does not reopen a screen.
        appSettings.setActive(false, this);
        extraData = null;
        if (bookGrid != null) bookGrid.setAdapter(null);
        if (adapter != null) adapter.swapCursor(null);
        if (adapterListener != null) adapterListener = null;
        if (exitDialog != null) { exitDialog.dismiss(); exitDialog.cancel(); }
        if (promoDialog != null) { promoDialog.dismiss(); promoDialog.cancel(); }
        if (toolDialog != null) { toolDialog.dismiss(); toolDialog.cancel(); }
        if (bookGrid != null && scrollRunnable != null) { bookGrid.removeCallbacks(scrollRunnable); }
        Context appContext = getApplicationContext();
        // MODE_MULTI_PROCESS opens the store in multi-process mode.
        SharedPreferences storePrefs = appContext.getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS);
        storePrefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each branch either returns early or sets intent, and the single startActivity at the end
        // launches it.
        int id = item.getItemId();
        if (id == bible.catholique.audio.francais.R.id.menu_fav) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Favorites");
            intent = new Intent(this, CouvriDompter.class);
        } else if (id == bible.catholique.audio.francais.R.id.menu_notes) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Notes");
            intent = new Intent(this, AussitoEmmenes.class);
        } else if (id == bible.catholique.audio.francais.R.id.menu_high) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Marked");
            intent = new Intent(this, PlaiesMalheur.class);
        } else if (id == bible.catholique.audio.francais.R.id.menu_daily) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Daily");
            intent = new Intent(this, GrandeAuparav.class);
            // Reads the daily list by position: 0 chapter count, 1 verse text, 2 book id, 3 book
            // name, 4 verse number, 5 chapter number, 7 background id; index 6 is not read. An
            // empty list opens the screen without extras, and a non-empty one needs at least eight
            // entries with numbers where parsed.
            ArrayList<String> dailyData = appSettings.getDailyVerseData(activityContext);
            int chapterTotal, bookId, verseNumber, chapterNumber, backgroundId;
            String verseText, bookName;
            if (dailyData.size() > 0) {
                chapterTotal = Integer.parseInt(dailyData.get(0));
                verseText = dailyData.get(1);
                bookId = Integer.parseInt(dailyData.get(2));
                bookName = dailyData.get(3);
                verseNumber = Integer.parseInt(dailyData.get(4));
                chapterNumber = Integer.parseInt(dailyData.get(5));
                backgroundId = Integer.parseInt(dailyData.get(7));
                intent.putExtra("ChapQuant", chapterTotal);
                intent.putExtra("v_text", verseText);
                intent.putExtra("b_name", bookName);
                intent.putExtra("v_number", verseNumber);
                intent.putExtra("c_number", chapterNumber);
                intent.putExtra("b_id", bookId);
                intent.putExtra("imgBg", backgroundId);
                intent.putExtra("from", "daily");
            }
        } else if (id == bible.catholique.audio.francais.R.id.menu_random) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Chapter menu", "Click", "Random");
            intent = new Intent(this, GrandeAuparav.class);
        } else if (id == bible.catholique.audio.francais.R.id.menu_night) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Night");
            // MODE_NIGHT_NO becomes MODE_NIGHT_YES, and any other mode MODE_NIGHT_NO. The choice is
            // saved before recreate so the new instance reads it back in onCreate.
            if (nightMode != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            }
            prefs.edit().putInt("modType", nightMode).apply();
            // recreate rebuilds the activity so the new night mode takes effect.
            if (activity != null && !activity.isFinishing()) { activity.recreate(); }
            return true;
        } else if (id == bible.catholique.audio.francais.R.id.menu_rateus) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Rate Us");
            appSettings.rateApp(activityContext);
            return true;
        } else if (id == bible.catholique.audio.francais.R.id.menu_more) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "More apps");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(bible.catholique.audio.francais.R.string.depaulVivre)));
        } else if (id == bible.catholique.audio.francais.R.id.menu_feedback) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Feedback");
            Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
            String subject = getResources().getString(bible.catholique.audio.francais.R.string.rsurentSembl) + ": " + getPackageName();
            feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getResources().getString(bible.catholique.audio.francais.R.string.linnomNetend) });
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            feedbackIntent.setType("message/rfc822");
            intent = Intent.createChooser(feedbackIntent, getResources().getString(bible.catholique.audio.francais.R.string.zvisionsIndiq));
        } else if (id == bible.catholique.audio.francais.R.id.menu_settings) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Settings");
            intent = new Intent(this, FanzhSacerdo.class);
        } else if (id == bible.catholique.audio.francais.R.id.menu_ads) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Remove ads");
            // The remove-ads screen opens only when both of these string resources are non-empty;
            // otherwise the click is consumed.
            if (getResources().getString(bible.catholique.audio.francais.R.string.sdanesLordi).equals("")) return true;
            if (getResources().getString(bible.catholique.audio.francais.R.string.ocroientSoixan).equals("")) return true;
            intent = new Intent(this, DautresJerusa.class);
        } else if (id == bible.catholique.audio.francais.R.id.menu_share) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Share app");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The shared text ends with a store page link built from this app's package name.
            String message = getResources().getString(bible.catholique.audio.francais.R.string.mvagabonMachir) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(bible.catholique.audio.francais.R.string.ncoupeCommun));
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("text/plain");
            intent = Intent.createChooser(shareIntent, getResources().getString(bible.catholique.audio.francais.R.string.kagissMirent));
        } else if (id == bible.catholique.audio.francais.R.id.menu_store) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Store");
            appSettings.openLink(activityContext, "str");
            return true;
        } else if (id == bible.catholique.audio.francais.R.id.menu_video) {
            if (eventLogger != null) eventLogger.logEvent(activityContext, "Home menu", "Click", "Video");
            appSettings.openLink(activityContext, "vid");
            return true;
        } else {
            // Unknown items are consumed without action. Every branch that reaches startActivity
            // has assigned intent.
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes a pending scroll so it does not run while the screen is not in front.
        if (bookGrid != null && scrollRunnable != null) { bookGrid.removeCallbacks(scrollRunnable); }
    }

    @Override
    public void onResume() {
        super.onResume();
        // finish does not return early, so the rest of onResume still runs after it.
        if (appSettings.shouldFinish(this)) finish();

        // Builds the scale as text: fontSize 2 gives "1.2f", read as 1.2, and fontSize 15 gives
        // "1.15f", read as 1.15. Float.parseFloat accepts the trailing f, but a negative fontSize
        // makes the text unparseable and throws.
        String fontScaleText = "1." + fontSize + "f";
        Configuration config = getResources().getConfiguration();
        appSettings.applyFontScale(this, config, Float.parseFloat(fontScaleText));

        Intent intent = null;
        // Opens the screen named by extraData at most once. After a launch the field and the saved
        // value are both cleared. An unknown name leaves intent null and keeps extraData.
        if (extraData != null && !extraData.equals("")) {

            switch (extraData) {
                case "Notes":
                    intent = new Intent(activityContext, AussitoEmmenes.class);
                    break;
                case "Daily":
                    intent = new Intent(activityContext, GrandeAuparav.class);
                    ArrayList<String> dailyData = appSettings.getDailyVerseData(activityContext);
                    int chapterTotal, bookId, verseNumber, chapterNumber, backgroundId;
                    String verseText, bookName;
                    // Uses the same list layout as the daily menu item: entries 0 to 5 and 7, with
                    // numbers parsed from their text.
                    if (dailyData.size() > 0) {
                        chapterTotal = Integer.parseInt(dailyData.get(0));
                        verseText = dailyData.get(1);
                        bookId = Integer.parseInt(dailyData.get(2));
                        bookName = dailyData.get(3);
                        verseNumber = Integer.parseInt(dailyData.get(4));
                        chapterNumber = Integer.parseInt(dailyData.get(5));
                        backgroundId = Integer.parseInt(dailyData.get(7));
                        intent.putExtra("ChapQuant", chapterTotal);
                        intent.putExtra("v_text", verseText);
                        intent.putExtra("b_name", bookName);
                        intent.putExtra("v_number", verseNumber);
                        intent.putExtra("c_number", chapterNumber);
                        intent.putExtra("b_id", bookId);
                        intent.putExtra("imgBg", backgroundId);
                        intent.putExtra("from", "daily");
                    }
                    break;
                case "Random":
                    intent = new Intent(activityContext, GrandeAuparav.class);
                    break;
                case "Settings":
                    intent = new Intent(activityContext, FanzhSacerdo.class);
                    break;
                case "Favorites":
                    intent = new Intent(activityContext, CouvriDompter.class);
                    break;
            }
            if (intent != null) {
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();
                // NEW_TASK is added to every screen launched from here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ends the activity on start when appSettings reports it should finish.
        if (appSettings.shouldFinish(this)) finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Ignores loaderId and args. With no tab chosen yet it falls back to the full list, and
        // the query has no projection, selection or sort order.
        if (currentUri == null) currentUri = GloireToujour.getInstance().booksUri;
        return new CursorLoader(activity, currentUri, null, null, null, null);
    }
}
