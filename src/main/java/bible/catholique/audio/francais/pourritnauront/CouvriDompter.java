/*
 * Lists the verses returned by a favorites content URI, each with its highlight colour, optional
 * commentary and note text, and share buttons, under a large title header. onCreate builds the
 * list, the adapter and a loading overlay and starts loader 112; onLoadFinished swaps the loaded
 * cursor into the adapter, and each action that changes data (favorite toggle, mark, highlight,
 * new intent) restarts that same loader so the list redraws. Long-press or a row's menu button
 * opens a context menu whose handlers read the row's ViewHolder and the cursor row at list
 * position minus one, because the header takes position 0. Highlighting an unmarked verse stores
 * its details in SharedPreferences and opens a bottom sheet, whose click handler straiteeRegne
 * reads them back. Lifecycle methods dismiss the sheet on pause and release the adapter, cursor
 * and note editor on destroy.
 */
package bible.catholique.audio.francais.pourritnauront;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import adapters.NotesAdapter;
import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.BaseBibleActivity;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.arreteeolivier.FanzhSacerdo;
import bible.catholique.audio.francais.arreteeolivier.GloireToujour;
import notes.NoteStore;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The activity is its own LoaderCallbacks, so every restartLoader call here with id 112 feeds the
 * same onCreateLoader, onLoadFinished and onLoaderReset below.
 */
