/*
 * Shows the user's saved verse notes as a list and lets them act on each verse. onCreate builds
 * the screen and starts a CursorLoader on the notes URI from GloireToujour; onLoadFinished hands
 * the cursor to a NotesAdapter whose getView fills and colours each row from the cursor and the
 * database. A long press or the row's menu button opens a context menu; onContextItemSelected
 * favourites, shares, copies, annotates or marks the verse. For marking, saveVerseAndShowSheet
 * stores the verse in SharedPreferences and shows a bottom sheet, and straiteeRegne later reads
 * those preferences back to apply the chosen colour or action. Most actions then restart loader
 * 112 so the list is rebuilt from fresh data.
 */
package bible.catholique.audio.francais.pourritnauront;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatActivity;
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

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import notes.NoteStore;

import adapters.NotesAdapter;

import java.lang.ref.WeakReference;

public class AussitoEmmenes extends BaseBibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Cursor columns bound to the row views, paired by index with toViews: "texto" goes to the
     * first id, "numero" to the second, and so on, so both arrays must stay the same length and
     * order.
     */
    String[] fromColumns = {"texto", "numero", "capitulo", "notas", "date"};

    /**
     * Row view ids filled from fromColumns; getView later reads these views back through the
     * ViewHolder and rewrites several of them.
     */
    int[] toViews = {R.id.fexciteVolon, R.id.imisericAttent, R.id.penvoyeVendan,
            R.id.ilunivParol, R.id.vpgihkJugemen};

    private TextView headerText;
    private ListView listView;
    private Cursor cursor;
    private NotesAdapter adapter;
    /**
     * Holder of the row most recently built by getView; onDestroy clears it.
     */
    private NotesAdapter.ViewHolder currentHolder;
    private RelativeLayout loadingLayout;
    private BottomSheetDialog bottomSheet;
    private AppCompatActivity activity;
    /**
     * fontSize comes from preferences and is turned into a font scale in onResume; defaultColor is
     * the unmarked row background, compared against row colours to tell marked from unmarked rows;
     * initialVerse is the list position to scroll to, taken from the "Ver" extra.
     */
    private int fontSize, defaultColor, initialVerse;
    private ViewGroup rootView;
    /**
     * Set once this screen has called NoteStore.jlheritaBien.addNote, from either the context menu
     * or the bottom sheet; onDestroy checks it before calling release.
     */
    private boolean noteAdded;
    /**
     * Delayed snackbar task posted by onNewIntent; kept so onPause and onDestroy can remove it
     * before it runs.
     */
    private Runnable pendingRunnable;
    /**
     * Runs pendingRunnable on the thread that created the activity, which is the main thread.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {
        public ActivityHandler(AussitoEmmenes owner) {
            WeakReference<AussitoEmmenes> target = new WeakReference<>(owner);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaches the cursor from the adapter before closing it, so the list never reads a closed
        // cursor.
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Saves the verse's id, list position, current background colour (prior), chapter, book id,
     * number, text and book name in preferences, then shows the colour bottom sheet. straiteeRegne
     * reads the same keys back, so the key names here and there must match.
     */
    public void saveVerseAndShowSheet(final String verseId, final int position, final int prior,
            final String verseNumber, final String verseText, final String bookName, final int chapter, final int bookId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // apply() writes asynchronously but updates the in-memory preferences at once, so
                // a later read in straiteeRegne already sees these values.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", prior);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("ver_id_libro", bookId);
                editor.putString("imisericAttentber", verseNumber);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                editor.apply();
                int layout;
                // Devices at API 21 or above get one sheet layout and older devices another; both
                // are used only as the sheet's content view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layout = R.layout.luimeme_nuitla;
                } else {
                    layout = R.layout.lapai_commen;
                }
                View sheetView = getLayoutInflater().inflate(layout, null);
                bottomSheet = new BottomSheetDialog(AussitoEmmenes.this);
                bottomSheet.setContentView(sheetView);
                // The sheet is shown only while the activity is set and not finishing, since
                // showing a dialog on a finishing activity can fail.
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Hides the loading overlay once any result arrives, including a null or closed cursor.
        loadingLayout.setVisibility(View.INVISIBLE);
        if (data != null && !data.isClosed()) {
            adapter.swapCursor(data);
            // An empty notes table still swaps in the cursor, so the list shows no rows, and a
            // long snackbar is shown.
            if (data.getCount() == 0) {
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources()
                        .getText(R.string.mladorInhabit)), "LONG", 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // The list header shifts adapter positions by one
        cursor = adapter.getCursor();
        // For example, long-pressing the first note row gives info.position 1, which moves the
        // cursor to row 0.
        cursor.moveToPosition(position - 1);

        if (cursor.getCount() != 0 && cursor != null) {
            LinearLayout row = (LinearLayout) info.targetView;
            NotesAdapter.ViewHolder holder = (NotesAdapter.ViewHolder) row.getTag();
            TextView verseNumberView = holder.verseNumber;
            TextView verseTextView = holder.verseText;
            TextView commentaryView = holder.commentaryText;
            TextView noteView = holder.noteText;
            TextView chapterView = holder.chapterNumber;
            TextView bookNameView = holder.bookName;

            // info.id is the adapter's row id for the pressed row, used as the verse id for the
            // database and note calls.
            String verseId = String.valueOf(info.id);
            String verseNumber = String.valueOf(verseNumberView.getText());
            // getView displays the chapter as "N:", so the colon is removed before the value is
            // parsed; for example "12:" becomes "12".
            String chapter = String.valueOf(chapterView.getText()).replace(":", "");
            String verseText = String.valueOf(verseTextView.getText());
            String bookName = String.valueOf(bookNameView.getText());
            String commentary = String.valueOf(commentaryView.getText());
            String noteText = String.valueOf(noteView.getText());
            // Three share strings are built up front from the same verse fields, each with a
            // different target tag; each branch below uses at most one of them.
            String shareFacebook = appSettings.buildShareText(activityContext, "FB", bookName, chapter, verseNumber, verseText);
            String shareOther = appSettings.buildShareText(activityContext, "Other", bookName, chapter, verseNumber, verseText);
            String shareWhatsapp = appSettings.buildShareText(activityContext, "WA", bookName, chapter, verseNumber, verseText);

            int itemId = item.getItemId();
            if (itemId == R.id.fav) {
                // toggleBis returns the new favourite state, which picks the added or removed
                // message; restarting the loader then redraws the row in italic or normal text.
                boolean nowFavorite = database.toggleBis(verseId);
                if (nowFavorite) {
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.qprenaWknmq)), "SHORT", 1);
                } else {
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.hdetreTuerez)), "SHORT", 1);
                }
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.share) {
                // Generic plain-text share through the system chooser, using the "Other" share
                // text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.drejouLances));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareOther);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.rlimpiFesti)));
                return true;
            } else if (itemId == R.id.whats) {
                // Does nothing when WhatsApp is not installed; when it is, a failed launch is
                // caught and ignored, and the item still counts as handled.
                if (appSettings.isWhatsAppInstalled(activityContext)) {
                    try {
                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent whatsapp = new Intent();
                        whatsapp.setAction(Intent.ACTION_SEND);
                        whatsapp.setPackage("com.whatsapp");
                        whatsapp.putExtra(Intent.EXTRA_TEXT, shareWhatsapp);
                        whatsapp.setType("text/plain");
                        startActivity(whatsapp);
                    } catch (ActivityNotFoundException ex) {
                        // WhatsApp could not be started; ignore
                    }
                }
                return true;
            } else if (itemId == R.id.face) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Facebook");
                }
                // Share dialog with the verse as a quote and a content URL pointing at this app's
                // store listing, with referral parameters built from getPackageName().
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(shareFacebook)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb" + "%26utm_term%3D" + getPackageName()))
                        .build();
                ShareDialog dialog = new ShareDialog(AussitoEmmenes.this);
                dialog.show(content);
                return true;
            } else if (itemId == R.id.note) {
                // noteAdded makes onDestroy close the NoteStore editor, which happens only when
                // this screen opened it.
                NoteStore.jlheritaBien.addNote(activityContext, Integer.parseInt(verseId), 2);
                noteAdded = true;
                return true;
            } else if (itemId == R.id.copy) {
                // Copies the formatted share text, not only the raw verse, and confirms with a
                // snackbar only when a clipboard service is available.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareOther);
                    clipboard.setPrimaryClip(clip);
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
                }
                return true;
            } else if (itemId == R.id.copycom) {
                // An empty commentary view copies nothing, but the item still returns true.
                if (!commentary.equals("")) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), commentary);
                        clipboard.setPrimaryClip(clip);
                        appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
                    }
                }
                return true;
            } else if (itemId == 7777) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), noteText);
                    clipboard.setPrimaryClip(clip);
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
                }
                return true;
            } else if (itemId == R.id.mark) {
                // getView always sets a plain background colour, so the background is a
                // ColorDrawable whose colour is passed on as the prior colour.
                int color = ((ColorDrawable) row.getBackground()).getColor();
                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // An unmarked row ("0") opens the colour sheet; any other mark value is cleared to
                // 0 and the row fades from its current colour back to defaultColor.
                if (mark.equals("0")) {
                    saveVerseAndShowSheet(verseId, position, color, verseNumber, verseText, bookName, Integer.parseInt(chapter), bookId);
                } else {
                    database.toggleMark(verseId, 0);
                    appSettings.animateBackground(activityContext, row, color, defaultColor, 300, 0);
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.lforteEndroi)), "SHORT", 3);
                }
                // The loader restarts on both paths, so the list is requeried even though the
                // sheet path has not changed the mark yet.
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.share_as_img) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Share with img");
                }
                // The book id is read from the cursor column "libro", not from the row views, and
                // is used for the chapter count.
                int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                Intent imageIntent = new Intent(activityContext, GrandeAuparav.class);
                imageIntent.putExtra("ChapQuant", database.getChapterCount(bookId));
                imageIntent.putExtra("v_text", verseText);
                imageIntent.putExtra("b_name", bookName);
                imageIntent.putExtra("v_number", Integer.parseInt(verseNumber));
                imageIntent.putExtra("c_number", Integer.parseInt(chapter));
                imageIntent.putExtra("b_id", bookId);
                imageIntent.putExtra("imgBg", appSettings.nextBackgroundId(activityContext));
                imageIntent.putExtra("ref", "Verses");
                imageIntent.putExtra("from", "verse");
                // The action is set to the current time in milliseconds, so each launch carries a
                // new action string.
                imageIntent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(imageIntent);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        }
        // Reached when the cursor has no rows.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // Order matters: the content view and action bar are set up before headerText, rootView
        // and listView are used, and the adapter is created before setAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talen_sagesse);
        this.activity = this;
        appSettings.applyWindowStyle(activityContext, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View customTitle = LayoutInflater.from(this).inflate(R.layout.doutra_macons, null);
            headerText = customTitle.findViewById(R.id.ireprochLegypte);
            actionBar.setCustomView(customTitle);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Resets the shared tick counter and loads the text key that getView later passes to
        // formatText for each verse.
        SidonieVillage.tickCount = 0;
        if (eventLogger != null) {
            eventLogger.logScreen(this, "Notes");
        }

        headerText.setText(getResources().getString(R.string.bpersonnPrends));
        // The default font size is a string resource parsed as an int, so a non-numeric resource
        // would throw here.
        fontSize = prefs.getInt("fontSize",
                Integer.parseInt(activityContext.getString(R.string.apartageGemisse)));
        SidonieVillage.textKey = prefs.getString("blequelPommes", "DEFAULT");

        // Starts loader 112 and forces a load; later updates use restartLoader with the same id,
        // and onCreateLoader ignores the id.
        LoaderManager.getInstance(activity).initLoader(112, null, this).forceLoad();

        defaultColor = getResources().getColor(R.color.uparfaNaatio);

        rootView = findViewById(android.R.id.content);

        // initialVerse stays 0 when there are no extras or no "Ver" key, which skips the scroll at
        // the end of onCreate.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            initialVerse = bundle.getInt("Ver");
        }

        listView = findViewById(R.id.qarracNourri);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Loading overlay: a full-screen layout with a 100 by 100 centred spinner, added on top of
        // the content root and hidden by onLoadFinished.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.uparfaNaatio));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner is also the list's empty view.
        listView.setEmptyView(progressBar);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(100, 100);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, centerParams);
        rootView.addView(loadingLayout);

        // Non-selectable header with the screen title; because it is a header, list and
        // context-menu positions are one higher than cursor rows.
        TextView listHeader = new TextView(this);
        listHeader.setText(getResources().getString(R.string.bpersonnPrends));
        listHeader.setTextSize(34);
        listHeader.setTextColor(getResources().getColor(R.color.ylientOuvrir));
        listHeader.setPadding(
                appSettings.dpToPx(activityContext, 15),
                appSettings.dpToPx(activityContext, 15),
                0,
                appSettings.dpToPx(activityContext, 15)
        );
        listHeader.setGravity(Gravity.START);
        // A newly created view has no layout params yet, so the else branch normally builds them.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) listHeader.getLayoutParams();
        if (params != null) {
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        listHeader.setLayoutParams(params);
        listView.addHeaderView(listHeader, null, false);

        // Row adapter, given a null cursor at first; the loader swaps the real cursor in. getView
        // below overrides what the column binding put in several views.
        adapter = new NotesAdapter(this, R.layout.ordonn_ensuite, null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 2) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Keeps the adapter's cursor in the activity field, which onDestroy later closes.
                cursor = getCursor();
                View view = super.getView(position, convertView, parent);
                currentHolder = (ViewHolder) view.getTag();
                TextView verseTextView = currentHolder.verseText;
                TextView verseNumberView = currentHolder.verseNumber;
                TextView chapterNumberView = currentHolder.chapterNumber;
                TextView bookNameView = currentHolder.bookName;
                TextView commentaryView = currentHolder.commentaryText;
                TextView noteView = currentHolder.noteText;
                ImageView menuButton = currentHolder.menuButton;
                ImageView shareButton = currentHolder.shareButton;
                final String chapterNumberText, verseNumberText;
                chapterNumberText = chapterNumberView.getText().toString();
                verseNumberText = verseNumberView.getText().toString();
                // The verse text is passed through formatText with the text key and then shown as
                // HTML.
                final String verseText = appSettings.formatText(verseTextView.getText().toString(), SidonieVillage.textKey);
                // mark, bis and libro are read after super.getView, relying on that call to leave
                // the cursor on this row.
                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String bis = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
                // The chapter and verse views still hold the raw column values here, before the
                // colon is added below, so they parse as plain integers.
                int chapterNumber = Integer.parseInt(chapterNumberText);
                int verseNumber = Integer.parseInt(verseNumberText);
                int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                int bookNumber = database.getBookNumberById(bookId);
                String bookName = database.getBookName(bookId);
                verseTextView.setText(Html.fromHtml(verseText));
                bookNameView.setText(bookName);
                // Shows the chapter as "N:"; onContextItemSelected strips the colon again.
                chapterNumberView.setText(String.format("%s:", chapterNumberText));
                // A non-"0" mark is passed as an integer to getMarkName for the row colour.
                // Night mode also recolours the icons and labels for marked rows.
                if (!mark.equals("0")) {
                    view.setBackgroundColor(appSettings.resolveColor(activityContext, appSettings.getMarkName(Integer.parseInt(mark))));
                    if (prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES) {
                        shareButton.setColorFilter(activityContext.getResources().getColor(R.color.jrejouiDellem));
                        menuButton.setColorFilter(activityContext.getResources().getColor(R.color.llechelAvanthi));
                        chapterNumberView.setTextColor(activityContext.getResources().getColor(R.color.llechelAvanthi));
                        verseNumberView.setTextColor(activityContext.getResources().getColor(R.color.llechelAvanthi));
                        bookNameView.setTextColor(activityContext.getResources().getColor(R.color.llechelAvanthi));
                    }
                } else {
                    view.setBackgroundColor(defaultColor);
                    shareButton.setColorFilter(activityContext.getResources().getColor(R.color.jincliJosue));
                    menuButton.setColorFilter(activityContext.getResources().getColor(R.color.ylientOuvrir));
                    chapterNumberView.setTextColor(activityContext.getResources().getColor(R.color.jrejouiDellem));
                    verseNumberView.setTextColor(activityContext.getResources().getColor(R.color.jrejouiDellem));
                    bookNameView.setTextColor(activityContext.getResources().getColor(R.color.jrejouiDellem));
                }

                // A bis value of "1" shows the verse in italics; every other value resets it to
                // normal, which matters because row views are reused.
                if (bis.equals("1")) {
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseTextView.setTypeface(null, Typeface.NORMAL);
                }

                // Commentary appears only when the resource flag is "1" and the database has text
                // for this book number, chapter and verse; otherwise the view is hidden and
                // emptied, so a reused row shows no old text.
                if (getResources().getString(R.string.ieladaEmpress).equals("1")) {
                    String commentary = database.getCommentary(bookNumber, chapterNumber, verseNumber);
                    if (commentary != null) {
                        commentaryView.setVisibility(View.VISIBLE);
                        commentaryView.setText(Html.fromHtml(commentary));
                    } else {
                        commentaryView.setVisibility(View.GONE);
                        commentaryView.setText("");
                    }
                } else {
                    commentaryView.setVisibility(View.GONE);
                    commentaryView.setText("");
                }
                if (getResources().getString(R.string.ylargeurRempl).equals("1")) {
                    // Only the part before the first "|" is shown, in quotes; for example
                    // "Remember this|extra" is displayed as "Remember this" with its quotes.
                    String note = database.getNote(bookNumber, chapterNumber, verseNumber);
                    if (note != null) {
                        noteView.setVisibility(View.VISIBLE);
                        String[] parts = note.split("\\|");
                        noteView.setText(String.format("\"%s\"", parts[0]));
                    } else {
                        noteView.setVisibility(View.GONE);
                        noteView.setText("");
                    }
                } else {
                    noteView.setVisibility(View.GONE);
                    noteView.setText("");
                }
                // Tapping a row opens the verse in its chapter, passing the book's chapter count.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appSettings.openChapter(activityContext, bookName, chapterNumber, bookId,
                                verseNumber, database.getChapterCount(bookId), 0);
                    }
                });
                // The menu button opens the same context menu as a long press.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View anchorView) {
                        openContextMenu(anchorView);
                    }
                });
                // The share button builds its quote from the row's raw chapter and verse text
                // captured above, not from the views after formatting.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String shareFacebook = appSettings.buildShareText(activityContext, "FB", bookName, chapterNumberText, verseNumberText, verseText);
                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext, "Verse", "Menu", "Facebook");
                        }
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareFacebook)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb" + "%26utm_term%3D" + getPackageName()))
                                .build();
                        ShareDialog dialog = new ShareDialog(AussitoEmmenes.this);
                        dialog.show(content);
                    }
                });
                return view;
            }
        };

        // Registers the list so long presses create the context menu handled by
        // onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
            }
        });
        listView.setAdapter(adapter);

        // Posting the scroll waits until the list has been laid out; initialVerse is used as a
        // list position, which includes the header.
        if (initialVerse != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(initialVerse);
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu for one row from that row's views and database state;
        // onContextItemSelected then acts on the chosen item.
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.entrer_disrae, contextMenu);

        MenuItem fav = contextMenu.findItem(R.id.fav);
        MenuItem mark = contextMenu.findItem(R.id.mark);
        MenuItem whatsapp = contextMenu.findItem(R.id.whats);
        MenuItem note = contextMenu.findItem(R.id.note);
        MenuItem copyCommentary = contextMenu.findItem(R.id.copycom);
        MenuItem listen = contextMenu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout row = (LinearLayout) info.targetView;
        NotesAdapter.ViewHolder holder = (NotesAdapter.ViewHolder) row.getTag();
        TextView commentaryView = holder.commentaryText;
        TextView noteView = holder.noteText;
        String verseId = String.valueOf(info.id);
        String commentaryText = String.valueOf(commentaryView.getText());
        String noteText = String.valueOf(noteView.getText());
        // The listen item is always hidden on this screen.
        listen.setVisible(false);

        // Copy-commentary is hidden when commentary is turned off by resource, or when the row's
        // commentary is empty or equals the copy confirmation string.
        if (getResources().getString(R.string.ieladaEmpress).equals("0")) {
            copyCommentary.setVisible(false);
        }
        if (commentaryText.equals("") || commentaryText.contentEquals(activityContext.getResources().getText(R.string.vtorrentCompati))) {
            copyCommentary.setVisible(false);
        }

        // With notes on and a note present, the note item is retitled and item 7777 is added at
        // order 9 to copy the note.
        if (getResources().getString(R.string.ylargeurRempl).equals("0")) {
            note.setVisible(false);
        } else {
            if (!noteText.equals("")) {
                note.setTitle(getResources().getText(R.string.wboiteHfoxr));
                contextMenu.add(Menu.NONE, 7777, 9, activityContext.getResources().getText(R.string.kdesignaEnivres));
            }
        }
        if (appSettings.isWhatsAppInstalled(activityContext)) {
            whatsapp.setVisible(true);
        } else {
            whatsapp.setVisible(false);
        }
        // The favourite item is retitled when the verse is already a favourite.
        if (database.isVerseBis(verseId)) {
            fav.setTitle(getResources().getText(R.string.afruitieBatiss));
        }
        // Rows still on defaultColor count as unmarked and get the mark title; any other colour
        // gets the unmark title, matching the branches in onContextItemSelected.
        int color = ((ColorDrawable) row.getBackground()).getColor();
        if (color == defaultColor) {
            mark.setTitle(getResources().getText(R.string.rretentiCinqua));
        } else {
            mark.setTitle(getResources().getText(R.string.gsolutioExalte));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Group dividers are enabled before inflating; store and video items appear only when
        // their features are enabled, and the notes item is always hidden because this is the
        // notes screen.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.iniquit_triste, menu);
        MenuItem notesItem = menu.findItem(R.id.menu_notes);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);
        if (!appSettings.isFeatureEnabled(activityContext, "str")) {
            store.setVisible(false);
        }
        if (!appSettings.isFeatureEnabled(activityContext, "vid")) {
            video.setVisible(false);
        }
        notesItem.setVisible(false);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending delayed snackbar so it does not run after the activity is destroyed.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        // The adapter drops its cursor before the stored cursor is closed, so the list never binds
        // a closed cursor.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (currentHolder != null) {
            currentHolder = null;
        }
        // release is called only when this screen called addNote.
        if (noteAdded) {
            NoteStore.jlheritaBien.release();
        }
        // Dismisses and drops the bottom sheet so it is not left attached to a destroyed activity.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing "From" key reads as 0, which does nothing; 1 picks one message and any
            // other non-zero value picks the second.
            int from = bundle.getInt("From");
            if (from != 0) {
                // Requeries the list first, then shows the message 300 ms later through the
                // handler.
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                final int messageRes;
                if (from == 1) {
                    messageRes = R.string.npecherAllelu;
                } else {
                    messageRes = R.string.urendsChati;
                }

                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        appSettings.showSnackbar(activityContext, rootView,
                                String.valueOf(getResources().getText(messageRes)), "LONG", 0);
                    }
                };
                handler.postDelayed(pendingRunnable, 300);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        if (itemId == R.id.menu_fav) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Favorites");
            }
            intent = new Intent(this, CouvriDompter.class);
        } else if (itemId == R.id.menu_high) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Marked");
            }
            intent = new Intent(this, PlaiesMalheur.class);
        } else if (itemId == R.id.menu_feedback) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Feedback");
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.linnomNetend)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rsurentSembl) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            intent = Intent.createChooser(emailIntent, getResources().getString(R.string.zvisionsIndiq));
        } else if (itemId == R.id.menu_settings) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Settings");
            }
            intent = new Intent(this, FanzhSacerdo.class);
        } else if (itemId == R.id.menu_store) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Store");
            }
            appSettings.openLink(activityContext, "str");
            return true;
        } else if (itemId == R.id.menu_video) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Video");
            }
            appSettings.openLink(activityContext, "vid");
            return true;
        } else if (itemId == R.id.menu_ads) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Remove ads");
            }
            String eid = activityContext.getResources().getString(R.string.sdanesLordi);
            String sub = activityContext.getResources().getString(R.string.ocroientSoixan);
            // If either resource string is empty, intent stays null and nothing starts, but the
            // item still counts as handled.
            if (eid.equals("") || sub.equals("")) {
                intent = null;
            } else {
                intent = new Intent(this, DautresJerusa.class);
            }
        } else if (itemId == R.id.menu_home) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Note menu", "Click", "Home");
            }
            intent = new Intent(this, AussiTrones.class);
        } else if (itemId == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // intent is null only in the empty-resource ads case.
        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The font size is appended after "1." to form the scale: fontSize 5 gives "1.5f", which
        // parses as 1.5, and fontSize 12 gives "1.12f", which parses as 1.12.
        float fontScale = Float.parseFloat("1." + this.fontSize + "f");
        appSettings.applyFontScale(this, getResources().getConfiguration(), fontScale);
        // Clears the "ExtraData" preference each time the screen resumes.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every row of the notes URI with no projection, selection or sort order.
        Uri notesUri = GloireToujour.getInstance().notesUri;
        return new CursorLoader(activityContext, notesUri, null, null, null, null);
    }

    /**
     * Acts on a clicked view by its id, using the verse that saveVerseAndShowSheet saved in
     * preferences. It closes the sheet, applies a colour mark or another action, then requeries
     * the list.
     */
    public void straiteeRegne(View view) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // Defaults are used when nothing was saved: verse id "1", verse number "1", position 0,
        // prior defaultColor, chapter 0 and book id 0.
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("imisericAttentber", "1");
        String verseText = prefs.getString("ver_text", "");
        String bookName = prefs.getString("ver_nombre_libro", "");
        String colorName;
        int position = prefs.getInt("ver_position_color", 0);
        int prior = prefs.getInt("ver_prior_color", defaultColor);
        int chapter = prefs.getInt("ver_capitulo", 0);
        int bookId = prefs.getInt("ver_id_libro", 0);

        // The row is looked up by the saved list position, so it can differ from the marked verse
        // if the list changed after the sheet opened.
        View row = appSettings.getViewAtPosition(position, listView);
        // Share text rebuilt from the saved fields, used only by the share branch.
        String shareText = appSettings.buildShareText(activityContext, "Other", bookName, String.valueOf(chapter), verseNumber, verseText);
        int viewId = view.getId();
        // Each colour branch maps its id to a colour name and toggles that mark in the database. A
        // true result fades the row from the prior colour to the new one and shows a message; a
        // false result fades it back to the prior colour.
        if (viewId == R.id.gray) {
            colorName = "SoftGray";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.blue) {
            colorName = "SoftBlue";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.pink) {
            colorName = "SoftPink";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.skyblue) {
            colorName = "SoftSkyblue";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.marineblue) {
            colorName = "SoftMarineblue";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.yellow) {
            colorName = "SoftYellow";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.orange) {
            colorName = "SoftOrange";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.violet) {
            colorName = "SoftViolet";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.green) {
            colorName = "SoftGreen";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.brown) {
            colorName = "SoftBrown";
            if (database.toggleMark(verseId, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, row, prior, appSettings.resolveColor(activityContext,colorName), 300, 0);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, row, appSettings.resolveColor(activityContext,colorName), prior, 300, 0);
            }
        } else if (viewId == R.id.kconspirConsacr) {
            // Same favourite toggle as the context menu, but it reports the result only by
            // snackbar; the loader restart below refreshes the row.
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Bottom menu", "Favorites");
            }
            boolean nowFavorite = database.toggleBis(verseId);
            if (nowFavorite) {
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.qprenaWknmq)), "SHORT", 1);
            } else {
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.hdetreTuerez)), "SHORT", 1);
            }
        } else if (viewId == R.id.nfdsxSente) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Bottom menu", "Notes");
            }
            // Opens the note editor for the saved verse and sets noteAdded so onDestroy calls
            // release.
            NoteStore.jlheritaBien.addNote(activityContext, Integer.parseInt(verseId), 2);
            noteAdded = true;
        } else if (viewId == R.id.sdaialLensev) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu", "Copy");
            }
            // Copies only the saved verse text, not the formatted share text that the context menu
            // copies.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseText);
                clipboard.setPrimaryClip(clip);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
            }
        } else if (viewId == R.id.iplanteLintend) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu", "Share");
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.drejouLances));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.rlimpiFesti)));
        } else if (viewId == R.id.gsauronAccord) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu", "Share as img");
            }
            Intent imageIntent = new Intent(activityContext, GrandeAuparav.class);
            imageIntent.putExtra("ChapQuant", database.getChapterCount(bookId));
            imageIntent.putExtra("v_text", verseText);
            imageIntent.putExtra("b_name", bookName);
            // verseNumber defaults to "1", so this parse succeeds even when nothing was saved. A
            // stored non-numeric verse number would throw.
            imageIntent.putExtra("v_number", Integer.parseInt(verseNumber));
            // The chapter is passed as the stored int, unlike the context-menu path, which parses
            // it from the row text.
            imageIntent.putExtra("c_number", chapter);
            imageIntent.putExtra("b_id", bookId);
            imageIntent.putExtra("imgBg", appSettings.nextBackgroundId(activityContext));
            imageIntent.putExtra("ref", "Verses");
            imageIntent.putExtra("from", "verse");
            imageIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(imageIntent);
        }
        // The clicked sheet view is marked selected whatever branch ran, including an id that
        // matched none.
        view.setSelected(true);

        // Restarts the loader after every click so the list reflects the new mark or favourite
        // state.
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
    }
}
