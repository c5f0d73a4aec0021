/*
 * Shows a list of verses loaded by a CursorLoader from GloireToujour.getInstance().highlightsUri,
 * one row per cursor row below a fixed title header. onCreate builds the list, a loading overlay
 * and the adapter, then starts loader 112. onLoadFinished hides the overlay and hands the cursor
 * to the adapter. The adapter's getView styles each row from the cursor's mark, bis and libro
 * columns and from database lookups. Long-pressing a row runs onCreateContextMenu, which picks
 * items from the row's shown texts and background, then onContextItemSelected, which shares,
 * copies, toggles flags or opens other screens; data-changing actions restart loader 112 so every
 * row is bound again.
 */
package bible.catholique.audio.francais.pourritnauront;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.arreteeolivier.FanzhSacerdo;
import bible.catholique.audio.francais.arreteeolivier.GloireToujour;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import notes.NoteStore;

/**
 * The activity is its own loader callback: it passes itself to initLoader and restartLoader, so
 * onCreateLoader, onLoadFinished and onLoaderReset all run here. appSettings, database, prefs,
 * eventLogger and activityContext are inherited from BaseBibleActivity and never assigned in this
 * class.
 */
public class PlaiesMalheur extends bible.catholique.audio.francais.BaseBibleActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * View holder of the row most recently bound by getView. Each getView overwrites it, so
     * outside getView it does not point to any chosen row. onDestroy clears it.
     */
    private NotesAdapter.ViewHolder currentHolder;
    /**
     * Cursor shared by getView and onContextItemSelected. Both reassign it from
     * adapter.getCursor() before reading columns, and onDestroy closes whatever it last held.
     */
    private Cursor cursor;
    private ListView listView;
    /**
     * Layer added over the content with a spinner. It is visible from onCreate until the first
     * onLoadFinished, which only ever hides it.
     */
    private RelativeLayout loadingOverlay;
    private ViewGroup rootView;

    /**
     * Read once when the activity object is constructed. onCreateLoader queries this URI, and the
     * mark action notifies observers of it.
     */
    private final Uri contentUri = GloireToujour.getInstance().highlightsUri;
    private NotesAdapter adapter;
    /**
     * Set when a note is added from the context menu. onDestroy releases the note store only in
     * that case.
     */
    private boolean noteAdded;
    /**
     * Colour given to unmarked rows. onCreateContextMenu compares a row's background with it to
     * tell marked rows from unmarked ones.
     */
    private int backgroundColor;
    /**
     * Read from prefs in onCreate and turned into a font scale in onResume.
     */
    private int fontSize;
    /**
     * Row to scroll to, taken from the "Ver" extra. 0, which is also the value when the extra is
     * absent, means no scroll.
     */
    private int initialPosition;
    private TextView headerText;
    private AppCompatActivity owner;

    /**
     * The adapter pairs columns and target views by index: texto to fexciteVolon, numero to
     * imisericAttent, capitulo to penvoyeVendan. getView then reads those views back and parses
     * two of them, so changing either array changes what it parses.
     */
    String[] fromColumns = {"texto", "numero", "capitulo"};
    int[] toViewIds = {R.id.fexciteVolon, R.id.imisericAttent, R.id.penvoyeVendan};

    /**
     * Hides the overlay even when data is null or closed, but swaps in only an open cursor. An
     * open cursor with no rows shows a long snackbar and leaves the list empty.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingOverlay.setVisibility(View.INVISIBLE);
        if (data != null && !data.isClosed()) {
            adapter.swapCursor(data);
            if (data.getCount() == 0) {
                appSettings.showSnackbar(activityContext, rootView,
                        String.valueOf(getResources().getText(R.string.mabrahaBroye)), "LONG", 0);
            }
        }
    }

    /**
     * Detaches the cursor from the adapter and closes the cursor that swapCursor returned. The
     * null check stops this from failing if the adapter was never created.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the chosen context-menu action for a long-pressed row. It reads the row's values from
     * the holder texts that getView set, not from the cursor; the one exception is the book id for
     * share-as-image. Every handled item returns true, while unknown items and an empty cursor
     * fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        cursor = this.adapter.getCursor();
        // The list has a header view at position 0, so list positions are one ahead of cursor
        // rows: the first verse row has position 1 and cursor row 0. The cursor must point at the
        // pressed row because the share-as-image branch reads its libro column.
        cursor.moveToPosition(position - 1);
        View targetView = info.targetView;

        if (cursor.getCount() != 0 && cursor != null) {
            // The row view is a LinearLayout whose tag is the same holder getView fills. Its
            // chapter text is therefore shown with a trailing colon, for example "3:".
            NotesAdapter.ViewHolder holder = (NotesAdapter.ViewHolder) ((LinearLayout) targetView).getTag();

            TextView verseNumberView = holder.verseNumber;
            TextView verseTextView = holder.verseText;
            TextView commentaryView = holder.commentaryText;
            TextView noteView = holder.noteText;
            TextView chapterNumberView = holder.chapterNumber;
            TextView bookNameView = holder.bookName;
            // info.id is the list's id for the pressed row. It serves as the verse key for the
            // database flags and for the note store, and the note branch parses it with
            // Integer.parseInt.
            String verseId = String.valueOf(info.id);
            String verseNumberText = String.valueOf(verseNumberView.getText());
            // The ":" stripped here is the one getView appends to the chapter when it formats the
            // row. Without it, parseInt in the share-as-image branch would throw.
            String chapterNumberText =
                    String.valueOf(chapterNumberView.getText()).replace(":", "");
            String verseText = String.valueOf(verseTextView.getText());
            String bookName = String.valueOf(bookNameView.getText());
            String commentaryText = String.valueOf(commentaryView.getText());
            String noteText = String.valueOf(noteView.getText());

            // Three share texts are built for every action, one per target: "FB" for the Facebook
            // quote, "Other" for the generic share and the verse copy, and "WA" for WhatsApp.
            String shareFB =
                    this.appSettings.buildShareText(activityContext, "FB",
                            bookName, chapterNumberText, verseNumberText, verseText);
            String shareOther =
                    this.appSettings.buildShareText(activityContext, "Other",
                            bookName, chapterNumberText, verseNumberText, verseText);
            String shareWA =
                    this.appSettings.buildShareText(activityContext, "WA",
                            bookName, chapterNumberText, verseNumberText, verseText);

            int menuItemId = item.getItemId();
            if (menuItemId == R.id.fav) {
                // toggleBis is called with the verse id, and its boolean result picks which
                // snackbar text appears. Restarting loader 112 re-queries, so getView redraws the
                // row italic or normal from the updated bis column.
                if (this.database.toggleBis(verseId)) {
                    this.appSettings.showSnackbar(activityContext,
                            this.rootView,
                            String.valueOf(getResources().getText(R.string.qprenaWknmq)),
                            "SHORT",
                            1);
                } else {
                    this.appSettings.showSnackbar(activityContext,
                            this.rootView,
                            String.valueOf(getResources().getText(R.string.hdetreTuerez)),
                            "SHORT",
                            1);
                }

                LoaderManager.getInstance(this.owner).restartLoader(112, null, this);
                return true;
            } else if (menuItemId == R.id.share) {
                // Generic text share through the system chooser, using the "Other" text and a
                // subject taken from resources.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.drejouLances));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareOther);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent,
                        this.getResources().getString(R.string.rlimpiFesti)));
                return true;
            } else if (menuItemId == R.id.whats) {
                // Nothing is sent when WhatsApp is not installed, and onCreateContextMenu hides
                // this item in that case. An ActivityNotFoundException from startActivity is
                // swallowed, so the tap then does nothing.
                if (this.appSettings.isWhatsAppInstalled(activityContext)) {
                    try {
                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext,
                                    "Chapter",
                                    "Menu",
                                    "Whatsapp");
                        }

                        // Setting the package sends the text straight to WhatsApp rather than
                        // through a chooser.
                        Intent waIntent = new Intent();
                        waIntent.setAction(Intent.ACTION_SEND);
                        waIntent.setPackage("com.whatsapp");
                        waIntent.putExtra(Intent.EXTRA_TEXT, shareWA);
                        waIntent.setType("text/plain");
                        startActivity(waIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }

                return true;
            } else if (menuItemId == R.id.face) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu",
                            "Facebook");
                }

                // The Facebook dialog shares a link to this app's Play Store page, built from
                // getPackageName with a referrer query that names the package again. The "FB" text
                // is the quote.
                ShareLinkContent shareContent =
                        new ShareLinkContent.Builder()
                                .setQuote(shareFB)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" +
                                        this.getPackageName() +
                                        "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" +
                                        this.getPackageName()))
                                .build();

                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(shareContent);
                return true;
            } else if (menuItemId == R.id.note) {
                // Adds a note for the verse id; the 3 is passed unchanged to NoteStore. Setting
                // noteAdded makes onDestroy call release on the same store.
                NoteStore.jlheritaBien
                        .addNote(activityContext, Integer.parseInt(verseId), 3);
                this.noteAdded = true;
                return true;
            } else if (menuItemId == R.id.copy) {
                // Nothing is copied and no snackbar is shown if the service is null.
                ClipboardManager clipboard =
                        (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The clip label is the app name, and the clip text is the same "Other" text
                    // the generic share sends.
                    clipboard.setPrimaryClip(ClipData.newPlainText(this.getResources()
                            .getText(R.string.app_name), shareOther));
                    this.appSettings.showSnackbar(this.activityContext,
                            this.rootView,
                            String.valueOf(this.getResources()
                                    .getText(R.string.vtorrentCompati)),
                            "SHORT",
                            0);
                }

                return true;
            } else if (menuItemId == R.id.copycom) {
                // The commentary is copied only when the row shows one.
                if (!commentaryText.equals("")) {
                    ClipboardManager clipboard =
                            (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(this.getResources()
                                .getText(R.string.app_name), commentaryText));
                        this.appSettings.showSnackbar(this.activityContext,
                                this.rootView,
                                String.valueOf(this.getResources()
                                        .getText(R.string.vtorrentCompati)),
                                "SHORT",
                                0);
                    }
                }

                return true;
            } else if (menuItemId == 7777) {
                ClipboardManager clipboard =
                        (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(this.getResources()
                            .getText(R.string.app_name), noteText));
                    this.appSettings.showSnackbar(this.activityContext,
                            this.rootView,
                            String.valueOf(this.getResources()
                                    .getText(R.string.vtorrentCompati)),
                            "SHORT",
                            0);
                }

                return true;
            } else if (menuItemId == R.id.mark) {
                // Calls toggleMark with the verse id and 0, then notifies observers of contentUri
                // and restarts loader 112 so the row repaints from its new mark column.
                this.database.toggleMark(verseId, 0);
                this.appSettings.showSnackbar(this.activityContext,
                        this.rootView,
                        String.valueOf(this.getResources()
                                .getText(R.string.lforteEndroi)),
                        "SHORT",
                        0);
                this.activityContext.getContentResolver()
                        .notifyChange(this.contentUri, null);
                LoaderManager.getInstance(this.owner).restartLoader(112, null, this);
                return true;
            } else if (menuItemId == R.id.share_as_img) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu",
                            "Share with img");
                }

                // The libro column is read at the cursor row chosen above, so it belongs to the
                // pressed verse.
                String bookIdText = this.cursor
                        .getString(this.cursor
                                .getColumnIndexOrThrow("libro"));
                int bookId = Integer.parseInt(bookIdText);
                Intent detailIntent = new Intent(activityContext,
                        GrandeAuparav.class);
                // Verse and chapter numbers are parsed from the row texts. A chapter shown as "3:"
                // had its colon removed above, giving 3.
                detailIntent.putExtra("ChapQuant",
                        this.database.getChapterCount(bookId));
                detailIntent.putExtra("v_text", verseText);
                detailIntent.putExtra("b_name", bookName);
                detailIntent.putExtra("v_number", Integer.parseInt(verseNumberText));
                detailIntent.putExtra("c_number", Integer.parseInt(chapterNumberText));
                detailIntent.putExtra("b_id", bookId);
                // nextBackgroundId supplies the background id passed as "imgBg".
                detailIntent.putExtra("imgBg", this.appSettings.nextBackgroundId
                        (activityContext));
                detailIntent.putExtra("ref", "Verses");
                detailIntent.putExtra("from", "verse");
                // An action built from the current time makes each launch intent differ from
                // earlier ones under Intent.filterEquals.
                detailIntent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(detailIntent);
                return true;
            }
        }

        // Reached for items not handled above and when the cursor has no rows.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in a fixed order: content view and action bar, preferences, loader start,
     * list, overlay, header, adapter, listeners. onLoadFinished uses adapter and loadingOverlay,
     * and both are created further down in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.venir_porte);
        this.owner = this;
        this.appSettings.applyWindowStyle(activityContext,
                this.getWindow());
        // Action bar with a custom title view
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View titleView = LayoutInflater.from(this)
                    .inflate(R.layout.doutra_macons, null);
            this.headerText = titleView.findViewById(R.id.ireprochLegypte);

            actionBar.setCustomView(titleView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        SidonieVillage.tickCount = 0;
        if (eventLogger != null) {
            eventLogger.logScreen(this, "Highlighted");
        }

        this.headerText.setText(this.getResources().getString(R.string.lvendeKqzfx));
        // Font size defaults to the integer in R.string.apartageGemisse. Integer.parseInt throws
        // if that resource is not a whole number.
        this.fontSize =
                this.prefs.getInt("fontSize", Integer
                        .parseInt(this.activityContext.getString(R.string.apartageGemisse)));
        // Stored in a static so getView can pass it to formatText for every verse text.
        SidonieVillage.textKey =
                this.prefs.getString("blequelPommes", "DEFAULT");
        // initLoader with id 112 attaches this activity as the callbacks. Every restartLoader in
        // this class reuses 112, so each restart replaces this same loader's query.
        LoaderManager.getInstance(this).initLoader(112, null, this)
                .forceLoad();

        this.backgroundColor = this.getResources().getColor(R.color.uparfaNaatio);
        this.rootView = (ViewGroup) this.findViewById(android.R.id.content);
        Bundle extras = this.getIntent().getExtras();
        // Without extras initialPosition stays 0, and no scroll is done.
        if (extras != null) {
            this.initialPosition = extras.getInt("Ver");
        }

        this.listView = (ListView) this.findViewById(R.id.qarracNourri);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The overlay uses the same colour as unmarked rows. It holds a large indeterminate
        // spinner in a 100 by 100 pixel box centred in it.
        this.loadingOverlay = new RelativeLayout(this);
        this.loadingOverlay
                .setBackgroundColor(this.getResources().getColor(R.color.uparfaNaatio));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams progressParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(progressParams);
        progressBar.setIndeterminate(true);
        // The same ProgressBar is set as the list's empty view and placed in the overlay. The
        // addView call below applies overlayParams to it.
        this.listView.setEmptyView(progressBar);
        RelativeLayout.LayoutParams overlayParams =
                new RelativeLayout.LayoutParams(100, 100);
        overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.loadingOverlay.addView(progressBar, overlayParams);
        // Added last to the content root, so it draws above the list until onLoadFinished hides
        // it.
        this.rootView.addView(this.loadingOverlay);
        // Title header shown as the first list row, repeating the action-bar title text in large
        // type.
        TextView headerView = new TextView(this);
        headerView.setText(this.getResources().getString(R.string.lvendeKqzfx));
        headerView.setTextSize(34.0F);
        headerView.setTextColor(this.getResources()
                .getColor(R.color.ylientOuvrir));
        headerView.setPadding(this.appSettings.dpToPx(activityContext, 15.0F),
                this.appSettings.dpToPx(activityContext, 15.0F),
                0, this.appSettings.dpToPx(activityContext, 15.0F));
        headerView.setGravity(Gravity.START);
        // A newly built TextView has no layout params, so the else branch creates the
        // AbsListView.LayoutParams type that ListView uses for its rows.
        AbsListView.LayoutParams layoutParams =
                (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        headerView.setLayoutParams(layoutParams);
        // Added with isSelectable false, so the header cannot be selected or item-clicked. It
        // still takes list position 0, which is why onContextItemSelected subtracts one.
        this.listView.addHeaderView(headerView, null, false);
        // The adapter starts without a cursor, so rows appear only after onLoadFinished swaps one
        // in. The two trailing ints are passed through to NotesAdapter.
        this.listView.setAdapter(
                this.adapter = new NotesAdapter(this,
                        R.layout.neanmoi_connais,
                        null,
                        this.fromColumns,
                        this.toViewIds,
                        2, 1) {
                    // Lets NotesAdapter bind the mapped columns, then reformats the row. It sets
                    // HTML verse text, the book name from the database, the chapter with a
                    // trailing colon, colours from the mark column and italics from bis. It adds
                    // optional commentary and note texts, and click listeners that capture this
                    // row's values.
                    @Override
                    public View getView(final int position, View convertView,
                                        ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        PlaiesMalheur.this.currentHolder = (NotesAdapter.ViewHolder) view.getTag();
                        // mark, bis and libro are read without moving the cursor, so this depends
                        // on super.getView leaving the cursor at this row.
                        PlaiesMalheur.this.cursor = this.getCursor();
                        TextView verseTextView = PlaiesMalheur.this.currentHolder.verseText;
                        final TextView verseNumberView = PlaiesMalheur.this.currentHolder.verseNumber;
                        TextView chapterNumberView = PlaiesMalheur.this.currentHolder.chapterNumber;
                        TextView bookNameView = PlaiesMalheur.this.currentHolder.bookName;
                        TextView commentaryView = PlaiesMalheur.this.currentHolder.commentaryText;
                        TextView noteView = PlaiesMalheur.this.currentHolder.noteText;
                        ImageView menuButton = PlaiesMalheur.this.currentHolder.menuButton;
                        ImageView shareButton = PlaiesMalheur.this.currentHolder.shareButton;
                        // The number texts are read before the chapter is reformatted with a
                        // trailing ":" further down. The parseInt calls below depend on that order.
                        final String chapterNumberString = chapterNumberView.getText().toString();
                        final String verseNumberString =
                                verseNumberView.getText().toString();
                        // formatText receives the text key read in onCreate. Its result is later
                        // rendered with Html.fromHtml, so it may contain markup.
                        String verseText =
                                PlaiesMalheur.this.appSettings.formatText(verseTextView.getText()
                                        .toString(), SidonieVillage.textKey);
                        String markValue = PlaiesMalheur.this.cursor
                                .getString(PlaiesMalheur.this.cursor
                                        .getColumnIndexOrThrow("mark"));
                        String bisValue = PlaiesMalheur.this.cursor.getString(PlaiesMalheur.this.cursor
                                .getColumnIndexOrThrow("bis"));
                        // A row whose numero or capitulo column is not a whole number makes
                        // getView throw here.
                        final int chapterNumber =
                                Integer.parseInt(chapterNumberString);
                        final int verseNumber =
                                Integer.parseInt(verseNumberString);
                        String bookIdText = PlaiesMalheur.this.cursor
                                .getString(PlaiesMalheur.this.cursor
                                        .getColumnIndexOrThrow("libro"));
                        final int bookNumber = Integer.parseInt(bookIdText);
                        // bookNumber, from the libro column, is used for the book name, chapter
                        // counts and opening chapters. trueBookNumber, which the database derives
                        // from it, is used only for the commentary and note lookups.
                        final int trueBookNumber =
                                PlaiesMalheur.this.database.getBookNumberById(bookNumber);
                        String bookName =
                                PlaiesMalheur.this.database.getBookName(bookNumber);
                        verseTextView.setText(Html.fromHtml(verseText));
                        bookNameView.setText(bookName);
                        // For example, chapter text "3" becomes "3:". onContextItemSelected strips
                        // the colon again before parsing.
                        chapterNumberView.setText(String.format("%s:", chapterNumberString));
                        String featureOnValue = "1";
                        // Mark "0" means an unmarked row. Any other value is parsed, mapped to a
                        // name by getMarkName and then to a colour by resolveColor; for example,
                        // mark "2" paints the row with the colour for getMarkName(2).
                        if (!markValue.equals("0")) {
                            view.setBackgroundColor(PlaiesMalheur.this.appSettings
                                    .resolveColor(PlaiesMalheur.this.activityContext,
                                            PlaiesMalheur.this.appSettings.getMarkName(Integer
                                                    .parseInt(markValue))));
                            // The alternate icon and text colours apply only to highlighted rows
                            // in night mode.
                            int modeValue = PlaiesMalheur.this.prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
                            // modType defaults to MODE_NIGHT_NO, so the alternate colours apply
                            // only when MODE_NIGHT_YES was saved.
                            if (modeValue == AppCompatDelegate.MODE_NIGHT_YES) {
                                shareButton.setColorFilter(PlaiesMalheur.this.activityContext
                                        .getResources().getColor(R.color.jrejouiDellem));
                                menuButton.setColorFilter(PlaiesMalheur.this.activityContext
                                        .getResources().getColor(R.color.llechelAvanthi));
                                chapterNumberView.setTextColor(PlaiesMalheur.this.activityContext
                                        .getResources().getColor(R.color.llechelAvanthi));
                                verseNumberView.setTextColor(PlaiesMalheur.this.activityContext
                                        .getResources().getColor(R.color.llechelAvanthi));
                                bookNameView.setTextColor(PlaiesMalheur.this.activityContext
                                        .getResources().getColor(R.color.llechelAvanthi));
                            }
                        } else {
                            // Unmarked rows get exactly backgroundColor, which onCreateContextMenu
                            // relies on, plus the default icon and text colours. Setting them here
                            // also resets views recycled from marked rows.
                            view.setBackgroundColor(PlaiesMalheur.this.backgroundColor);
                            shareButton.setColorFilter(PlaiesMalheur.this.activityContext
                                    .getResources().getColor(R.color.jincliJosue));
                            menuButton.setColorFilter(PlaiesMalheur.this.activityContext
                                    .getResources().getColor(R.color.ylientOuvrir));
                            chapterNumberView.setTextColor(PlaiesMalheur.this.activityContext
                                    .getResources().getColor(R.color.jrejouiDellem));
                            verseNumberView.setTextColor(PlaiesMalheur.this.activityContext
                                    .getResources().getColor(R.color.jrejouiDellem));
                            bookNameView.setTextColor(PlaiesMalheur.this.activityContext
                                    .getResources().getColor(R.color.jrejouiDellem));
                        }

                        // Italic when the verse is flagged "bis"
                        byte typefaceStyle;
                        // Only the exact text "1" counts as bis. Any other value, including "0",
                        // gives normal type.
                        if (bisValue.equals("1")) {
                            typefaceStyle = Typeface.ITALIC;
                        } else {
                            typefaceStyle = Typeface.NORMAL;
                        }

                        verseTextView.setTypeface(null, typefaceStyle);

                        String commentData;
                        final String extraData;
                        // featureOnValue is "1". The commentary shows only when the ieladaEmpress
                        // resource equals "1" and the database returns a commentary for this book,
                        // chapter and verse; a null result hides it.
                        if (PlaiesMalheur.this
                                .getResources()
                                .getString(R.string.ieladaEmpress)
                                .equals(featureOnValue) &&
                                (commentData = PlaiesMalheur.this.database.getCommentary(trueBookNumber, chapterNumber,
                                        verseNumber)) != null) {
                            commentaryView.setVisibility(View.VISIBLE);
                            commentaryView.setText(Html.fromHtml(commentData));
                        } else {
                            commentaryView.setVisibility(View.GONE);
                            // The text is cleared as well as hidden because rows are recycled.
                            // onCreateContextMenu reads this text to decide whether "copy
                            // commentary" is offered, so stale text from another verse would show
                            // it.
                            commentaryView.setText("");
                        }

                        String[] noteParts;
                        // Same rule for the note, switched by the ylargeurRempl resource and
                        // filled from getNote.
                        if (PlaiesMalheur.this
                                .getResources()
                                .getString(R.string.ylargeurRempl)
                                .equals(featureOnValue) &&
                                (extraData = PlaiesMalheur.this.database.getNote(trueBookNumber, chapterNumber,
                                        verseNumber)) != null) {
                            noteView.setVisibility(View.VISIBLE);
                            // Only the part before the first "|" is shown. For example, "Read
                            // again|x" shows "Read again", and a value without "|" is shown whole.
                            noteParts = extraData.split("\\|");
                            noteView.setText(noteParts[0]);
                        } else {
                            noteView.setVisibility(View.GONE);
                            noteView.setText("");
                        }

                        // Tapping the row opens the chapter with this row's book name, chapter,
                        // book number and verse, plus a chapter count looked up at tap time. A new
                        // listener is set on every bind, so a recycled view always carries its
                        // newest row's values.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PlaiesMalheur.this.appSettings.openChapter(PlaiesMalheur.this.activityContext,
                                        bookName,
                                        chapterNumber,
                                        bookNumber,
                                        verseNumber,
                                        PlaiesMalheur.this.database.getChapterCount(bookNumber
                                        ), 0);
                            }
                        });
                        // The overflow button opens the context menu that onCreateContextMenu
                        // builds.
                        menuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PlaiesMalheur.this.openContextMenu(v);
                            }
                        });
                        // The share button posts to Facebook directly. It builds the "FB" text
                        // from the unparsed number strings and the formatted verse text captured
                        // in this bind.
                        shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String shareFB =
                                        PlaiesMalheur.this.appSettings.buildShareText(PlaiesMalheur.this.activityContext, "FB", bookName, chapterNumberString, verseNumberString, verseText);

                                if (PlaiesMalheur.this.eventLogger != null) {
                                    PlaiesMalheur.this.eventLogger.logEvent(PlaiesMalheur.this.activityContext,
                                            "Verse",
                                            "Menu",
                                            "Facebook");
                                }

                                ShareLinkContent shareContent =
                                        (new ShareLinkContent.Builder())
                                                .setQuote(shareFB)
                                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" +
                                                        PlaiesMalheur.this.getPackageName() +
                                                        "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" +
                                                        PlaiesMalheur.this.getPackageName()))
                                                .build();

                                ShareDialog shareDialog = new ShareDialog(PlaiesMalheur.this);
                                shareDialog.show(shareContent);
                            }
                        });
                        return view;
                    }
                });
        // Long-pressing a row fires onCreateContextMenu with an AdapterContextMenuInfo for that
        // row.
        this.registerForContextMenu(this.listView);
        // An item click marks the view selected and restarts loader 112, which re-queries and
        // rebinds every row.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                view.setSelected(true);
                LoaderManager.getInstance(PlaiesMalheur.this.owner).restartLoader(112, null, PlaiesMalheur.this);
            }
        });
        // The scroll is posted so it runs after onCreate's setup finishes. The position counts the
        // header as 0.
        if (this.initialPosition != 0) {
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    PlaiesMalheur.this.listView
                            .setSelection(PlaiesMalheur.this.initialPosition);
                }
            });
        }
    }

    /**
     * Builds the long-press menu from the row's visible state: the commentary and note texts in
     * the holder, the bis flag from the database and the row's background colour. Items are hidden
     * or retitled here, and onContextItemSelected then acts on them.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        this.getMenuInflater().inflate(R.menu.entrer_disrae, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem notes = menu.findItem(R.id.note);
        MenuItem copyNote = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        View targetView = info.targetView;
        // The cast assumes rows are LinearLayouts tagged with a holder. The ColorDrawable cast
        // further down assumes getView gave the row a plain colour.
        LinearLayout rowLayout = (LinearLayout) targetView;
        NotesAdapter.ViewHolder holder = (NotesAdapter.ViewHolder) rowLayout.getTag();
        TextView commentaryView = holder.commentaryText;
        TextView noteView = holder.noteText;
        String verseId = String.valueOf(info.id);
        String commentaryText = String.valueOf(commentaryView.getText());
        String noteText = String.valueOf(noteView.getText());
        // The listen item is hidden for every row.
        listen.setVisible(false);
        if (this.getResources()
                .getString(R.string.ieladaEmpress).equals("0")) {
            copyNote.setVisible(false);
        }

        // copycom is also hidden when the commentary text is empty or equals the vtorrentCompati
        // string, the same text the copy snackbar shows.
        if (commentaryText.equals("") ||
                 commentaryText.contentEquals(this.activityContext
                        .getResources()
                        .getText(R.string.vtorrentCompati))) {
            copyNote.setVisible(false);
        }

        // When the ylargeurRempl resource is "0", the note item is hidden. Otherwise a row showing
        // note text other than the bbethelEpreuve string gets the note item retitled and an extra
        // item 7777, at order 9, that copies the note.
        if (this.getResources()
                .getString(R.string.ylargeurRempl).equals("0")) {
            notes.setVisible(false);
        } else if (!noteText.equals("") &&
                !noteText.contentEquals(this.activityContext.getResources()
                .getText(R.string.bbethelEpreuve))) {
            notes.setTitle(this.getResources().getText(R.string.wboiteHfoxr));
            menu.add(Menu.NONE, 7777, 9, this.activityContext.getResources()
                    .getText(R.string.kdesignaEnivres));
        }

        // WhatsApp is offered only when it is installed, matching the check in
        // onContextItemSelected.
        whats.setVisible(this.appSettings.isWhatsAppInstalled(activityContext));
        // For a verse already flagged bis, the fav item gets the alternate title, so the same item
        // toggles both ways.
        if (this.database.isVerseBis(verseId)) {
            fav.setTitle(this.getResources().getText(R.string.afruitieBatiss));
        }

        ColorDrawable drawable = (ColorDrawable) rowLayout.getBackground();
        // This comparison works only because getView paints every unmarked row with exactly
        // backgroundColor, and every other row with a colour from resolveColor. The ColorDrawable
        // cast above also relies on getView always calling setBackgroundColor, which it does in
        // both branches.
        if (drawable.getColor() == this.backgroundColor) {
            mark.setTitle(this.getResources()
                    .getText(R.string.rretentiCinqua));
        } else {
            mark.setTitle(this.getResources()
                    .getText(R.string.gsolutioExalte));
        }

    }

    /**
     * Group dividers are enabled before inflating. The store and video entries depend on feature
     * checks for "str" and "vid", and the menu_high entry is hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        this.getMenuInflater().inflate(R.menu.iniquit_triste, menu);
        MenuItem highlights = menu.findItem(R.id.menu_high);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem videos = menu.findItem(R.id.menu_video);
        if (!this.appSettings.isFeatureEnabled(activityContext, "str")) {
            store.setVisible(false);
        }

        if (!this.appSettings.isFeatureEnabled(activityContext, "vid")) {
            videos.setVisible(false);
        }

        highlights.setVisible(false);
        return true;
    }

    /**
     * Detaches the cursor from the adapter before closing the shared cursor field, then removes
     * the adapter from the list, so neither keeps a closed cursor. The note store is released only
     * when this screen added a note.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adapter != null) {
            this.adapter.swapCursor(null);
        }

        if (this.cursor != null) {
            this.cursor.close();
        }

        if (this.listView != null) {
            this.listView.setAdapter(null);
        }

        if (this.currentHolder != null) {
            this.currentHolder = null;
        }

        if (this.noteAdded) {
            NoteStore.jlheritaBien.release();
        }

    }

    /**
     * Each entry logs a "High menu" click when eventLogger exists, then starts a screen or opens a
     * link and returns true. The up button calls onBackPressed and still passes the item to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        Intent email;
        if (itemId == R.id.menu_fav) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Favorites");
            }

            intent = new Intent(this, CouvriDompter.class);
            this.startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_notes) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Notes");
            }

            intent = new Intent(this, AussitoEmmenes.class);
            this.startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_feedback) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Feedback");
            }

            // Feedback opens a chooser for an email to a resource address. Its subject is a
            // resource string, ": " and the package name, and its type is message/rfc822, the MIME
            // type for email messages.
            email =
                    new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{this.getResources()
                            .getString(R.string.linnomNetend)});
            email.putExtra(Intent.EXTRA_SUBJECT,
                    this.getResources()
                            .getString(R.string.rsurentSembl) +
                            ": " +
                            this.getPackageName());
            email.setType("message/rfc822");
            intent = Intent.createChooser(email,
                    this.getResources().getString(R.string.zvisionsIndiq));
            this.startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_settings) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Settings");
            }

            intent = new Intent(this, FanzhSacerdo.class);
            this.startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_store) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Store");
            }

            this.appSettings.openLink(this.activityContext,
                    "str");
            return true;
        } else if (itemId == R.id.menu_video) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Video");
            }

            this.appSettings.openLink(this.activityContext,
                    "vid");
            return true;
        } else if (itemId == R.id.menu_ads) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Remove ads");
            }

            // If either of two resource strings is empty, the purchase screen is not opened,
            // though the click is still consumed.
            if (this.activityContext.getResources()
                    .getString(R.string.sdanesLordi).equals("") ||
                    this.activityContext.getResources()
                            .getString(R.string.ocroientSoixan)
                            .equals("")) {
                return true;
            }

            Intent purchaseIntent =
                    new Intent(this, DautresJerusa.class);
            this.startActivity(purchaseIntent);
            return true;
        } else if (itemId == R.id.menu_home) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "High menu", "Click",
                        "Home");
            }

            Intent homeIntent = new Intent(this, AussiTrones.class);
            this.startActivity(homeIntent);
            return true;
        } else if (itemId == android.R.id.home) {
            this.onBackPressed();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /** The note editor starts this list again once a note is saved or deleted. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Restarting with the same id discards the old result and loads fresh rows, so flags and
        // notes are re-read.
        LoaderManager.getInstance(this).restartLoader(112, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Font scale is built as "1.<fontSize>"
        String fontScaleText = "1." + this.fontSize + "f";
        // For example, fontSize 2 gives "1.2f", which Float.parseFloat reads as 1.2 because it
        // accepts the trailing f; fontSize 15 gives 1.15.
        this.appSettings.applyFontScale(this, this.getResources().getConfiguration(),
                Float.parseFloat(fontScaleText));
        // ExtraData is reset to an empty string each time this screen resumes.
        this.prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ignores id and args and queries contentUri with no projection, selection or sort order.
     * Every call therefore returns all columns of all rows in the provider's default order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this.activityContext,
                this.contentUri,
                null, null,
                null, null);
    }
}