public class CouvriDompter extends BaseBibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Background colour of an unmarked row. getView paints unmarked rows with it, and
     * onCreateContextMenu compares a row's colour against it to choose the mark item's title, so
     * both must keep using this one value.
     */
    private int defaultColor;
    /**
     * Adapter created in onCreate with no cursor; it receives one only through swapCursor in
     * onLoadFinished.
     */
    private NotesAdapter verseAdapter;
    private TextView headerText;
    private ListView verseList;
    /**
     * Cursor last taken from the adapter; refreshed in getView and in onContextItemSelected, and
     * closed in onDestroy.
     */
    private Cursor cursor;
    /**
     * Read once in onCreate, turned into a font scale on each onResume.
     */
    private int fontSize;
    /**
     * Holder of the most recently bound row, overwritten by every getView call; the context-menu
     * handlers use the holder of their own target row instead.
     */
    private NotesAdapter.ViewHolder currentHolder;
    private AppCompatActivity activity;
    /**
     * List position from the caller's "Ver" extra; 0, which is also what getInt returns when the
     * extra is missing, means no scrolling.
     */
    private int scrollToPosition;
    /**
     * Highlight sheet opened by showHighlightSheet; dismissed and nulled in onPause, onDestroy and
     * at the start of straiteeRegne.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Overlay holding a spinner, laid over the whole content frame until the first load finishes.
     */
    private RelativeLayout loadingContainer;
    private ViewGroup rootView;
    /**
     * Set to true by the note actions of both the context menu and the highlight sheet; nothing
     * sets it back to false.
     */
    private boolean noteAdded;

    /**
     * Cursor column names paired by index with layoutIds below: column i goes with view id i, so
     * both arrays must keep the same length and order.
     */
    String[] columnNames = {"texto", "numero", "capitulo"};
    int[] layoutIds = {R.id.fexciteVolon, R.id.imisericAttent, R.id.penvoyeVendan};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paturag_lhomme);

        // Resets the static counter held in SidonieVillage each time this screen is created.
        SidonieVillage.tickCount = 0;

        activity = this;
        // Apply the theme from preferences to the window
        appSettings.applyWindowStyle(activityContext, this.getWindow());

        // Set Toolbar
        ActionBar actionBar = getSupportActionBar();
        // The custom title view, and with it headerText, is created only when the theme supplies
        // an action bar; the setText call further down needs headerText to be set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // get custom view
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent; setCustomView then places it in the action bar in place
            // of the hidden default title.
            View customView = inflater.inflate(R.layout.doutra_macons, null);
            headerText = customView
                    .findViewById(R.id.ireprochLegypte);

            // set custom view
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // eventLogger may be null, so every logging call in this class is guarded the same way.
        if (eventLogger != null) {
            eventLogger.logScreen(this, "Favorites");
        }

        headerText.setText(this.getResources().getString(R.string.mtrembleVxinq));

        // The default font size comes from a string resource parsed with Integer.parseInt, so that
        // resource must hold digits only.
        fontSize = prefs.getInt("fontSize",
                Integer.parseInt(activityContext.getString(R.string.apartageGemisse)));

        // Stored in the static field so getView can pass the same key to formatText for every row.
        SidonieVillage.textKey = prefs.getString("blequelPommes", "DEFAULT");

        // Loader id 112 is reused by every restartLoader call in this class; forceLoad makes the
        // CursorLoader start its query now.
        LoaderManager.getInstance(this).initLoader(112, null, this)
                .forceLoad();

        // Read once here so row painting and the context menu's colour comparison use the same
        // integer.
        defaultColor = this.getResources().getColor(R.color.uparfaNaatio);

        // The content frame is the parent of the loading overlay and the anchor for every snackbar
        // shown here.
        rootView = findViewById(android.R.id.content);

        // Get verse position passed by the caller
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            scrollToPosition = extras.getInt("Ver");
        }

        // Init ListView controls
        verseList = findViewById(R.id.qarracNourri);

        // Single choice mode lets a tapped row stay selected after the reload started by the item
        // click listener.
        verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        loadingContainer = new RelativeLayout(CouvriDompter.this);
        loadingContainer
                .setBackgroundColor(getResources().getColor(R.color.uparfaNaatio));

        ProgressBar loadingAnimation = new ProgressBar(CouvriDompter.this, null,
                android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams pbParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingAnimation.setLayoutParams(pbParams);
        loadingAnimation.setIndeterminate(true);
        // setEmptyView does not add the spinner to the layout; it becomes visible through the
        // overlay it is placed in below, which onLoadFinished hides.
        verseList.setEmptyView(loadingAnimation);

        // The spinner sits centred in a 100 by 100 box inside the overlay, and the overlay covers
        // the whole content frame.
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(100, 100);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingContainer.addView(loadingAnimation, loadingParams);

        rootView.addView(loadingContainer);

        // Large title row added as a non-selectable list header; it takes list position 0, so
        // every adapter-view position in this class is one more than the matching cursor row.
        TextView headerView = new TextView(this);
        headerView.setText(this.getResources().getString(R.string.mtrembleVxinq));
        headerView.setTextSize(34);
        headerView.setTextColor(getResources().getColor(R.color.ylientOuvrir));
        headerView.setPadding(appSettings.dpToPx(activityContext, 15),
                appSettings.dpToPx(activityContext, 15), 0,
                appSettings.dpToPx(activityContext, 15));
        headerView.setGravity(Gravity.START);

        // The cast assumes any existing params are AbsListView params; a new TextView normally has
        // none, so the else branch builds them with full width and wrapped height.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerView.getLayoutParams();

        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        headerView.setLayoutParams(params);
        // Passing false keeps the header out of item clicks and selection, so taps on it never
        // reach the item click listener.
        verseList.addHeaderView(headerView, null, false);

        // Anonymous subclass: the base adapter builds the row and its ViewHolder, then getView
        // restyles it from the cursor and the database and wires its three click handlers.
        verseAdapter = new NotesAdapter(this, R.layout.neanmoi_connais, null, columnNames,
                layoutIds, 0, 0) {
            public View getView(int position, View convertView, ViewGroup parent) {

                // Keeps the shared cursor field in step with whatever cursor the adapter holds
                // now, including one swapped in by a reload.
                cursor = getCursor();

                // The reads of mark and libro below use the cursor's current row without moving
                // it.
                View row = super.getView(position, convertView, parent);
                currentHolder = (NotesAdapter.ViewHolder) row.getTag();

                // The holder's views are copied into finals so the click listeners created below
                // can use them.
                final TextView verseTextView = currentHolder.verseText;
                final TextView verseNumberView = currentHolder.verseNumber;
                final TextView chapterNumberView = currentHolder.chapterNumber;
                final TextView bookNameView = currentHolder.bookName;
                final TextView commentaryView = currentHolder.commentaryText;
                final TextView noteView = currentHolder.noteText;
                final ImageView menuButton = currentHolder.menuButton;
                final ImageView shareButton = currentHolder.shareButton;

                // Chapter and verse numbers are read back from the row's views and must be plain
                // integers for the parseInt calls below.
                String chapterNumberText = chapterNumberView.getText().toString();
                final String verseNumberText = verseNumberView.getText().toString();
                String verseText = appSettings.formatText(verseTextView.getText().toString(),
                        SidonieVillage.textKey);
                // getColumnIndexOrThrow throws if the favorites cursor lacks a mark or libro
                // column.
                String markValue = cursor.getString(
                        cursor.getColumnIndexOrThrow("mark"));

                final int chapterNumber = Integer.parseInt(chapterNumberText);
                final int verseNumber = Integer.parseInt(verseNumberText);
                final int bookId = Integer
                        .parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // The book id is mapped to a book number for the commentary and note lookups,
                // while the id itself is kept for opening the chapter and counting its chapters.
                final int bookNumber = database.getBookNumberById(bookId);
                final String bookName = database.getBookName(bookId);

                // formatText output is rendered as HTML, so any markup it returns shows as styling
                // rather than as text.
                verseTextView.setText(Html.fromHtml(verseText));

                bookNameView.setText(bookName);
                // Example: chapter text "3" is displayed as "3:"; onContextItemSelected strips the
                // colon back off before parsing it.
                chapterNumberView.setText(String.format("%s:", chapterNumberText));
                int markIndex = Integer.parseInt(markValue);

                // A mark value of "0" means the verse has no highlight. Any other value is an
                // index that getMarkName turns into a theme color. The value must parse as
                // an integer even when it is "0".
                if (!markValue.equals("0")) {
                    // Example: a mark of "2" calls getMarkName(2), and resolveColor turns that
                    // name into the colour painted on the row.
                    row.setBackgroundColor(appSettings.resolveColor(activityContext,
                            appSettings.getMarkName(markIndex)));

                    // The alternate icon and text colors for marked rows apply only in night mode.
                    if (prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES) {
                        shareButton.setColorFilter(
                                activityContext.getResources().getColor(R.color.jrejouiDellem));
                        menuButton.setColorFilter(
                                activityContext.getResources().getColor(R.color.llechelAvanthi));
                        chapterNumberView.setTextColor(activityContext.getResources()
                                .getColor(R.color.llechelAvanthi));
                        verseNumberView.setTextColor(activityContext.getResources()
                                .getColor(R.color.llechelAvanthi));
                        bookNameView.setTextColor(activityContext.getResources()
                                .getColor(R.color.llechelAvanthi));
                    }

                } else {
                    // Unmarked rows set every colour explicitly, because a row view handed back
                    // through convertView may still carry a marked row's styling.
                    row.setBackgroundColor(defaultColor);
                    shareButton.setColorFilter(
                            activityContext.getResources().getColor(R.color.jincliJosue));
                    menuButton.setColorFilter(
                            activityContext.getResources().getColor(R.color.ylientOuvrir));
                    chapterNumberView.setTextColor(
                            activityContext.getResources().getColor(R.color.jrejouiDellem));
                    verseNumberView.setTextColor(
                            activityContext.getResources().getColor(R.color.jrejouiDellem));
                    bookNameView.setTextColor(
                            activityContext.getResources().getColor(R.color.jrejouiDellem));

                }

                // A string resource equal to "1" switches the commentary lookup on; any other
                // value hides the commentary view without querying.
                if (getResources().getString(R.string.ieladaEmpress).equals("1")) {
                    String commentary = database.getCommentary(bookNumber, chapterNumber, verseNumber);

                    if (commentary != null) {
                        commentaryView.setVisibility(View.VISIBLE);
                        commentaryView.setText(Html.fromHtml(commentary));
                    } else {
                        // The text is cleared, not only hidden, because onCreateContextMenu reads
                        // this view's text to decide whether to offer the commentary copy item.
                        commentaryView.setVisibility(View.GONE);
                        commentaryView.setText("");
                    }
                } else {
                    commentaryView.setVisibility(View.GONE);
                    commentaryView.setText("");
                }

                // A second resource flag with the same "1" rule gates the note lookup.
                if (getResources().getString(R.string.ylargeurRempl).equals("1")) {
                    String note = database.getNote(bookNumber, chapterNumber, verseNumber);

                    if (note != null) {
                        noteView.setVisibility(View.VISIBLE);
                        // Only the part before the first '|' is shown: a stored note "Grace|extra"
                        // displays as "Grace", and a note with no '|' shows whole.
                        noteView.setText(note.split("\\|")[0]);
                    } else {
                        noteView.setVisibility(View.GONE);
                        // Cleared for the same reason as the commentary: the context menu offers
                        // the note copy item only when this text is not empty.
                        noteView.setText("");
                    }
                } else {
                    noteView.setVisibility(View.GONE);
                    noteView.setText("");
                }

                // Tapping the row opens the verse in its chapter; the chapter count is fetched at
                // click time, not while binding.
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int chapterCount = database.getChapterCount(bookId);

                        appSettings.openChapter(activityContext, bookName, chapterNumber, bookId, verseNumber, chapterCount, 0);

                    }
                });

                // showContextMenu from the button travels up to the list registered below, which
                // builds AdapterContextMenuInfo for the row containing the button.
                menuButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This share uses the formatted verse string from binding time, while the
                        // context-menu share uses the text already displayed in the row.
                        String shareFacebook = appSettings
                                .buildShareText(activityContext, "FB",
                                        bookName, chapterNumberText, verseNumberText,
                                        verseText);

                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext, "Verse", "Menu",
                                    "Facebook");
                        }
                        // The quote carries the verse text and the content URL points at this
                        // app's store listing, with the package name used both as the id and as
                        // the referrer term.
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareFacebook)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getPackageName()
                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                        + getPackageName()))
                                .build();

                        ShareDialog dialog = new ShareDialog(
                                CouvriDompter.this);
                        dialog.show(content);
                    }
                });

                return row;
            }
        };

        // Registering the list routes long-presses and openContextMenu calls on its rows to
        // onCreateContextMenu with AdapterContextMenuInfo.
        registerForContextMenu(verseList);

        verseList.setAdapter(verseAdapter);
        verseList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                view.setSelected(true);
                LoaderManager.getInstance(activity).restartLoader(112, null, CouvriDompter.this);
            }
        });

        if (scrollToPosition != 0) {
            // Posted so the selection is applied after the current pass of the main thread instead
            // of during onCreate.
            verseList.post(new Runnable() {
                @Override
                public void run() {

                    verseList.setSelection(scrollToPosition);
                }
            });
        }

    }

    /**
     * Builds the verse menu for one row: item visibility and titles depend on the row's commentary
     * and note text, whether the verse is a favorite, its background colour and the network state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.entrer_disrae, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whatsapp = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copyCommentary = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);

        // The cast holds because the menu is registered on a ListView; targetView is the row,
        // whose tag is the ViewHolder read here.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final LinearLayout row = (LinearLayout) info.targetView;
        NotesAdapter.ViewHolder holder = (NotesAdapter.ViewHolder) row.getTag();

        final TextView commentaryView = holder.commentaryText;
        final TextView noteView = holder.noteText;

        // info.id is the adapter's row id, used as the verse key for the favorite lookup here and
        // for every database call in onContextItemSelected.
        String verseId = String.valueOf(info.id);
        String commentaryText = String.valueOf(commentaryView.getText());
        String noteText = String.valueOf(noteView.getText());

        // The listen item is hidden on every row of this screen.
        listen.setVisible(false);

        // With the commentary flag off, the copy item is hidden even before the text check below.
        if (getResources().getString(R.string.ieladaEmpress).equals("0")) {
            copyCommentary.setVisible(false);
        }

        // Also hidden when the shown commentary is empty or equals the vtorrentCompati resource
        // text.
        if (commentaryText.equals("") || commentaryText.contentEquals(
                activityContext.getResources().getText(R.string.vtorrentCompati))) {
            copyCommentary.setVisible(false);
        }

        if (getResources().getString(R.string.ylargeurRempl).equals("0")) {
            note.setVisible(false);
        } else {
            // A real note changes the note item's title and adds item 7777 at order 9;
            // onContextItemSelected copies the note text when 7777 is chosen.
            if (!noteText.equals("") && !noteText.contentEquals(activityContext
                    .getResources().getText(R.string.bbethelEpreuve))) {
                note.setTitle(getResources().getText(R.string.wboiteHfoxr));
                int order = 9;
                menu.add(Menu.NONE, 7777, order, activityContext.getResources()
                                .getText(R.string.kdesignaEnivres));
            }
        }

        // The messaging share item is offered only while isOnline reports a connection; its
        // handler checks again when chosen.
        whatsapp.setVisible(appSettings.isOnline(activityContext));

        // When isVerseBis is true the favorite item gets the alternate title.
        if (database.isVerseBis(verseId)) {
            fav.setTitle(getResources().getText(R.string.afruitieBatiss));
        }

        // setBackgroundColor in getView leaves a ColorDrawable on the row, which makes this cast
        // hold; a colour equal to defaultColor means unmarked, so the title then offers marking
        // rather than unmarking.
        ColorDrawable background = (ColorDrawable) row.getBackground();

        int color = background.getColor();

        if (color == defaultColor) {
            mark.setTitle(getResources().getText(R.string.rretentiCinqua));
        } else {
            mark.setTitle(getResources().getText(R.string.gsolutioExalte));
        }
    }

    /**
     * Handles one context-menu choice: moves the cursor to the target row, reads the row's views,
     * builds three share strings, then runs the branch for the item id; ids not matched fall
     * through to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                item.getMenuInfo();

        int position = info.position;

        cursor = verseAdapter.getCursor();
        // Minus one skips the header: list position 3 is cursor row 2.
        cursor.moveToPosition(position - 1);

        if (cursor.getCount() != 0 && cursor != null) {
            String verseId = String.valueOf(info.id);
            final LinearLayout row = (LinearLayout) info.targetView;

            NotesAdapter.ViewHolder holder = (NotesAdapter.ViewHolder) row.getTag();

            final TextView verseNumberView = holder.verseNumber;
            final TextView verseTextView = holder.verseText;
            final TextView commentaryView = holder.commentaryText;
            final TextView noteView = holder.noteText;
            final TextView chapterNumberView = holder.chapterNumber;
            final TextView bookNameView = holder.bookName;

            String verseNumberText = String.valueOf(verseNumberView.getText());

            String commentaryText = String.valueOf(commentaryView.getText());
            final String noteText = String.valueOf(noteView.getText());
            // Removes the ":" that getView appended, so "3:" becomes "3" for parseInt and for the
            // share texts.
            String chapterNumberText = String.valueOf(chapterNumberView.getText()).replace(":",
                    "");

            // All three share texts are built for every choice, differing only in the target tag
            // passed to buildShareText.
            String shareFacebook = appSettings
                    .buildShareText(activityContext, "FB",
                            String.valueOf(bookNameView.getText()), chapterNumberText,
                            verseNumberText, String.valueOf(verseTextView.getText()));


            String shareOther = appSettings
                    .buildShareText(activityContext, "Other",
                            String.valueOf(bookNameView.getText()), chapterNumberText,
                            verseNumberText, String.valueOf(verseTextView.getText()));
            String shareWhatsapp = appSettings
                    .buildShareText(activityContext, "WA",
                            String.valueOf(bookNameView.getText()), chapterNumberText,
                            verseNumberText, String.valueOf(verseTextView.getText()));

            // Items are matched with an if chain on getItemId, including the 7777 item added at
            // menu creation.
            int itemId = item.getItemId();
            if (itemId == R.id.fav) {

                // toggleBis reports which way the favorite state flipped and picks the snackbar
                // text; the reload then redraws the list.
                if (database.toggleBis(verseId)) {
                    appSettings.showSnackbar(activityContext, rootView,
                            String.valueOf(getResources().getText(R.string.qprenaWknmq)),
                            "SHORT", 1);
                } else {
                    appSettings.showSnackbar(activityContext, rootView,
                            String.valueOf(getResources().getText(R.string.hdetreTuerez)),
                            "SHORT", 1);
                }

                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;

            } else if (itemId == R.id.share) {

                // Generic share: the system chooser lets the user pick any app that accepts
                // text/plain.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.drejouLances));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareOther);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,
                        getResources().getString(R.string.rlimpiFesti)));

                return true;
            } else if (itemId == R.id.whats) {
                // Re-checks the connection at selection time; when offline the item does nothing
                // but still reports handled.
                if (appSettings.isOnline(activityContext)) {
                    try {
                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext, "Chapter", "Menu",
                                    "Whatsapp");
                        }
                        // setPackage limits the send to one app package; if no activity there
                        // handles it, the exception below is swallowed and the item still counts
                        // as handled.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareWhatsapp);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);

                    } catch (ActivityNotFoundException e) {

                    }
                }

                return true;
            } else if (itemId == R.id.face) {

                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu",
                            "Facebook");
                }
                // Same quote and store-listing link as the row's own share button, but built from
                // the displayed verse text.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(shareFacebook)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
                                + getPackageName()
                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                + getPackageName()))
                        .build();

                ShareDialog dialog = new ShareDialog(CouvriDompter.this);
                dialog.show(content);

                return true;
            } else if (itemId == R.id.note) {

                // Setting noteAdded makes onDestroy close the note editor. An editor opened without
                // the flag would not be closed there.
                NoteStore.jlheritaBien.addNote(activityContext,
                        Integer.parseInt(verseId), 1);

                noteAdded = true;

                return true;
            } else if (itemId == R.id.copy) {
                // Copies the Other share text rather than the bare verse, with the app name as the
                // clip label.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(
                        CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    android.content.ClipData clip = ClipData.newPlainText(
                            getResources().getText(R.string.app_name),
                            shareOther);

                    clipboard.setPrimaryClip(clip);
                    appSettings.showSnackbar(activityContext, rootView,
                            String.valueOf(getResources()
                                    .getText(R.string.vtorrentCompati)),
                            "SHORT", 0);
                }

                return true;
            } else if (itemId == R.id.copycom) {

                // An empty commentary copies nothing but still returns true.
                if (!commentaryText.equals("")) {

                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(
                            CLIPBOARD_SERVICE);

                    if (clipboard != null) {
                        android.content.ClipData clip = ClipData.newPlainText(
                                getResources().getText(R.string.app_name),
                                commentaryText);

                        clipboard.setPrimaryClip(clip);
                        appSettings.showSnackbar(activityContext, rootView,
                                String.valueOf(getResources()
                                        .getText(R.string.vtorrentCompati)),
                                "SHORT", 0);
                    }

                }

                return true;
            } else if (itemId == 7777) {

                // Item 7777 is the note copy item added in onCreateContextMenu; it copies the note
                // text shown in the row, that is, the part before the first '|'.
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(
                        CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    android.content.ClipData clip = ClipData.newPlainText(
                            getResources().getText(R.string.app_name),
                            noteText);

                    clipboard.setPrimaryClip(clip);
                    appSettings.showSnackbar(activityContext, rootView,
                            String.valueOf(getResources()
                                    .getText(R.string.vtorrentCompati)),
                            "SHORT", 0);
                }

                return true;
            } else if (itemId == R.id.mark) {
                // The current background is the start colour of the fade and the prior colour
                // handed to the highlight sheet.
                ColorDrawable currentBg = (ColorDrawable) row.getBackground();

                int color = currentBg.getColor();

                final String mark = cursor.getString(
                        cursor.getColumnIndexOrThrow("mark"));

                final int bookId = Integer.parseInt(cursor
                        .getString(cursor.getColumnIndexOrThrow("libro")));

                // Unmarked verse: open the colour sheet. Marked verse: clear the mark by setting
                // it to 0 and fade the row from its current colour back to defaultColor.
                if (mark.equals("0")) {
                    showHighlightSheet(verseId, position, color, verseNumberText,
                            String.valueOf(verseTextView.getText()),
                            String.valueOf(bookNameView.getText()), Integer.parseInt(chapterNumberText), bookId);
                } else {
                    database.toggleMark(verseId, 0);
                    appSettings.animateBackground(activityContext, row, color,
                            defaultColor, 300, 0);
                    appSettings.showSnackbar(activityContext, rootView,
                            String.valueOf(getResources().getText(R.string.lforteEndroi)),
                            "SHORT", 3);
                }

                // Reloads in both cases; when the sheet was opened, the chosen colour is applied
                // later by straiteeRegne, which reloads again.
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.share_as_img) {

                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu",
                            "Share with img");
                }

                // The book id comes from the cursor row moved to above, not from the row's views.
                final int bookId = Integer.parseInt(cursor
                        .getString(cursor.getColumnIndexOrThrow("libro")));

                // Opens the image share screen with the verse, its reference, the book's chapter
                // count and a background id from nextBackgroundId; verse and chapter text must
                // parse as integers.
                Intent intent = new Intent(activityContext, GrandeAuparav.class);
                intent.putExtra("ChapQuant", database.getChapterCount(bookId));
                intent.putExtra("v_text", String.valueOf(verseTextView.getText()));
                intent.putExtra("b_name", String.valueOf(bookNameView.getText()));
                intent.putExtra("v_number", Integer.parseInt(verseNumberText));
                intent.putExtra("c_number", Integer.parseInt(chapterNumberText));
                intent.putExtra("b_id", bookId);

                intent.putExtra("imgBg",
                        appSettings.nextBackgroundId(activityContext));

                intent.putExtra("ref", "Verses");
                intent.putExtra("from", "verse");
                // A unique action string makes each such intent differ under Intent.filterEquals.
                intent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(intent);

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers make the groups of the inflated menu show separated.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.iniquit_triste, menu);

        MenuItem favItem = menu.findItem(R.id.menu_fav);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        // The store and video items are hidden when isFeatureEnabled reports their feature off.
        if (!appSettings.isFeatureEnabled(activityContext, "str")) {
            storeItem.setVisible(false);
        }

        if (!appSettings.isFeatureEnabled(activityContext, "vid")) {
            videoItem.setVisible(false);
        }

        // The favorites item is hidden on every call, since this screen shows the favorites list.
        favItem.setVisible(false);

        return true;
    }

    /**
     * Detaches the cursor from the adapter before closing it, clears the list adapter and row
     * holder, releases the note editor when this screen opened it, and drops any open sheet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (verseAdapter != null) {
            verseAdapter.swapCursor(null);
        }
        if (cursor != null)
            cursor.close();

        if (verseList != null) {
            verseList.setAdapter(null);
        }

        if (currentHolder != null) {
            currentHolder = null;
        }

        // The note editor is closed only when this screen opened it.
        if (noteAdded) {
            // release runs only after this screen called addNote, from either the context menu or
            // the sheet.
            NoteStore.jlheritaBien.release();
        }

        // Dismissed, cancelled and nulled in the same order as in onPause and straiteeRegne.
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog.cancel();
            bottomSheetDialog = null;
        }

    }

    /**
     * Branches that only build an intent fall through to the single startActivity at the end;
     * store, video, an ads item with an empty resource, and unmatched ids return early without it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.menu_notes) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click", "Notes");
            }
            intent = new Intent(this, AussitoEmmenes.class);


        } else if (item.getItemId() == R.id.menu_high) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click", "Marked");
            }
            intent = new Intent(this, PlaiesMalheur.class);


        } else if (item.getItemId() == R.id.menu_feedback) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click", "Feedback");
            }
            // Feedback is an email send intent wrapped in a chooser, with the package name
            // appended to the subject.
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{getResources().getString(R.string.linnomNetend)});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.rsurentSembl) + ": " + this.getPackageName());
            intent.setType("message/rfc822");
            intent = Intent.createChooser(intent,
                    getResources().getString(R.string.zvisionsIndiq));

        } else if (item.getItemId() == R.id.menu_settings) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click", "Settings");
            }
            intent = new Intent(this, FanzhSacerdo.class);

        } else if (item.getItemId() == R.id.menu_store) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click", "Store");
            }
            // Store and video open their links through openLink using the same keys checked in
            // onCreateOptionsMenu.
            appSettings.openLink(activityContext, "str");
            return true;
        } else if (item.getItemId() == R.id.menu_video) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click", "Video");
            }
            appSettings.openLink(activityContext, "vid");
            return true;
        } else if (item.getItemId() == R.id.menu_ads) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click",
                        "Remove ads");
            }
            // If either string resource is empty, the ads item does nothing but still reports
            // handled.
            if (activityContext.getResources().getString(R.string.sdanesLordi)
                    .equals("") || activityContext.getResources()
                    .getString(R.string.ocroientSoixan).equals("")) {
                return true;
            } else {
                intent = new Intent(this, DautresJerusa.class);
            }
        } else if (item.getItemId() == R.id.menu_home) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Fav menu", "Click", "Home");
            }
            intent = new Intent(this, AussiTrones.class);

        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like Back before the default handling runs.
            this.onBackPressed();
            return super.onOptionsItemSelected(item);

        } else {
            return super.onOptionsItemSelected(item);
        }

        this.startActivity(intent);

        return true;
    }

    /**
     * Dismisses the sheet so it does not outlive the visible screen; the verse data stored for it
     * in preferences stays behind.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog.cancel();
            bottomSheetDialog = null;

        }
    }

    /** The note editor starts this list again once a note is saved or deleted. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-queries with the same loader id so onLoadFinished swaps in fresh data.
        LoaderManager.getInstance(this).restartLoader(112, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the scale from the preference's digits: fontSize 5 gives "1.5f", which
        // Float.parseFloat reads as 1.5 because it accepts the f suffix.
        String fontScaleText = "1." + fontSize + "f";

        appSettings.applyFontScale(this, this.getResources().getConfiguration(),
                Float.parseFloat(fontScaleText));

        // Writes an empty "ExtraData" preference on every resume.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ExtraData", "");
        editor.apply();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the favorites URI of the GloireToujour instance with no projection, selection or
        // sort order, so all columns come back in the provider's default order.
        Uri baseUri = GloireToujour.getInstance().favoritesUri;

        return new CursorLoader(activityContext, baseUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden even when the data is null or closed, leaving the list as it was.
        loadingContainer.setVisibility(View.INVISIBLE);

        if (data != null && !data.isClosed()) {

            // swapCursor does not close the previous cursor; onLoaderReset handles closing when
            // the loader is reset.
            verseAdapter.swapCursor(data);

            // An empty result shows a long snackbar; the list then stays empty under its header.
            if (data.getCount() == 0) {
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.naudevaLacco)),
                        "LONG", 0);

            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (verseAdapter != null) {
            // swapCursor hands back the previous cursor, which is closed here because the adapter
            // no longer refers to it.
            Cursor oldCursor = verseAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Saves the verse's details to SharedPreferences and opens the highlight sheet; straiteeRegne
     * receives only the clicked View, so these values must be written before the sheet is shown.
     */
    public void showHighlightSheet(String verseId, int position,
                                   int prior, String verseNumber, String verseText, String bookName,
                                   int chapterNumber, int bookId) {

        // runOnUiThread runs the block at once when already on the main thread, as it is when
        // called from onContextItemSelected.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", prior);
                editor.putInt("ver_capitulo", chapterNumber);
                editor.putInt("ver_id_libro", bookId);
                // Each key here must match the key read in straiteeRegne exactly; a mismatch makes
                // that method fall back to its defaults.
                editor.putString("imisericAttentber", verseNumber);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                editor.apply();

                // A different sheet layout is used on API levels below Lollipop.
                int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.luimeme_nuitla : R.layout.lapai_commen;
                View sheetView = getLayoutInflater().inflate(layout, null);
                // Replaces the field, so only the newest sheet is dismissed by onPause, onDestroy
                // or straiteeRegne.
                bottomSheetDialog = new BottomSheetDialog(CouvriDompter.this);
                bottomSheetDialog.setContentView(sheetView);
                // The sheet is shown only while the activity is not finishing, so no dialog is
                // shown on a closing window.
                if (activity != null && !activity.isFinishing()) {
                    bottomSheetDialog.show();
                }
            }

        });

    }

    // Click handler for the buttons of the highlight bottom sheet
    @SuppressWarnings("deprecation")
    public void straiteeRegne(View view) {

        // The sheet closes first, whichever button was pressed.
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog.cancel();
            bottomSheetDialog = null;

        }

        // Defaults apply when showHighlightSheet never wrote these keys: verse id "1", verse
        // number "1", position 0, and prior falling back to defaultColor.
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("imisericAttentber", "1");
        String verseText = prefs.getString("ver_text", "");
        String bookName = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        int prior = prefs.getInt("ver_prior_color", defaultColor);
        int chapterNumber = prefs.getInt("ver_capitulo", 0);
        int bookId = prefs.getInt("ver_id_libro", 0);

        // position already counts the header, so it addresses the visible row
        // directly without any -1.
        final View row = appSettings.getViewAtPosition(position, verseList);

        // Built from the stored values for the share button below.
        String shareText = appSettings.buildShareText(activityContext, "Other", bookName, String.valueOf(chapterNumber), verseNumber, verseText);

        // Every colour button follows one pattern: toggleMark with that colour's id; on true, fade
        // from prior to the colour and confirm, on false, fade from the colour back to prior with
        // no snackbar.
        if (view.getId() == R.id.gray) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftGray"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftGray"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftGray"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.blue) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftBlue"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftBlue"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftBlue"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.pink) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftPink"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftPink"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftPink"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.skyblue) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftSkyblue"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftSkyblue"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftSkyblue"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.marineblue) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftMarineblue"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftMarineblue"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftMarineblue"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.yellow) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftYellow"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftYellow"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftYellow"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.orange) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftOrange"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftOrange"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftOrange"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.violet) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftViolet"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftViolet"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftViolet"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.green) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftGreen"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftGreen"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftGreen"),
                        prior, 300, 0);

            }

        } else if (view.getId() == R.id.brown) {

            if (database.toggleMark(verseId, appSettings.getColorId("SoftBrown"))) {
                appSettings.animateBackground(activityContext, row, prior,
                        appSettings.resolveColor(activityContext, "SoftBrown"),
                        300, 0);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.smaudiElle)),
                        "SHORT", 3);

            } else {
                appSettings.animateBackground(activityContext, row,
                        appSettings.resolveColor(activityContext, "SoftBrown"),
                        prior, 300, 0);

            }


        } else if (view.getId() == R.id.kconspirConsacr) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter",
                        "Bottom menu", "Favorites");
            }

            // Same favorite toggle and snackbars as the context menu's fav item.
            if (database.toggleBis(verseId)) {
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.qprenaWknmq)),
                        "SHORT", 1);
            } else {
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.hdetreTuerez)),
                        "SHORT", 1);
            }

        } else if (view.getId() == R.id.nfdsxSente) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter",
                        "Bottom menu", "Notes");
            }

            // Same note action as the context menu's note item, and it sets the same flag for
            // onDestroy.
            NoteStore.jlheritaBien.addNote(activityContext,
                    Integer.parseInt(verseId), 1);

            noteAdded = true;

        } else if (view.getId() == R.id.sdaialLensev) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu",
                        "Copy");
            }

            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(
                    CLIPBOARD_SERVICE);

            if (clipboard != null) {
                // Copies the stored verse text itself, unlike the context menu's copy, which
                // copies the share text.
                android.content.ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name),
                        verseText);
                clipboard.setPrimaryClip(clip);
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources()
                                .getText(R.string.vtorrentCompati)),
                        "SHORT", 0);

            }

        } else if (view.getId() == R.id.iplanteLintend) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu",
                        "Share");
            }
            // Same chooser share as the context menu, but with text built from the stored
            // preference values.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.drejouLances));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getResources().getString(R.string.rlimpiFesti)));

        } else if (view.getId() == R.id.gsauronAccord) {

            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu",
                        "Share as img");
            }

            // Same image share as the context menu, fed from the stored preferences; verseNumber
            // must parse as an integer.
            Intent intent = new Intent(activityContext, GrandeAuparav.class);

            intent.putExtra("ChapQuant", database.getChapterCount(bookId));

            intent.putExtra("v_text", verseText);

            intent.putExtra("b_name", bookName);
            intent.putExtra("v_number", Integer.parseInt(verseNumber));
            intent.putExtra("c_number", chapterNumber);
            intent.putExtra("b_id", bookId);

            intent.putExtra("imgBg",
                    appSettings.nextBackgroundId(activityContext));

            intent.putExtra("ref", "Verses");
            intent.putExtra("from", "verse");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(intent);

        }

        // Every button, including share and copy, ends by marking the view selected and reloading
        // the list.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);

    }

}
