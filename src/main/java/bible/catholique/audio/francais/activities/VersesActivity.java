/*
 * Shows one chapter of a book as a list of verses and lets the reader mark, favourite, annotate,
 * copy, share and listen to them. Rows come from a CursorLoader with id 112 into a ChapterAdapter
 * that createAdapter builds from three display flags, and most actions that change stored verse
 * state end by restarting that loader so the list redraws. Speech goes through one static, softly
 * held TextToSpeech engine that startSpeaking builds on demand. speakChapter and speakVerse queue
 * text on it, and an utterance listener tracks progress in ttsPosition. Ads follow a fallback
 * chain across a Facebook native banner, an AdMob native ad and an AdMob banner, counted in
 * adFailures, which ends in a web banner. Moving between chapters starts a new instance of this
 * activity with Book, Chap, ChapQuant, BookName and Referer extras, and stores the last chapter
 * read for each book in preferences.
 */
package bible.catholique.audio.francais.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.db.LinkMovementHelper;
import app.db.SwipeTouchListener;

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

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dialogs.AdsManager;
import dialogs.ChapterPickerDialog;
import notes.NoteStore;

import adapters.ChapterAdapter;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity is its own search-text listener and its own loader callback, so `this` is passed to
 * setOnQueryTextListener and to every initLoader and restartLoader call for loader 112.
 */
public class VersesActivity extends BaseBibleActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static, so every instance of this activity shares one engine: a new instance opened by
     * chapter navigation finds the previous engine here, and releaseTts shuts it down. Each use
     * checks both the reference and its referent for null, because the system can clear a soft
     * referent.
     */
    private static SoftReference<TextToSpeech> ttsRef;
    /**
     * Replaced rather than changed whenever a display flag flips, because createAdapter fixes the
     * flags when it builds the adapter. The loader's cursor is swapped into whichever adapter is
     * current.
     */
    private ChapterAdapter adapter;
    private ListView listView;
    /**
     * Shared scratch handle that getView, the row click and the context menu each reassign to the
     * adapter's current cursor. onDestroy closes whatever it holds last.
     */
    private Cursor cursor;
    private Menu optionsMenu;
    private TextView emptyView;
    private WebView bannerWebView;
    /**
     * Used only to post pendingRunnable with a delay from onNewIntent, and to remove it again in
     * onPause and onDestroy.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private Runnable pendingRunnable;
    /**
     * Overwritten by every getView call with the holder of the row just built. onDestroy clears
     * it.
     */
    private ChapterAdapter.ViewHolder viewHolder;
    private UtteranceProgressListener utteranceListener;
    private String storedVoice;
    private String ttsLanguage;
    private AdView adView;
    private TextView titleView;
    private ImageView commentsIcon;
    private ImageView notesIcon;
    private ImageView numbersIcon;
    private ProgressDialog progressDialog;
    private BottomSheetDialog bottomSheet;
    private ViewGroup rootView;
    /**
     * Preference value that onResume turns into a font scale by writing it after "1.".
     */
    private int fontSize;
    private int nightMode;
    /**
     * Index from the Book extra, used by the loader, search queries and navigation. bookOffset
     * below is derived from it through database.getBookNumberById and is the key for subheadings,
     * commentary and notes.
     */
    private int bookIndex;
    private int chapterNumber;
    /**
     * Verse from the Ver extra, 0 when absent. When it is set, onCreate scrolls to row verseNumber
     * - 1 and getView tints that row.
     */
    private int verseNumber;
    private int bookOffset;
    /**
     * Number of chapters in the current book, passed in as ChapQuant. navigateChapter compares
     * chapterNumber with it to decide whether "next" leaves the book.
     */
    private int chapterCount;
    /**
     * Highest book index that "next" can move to, read from the bookTotal preference with a
     * default of 0.
     */
    private int bookTotal;
    /**
     * Row at which speakChapter starts queuing text. While it is 0, book and chapter are announced
     * first. The utterance listener moves it forward and sets it back to 0.
     */
    private int ttsPosition;
    private int colorBackground;
    private int colorMuted;
    private int colorHighlight;
    private int colorVerseNumber;
    private int colorText;
    private int backgroundImage;
    /**
     * pitch and speechRate are read from integer preferences in tenths and converted in
     * startSpeaking before they reach the engine.
     */
    private double pitch;
    private double speechRate;
    private String bookName;
    private String referer;
    private Dialog exitDialog;
    /**
     * Daily extra. Any non-zero value makes navigation finish this instance before starting the
     * next one. The value 1 also saves the chapter as last read and highlights the passed verse in
     * getView.
     */
    private int dailyMode;
    private ImageView soundIcon;
    private RelativeLayout loadingLayout;
    private AppCompatActivity hostActivity;
    /**
     * Set by the banner's WebViewClient callbacks and read when the page finishes.
     */
    private boolean webFailed;
    private boolean showNotes;
    private boolean showComments;
    private boolean showNumbers;
    /**
     * True while the search view is expanded or a query is typed. speakChapter and speakVerse
     * refuse to run while it is set.
     */
    private boolean searchActive;
    /**
     * True only after a successful onInit and until releaseTts or an utterance error. Callers test
     * it to choose between speaking at once and building an engine first.
     */
    private boolean ttsReady;
    private boolean purchased;
    /**
     * Set on a new intent, on restart or when the orientation changed since the last creation.
     * onResume skips the promo dialog when it is set.
     */
    private boolean recreated;
    /**
     * chaptersShown, textSizeShown and notesShown record which app-wide dialog helpers were opened
     * here, so onPause, onStop and onDestroy dismiss or release only those.
     */
    private boolean chaptersShown;
    private boolean textSizeShown;
    private boolean notesShown;
    /**
     * Row count of the chapter cursor, stored by speakChapter so the listener's onDone can tell
     * when the last row has been read.
     */
    private int cursorSize;
    private LinearLayout controlsLayout;
    /**
     * Paired by position with toViewIds: column numero binds to the first view and texto to the
     * second. getView later reads both views back through the ViewHolder.
     */
    private final String[] fromColumns = {"numero", "texto"};
    private final int[] toViewIds = {R.id.metrangeHebro, R.id.fexciteVolon};

    /**
     * Halts speech but keeps the engine and ttsReady, so the next request can speak without
     * waiting for initialisation.
     */
    private void stopSpeaking() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
        }
    }

    /**
     * Unlike stopSpeaking, this shuts the engine down and clears the static reference, so the next
     * speech request must go through startSpeaking again. The sound icon is reset to its idle tint
     * even when no engine existed.
     */
    private void releaseTts() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
            ttsRef.get().shutdown();
            ttsRef = null;
        }
        ttsReady = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (appSettings.isOnline(this)) {
            bannerWebView = (WebView) findViewById(R.id.zviviezEphraim);
            if (bannerWebView != null) {
                bannerWebView.setVisibility(View.VISIBLE);
                // Hardware layers from KitKat on, software layers below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings settings = bannerWebView.getSettings();
                // Third-party cookies can only be enabled per WebView from Lollipop on, so older
                // versions skip this.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(bannerWebView, true);
                }
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setLoadWithOverviewMode(true);
                settings.setPluginState(WebSettings.PluginState.ON);
                settings.setAppCacheEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                settings.setSupportMultipleWindows(true);
                bannerWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageStarted clears the flag, onReceivedError may set it, and
                        // onPageFinished reads it. A page that failed is hidden once loading ends,
                        // and the next load starts clean. INVISIBLE keeps the banner's space in
                        // the layout.
                        if (webFailed) {
                            bannerWebView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        webFailed = false;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        webFailed = true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links with an http, https or market scheme that do not end in
                        // .banner.html go to appSettings.openUrl and are consumed here. Any other
                        // URL returns false and loads inside the WebView itself.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) && !url.endsWith(".banner.html")) {
                            appSettings.openUrl(activityContext, url);
                            return true;
                        }
                        return false;
                    }
                });

                // The address is the resource base plus "a/" plus the package name plus
                // ".banner.html". It matches the exclusion above, so the banner's own page is
                // never handed to openUrl.
                bannerWebView.loadUrl(getResources().getString(R.string.rjehielNabucho) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Wraps an utterance id in the HashMap form that speak and playSilence accept. The id comes
     * back in the progress callbacks, where onDone treats "Verse" differently from every other id.
     */
    private HashMap<String, String> utteranceParams(String utteranceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        return params;
    }

    /**
     * Releases any earlier engine, builds a new one and, once it initialises, applies language,
     * pitch, rate and an optional stored voice, then acts on token: 1 reads the chapter, 2 reads the given verse, any other
     * value only closes the progress dialog. The spinner stays up until the first progress
     * callback dismisses it.
     */
    private void startSpeaking(final int token, final String verseText, final String verseNumber) {
        // A new spinner on each call. The title depends on whether a verse number was passed:
        // empty means the chapter is being read, otherwise a single verse.
        progressDialog = new ProgressDialog(activityContext);
        if (verseNumber == null || verseNumber.equals("")) {
            progressDialog.setTitle(getResources().getString(R.string.slusageBoiron));
        } else {
            progressDialog.setTitle(getResources().getString(R.string.ndinfideJoseph));
        }
        progressDialog.setMessage(getResources().getString(R.string.ocandeExcita));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        // Shown only while the activity is not finishing, so the spinner is never attached to a
        // window that is closing.
        if (hostActivity != null && !hostActivity.isFinishing()) progressDialog.show();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ttsLanguage = prefs.getString("pref_audio_lang", getString(R.string.goffritGdkna));
        storedVoice = prefs.getString("pref_audio_voices", null);
        // Both preferences store tenths, and 0 means not set. Example: speed 12 gives a rate of
        // 1.2 and speed 0 gives 1.1; voice 7 gives a pitch of 0.7 and voice 0 gives 0.8.
        speechRate = prefs.getInt("pref_audio_speed", 0);
        pitch = prefs.getInt("pref_audio_voice", 0);
        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10.00f;
        pitch = pitch == 0 ? 0.8 : (float) pitch / 10.00f;
        // Any earlier engine is shut down before a new one is made. releaseTts also clears
        // utteranceListener, which is set again below once the new engine exists.
        releaseTts();
        // Built with the application context and an explicit engine package. Initialisation is
        // asynchronous, so onInit runs later and the code after this statement runs first.
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (ttsRef != null && ttsRef.get() != null) {
                            // The stored language uses an underscore, but forLanguageTag needs a
                            // hyphen. Example: fr_FR becomes fr-FR.
                            ttsRef.get().setLanguage(Locale.forLanguageTag(ttsLanguage.replace('_', '-')));
                            ttsRef.get().setPitch((float) pitch);
                            ttsRef.get().setSpeechRate((float) speechRate);
                        }
                        // The Voice API needs Lollipop, and the stored value must contain a
                        // semicolon to hold more than a name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storedVoice != null && storedVoice.contains(";") && storedVoice.length() > 1) {
                            // Stored voice: name;locale;quality;latency;network;[features]
                            String voiceFields[] = storedVoice.split(";");
                            if (voiceFields.length > 1) {
                                // Field 1 is split on the underscore into language and country.
                                // Example: fr_FR gives Locale("fr", "FR").
                                String localeParts[] = voiceFields[1].split("_");
                                // Field 5 loses its first and last character, the brackets, and is
                                // split on commas. Example: [a,b] gives the set {a, b}.
                                String ttsFeatures[] = voiceFields[5].substring(1, voiceFields[5].length() - 1).split(",");
                                Set<String> featureSet = new HashSet<>(Arrays.asList(ttsFeatures));
                                // "female" is tested first because the text "female" also contains
                                // "male".
                                if (voiceFields[0].contains("female")) {
                                    featureSet.add("female");
                                } else if (voiceFields[0].contains("male")) {
                                    featureSet.add("male");
                                }
                                // Field 0 is the name, fields 2 and 3 are parsed as the quality
                                // and latency integers, and field 4 is parsed as the network flag.
                                Voice voice = new Voice(voiceFields[0], new Locale(localeParts[0], localeParts[1]), Integer.parseInt(voiceFields[2]), Integer.parseInt(voiceFields[3]), Boolean.parseBoolean(voiceFields[4]), featureSet);
                                if (ttsRef != null && ttsRef.get() != null) ttsRef.get().setVoice(voice);
                            }
                        }
                        // Set before the token is dispatched, because speakChapter and speakVerse
                        // both refuse to run unless ttsReady is true.
                        ttsReady = true;
                        if (token == 1) {
                            speakChapter(adapter.getCursor());
                        } else if (token == 2) {
                            speakVerse(verseText, verseNumber);
                        } else {
                            progressDialog.dismiss();
                        }
                    } catch (NullPointerException ignored) {
                    }
                } else if (status == TextToSpeech.ERROR) {
                    ttsReady = false;
                    progressDialog.dismiss();
                    Toast.makeText(hostActivity, getResources().getStringArray(R.array.klafflicBattue)[0], Toast.LENGTH_LONG).show();
                }
            }
        }, "com.google.android.tts"));
        // The listener is attached right after construction, before onInit has run, so it is
        // already in place when the first utterance is queued.
        if (ttsRef.get() != null) {
            ttsRef.get().setOnUtteranceProgressListener(utteranceListener = new UtteranceProgressListener() {
                public void onDone(String utteranceId) {
                    progressDialog.dismiss();
                    // Each finished utterance whose id is not Verse moves ttsPosition forward by
                    // one until it equals cursorSize. A Verse utterance, or reaching cursorSize,
                    // sets it back to 0 and posts the idle icon tint through listView, because
                    // progress callbacks arrive off the main thread.
                    if (ttsPosition != cursorSize && !utteranceId.equals("Verse")) {
                        ttsPosition++;
                    } else {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        ttsPosition = 0;
                    }
                }

                public void onError(String utteranceId) {
                    // An error clears both position and readiness, so the next request builds a
                    // new engine. The toast is posted with runOnUiThread because this callback
                    // also runs off the main thread.
                    ttsPosition = 0;
                    ttsReady = false;
                    progressDialog.dismiss();
                    runOnUiThread(() -> Toast.makeText(hostActivity, getResources().getStringArray(R.array.klafflicBattue)[0], Toast.LENGTH_LONG).show());
                }

                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    progressDialog.dismiss();
                }

                public void onStart(String utteranceId) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Queues the chapter from row ttsPosition to the end with QUEUE_ADD. Each verse gets its
     * subheading, if any, followed by a 900 ms pause, then its text followed by an 800 ms pause.
     * When the engine is not ready or a search is active, it only shows the error toast.
     */
    private void speakChapter(Cursor cursor) {
        if (eventLogger != null) {
            eventLogger.logEvent(activityContext, "Chapter", "TTS", bookName + " " + chapterNumber);
        }
        if (ttsReady && !searchActive) {
            if (ttsRef != null && ttsRef.get() != null) {
                HashMap<String, String> params = utteranceParams("Chapter");
                HashMap<String, String> headerParams = utteranceParams("Header");
                HashMap<String, String> silenceParams = utteranceParams("Silence");
                if (appSettings.isTipEnabled(activityContext)) {
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.tveillPorteti)), "SHORT", 4);
                }
                soundIcon.setColorFilter(getResources().getColor(R.color.jrejouiDellem));
                int verse;
                // The spoken header, for example the book name followed by "3", and a 1000 ms
                // pause are queued only when reading starts from the first row. A reading that
                // continues from a later row skips them.
                if (ttsPosition == 0) {
                    ttsRef.get().speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, headerParams);
                    ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, silenceParams);
                }
                if (cursor != null && !cursor.isClosed()) {
                    // cursorSize is stored here so that onDone can recognise the end of the
                    // chapter.
                    cursorSize = cursor.getCount();
                    // moveToPosition returns false when ttsPosition is past the last row, and then
                    // no verse text is queued.
                    if (cursor.moveToPosition(ttsPosition)) {
                        do {
                            // The numero column is parsed as an integer to look up the subheading,
                            // which is keyed by bookOffset rather than bookIndex.
                            verse = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                            String header = database.getSubheading(bookOffset, chapterNumber, verse);
                            if (header != null && !header.equals("")) {
                                // Subheadings are queued with null parameters, so they carry no
                                // utterance id.
                                ttsRef.get().speak(header, TextToSpeech.QUEUE_ADD, null);
                                ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
                            }
                            String text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                            if (text != null && !text.equals("")) {
                                ttsRef.get().speak(text, TextToSpeech.QUEUE_ADD, params);
                                ttsRef.get().playSilence(800, TextToSpeech.QUEUE_ADD, silenceParams);
                            }
                        } while (cursor.moveToNext());
                    }
                    ttsRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        } else {
            Toast.makeText(hostActivity, getResources().getStringArray(R.array.klafflicBattue)[0], Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Flips one display flag (1 comments, 2 notes, 3 numbers) and updates its icon tint, menu
     * title and saved preference. It then rebuilds the adapter, keeping its search, because
     * createAdapter captures the flags at build time. Any other value changes no flag but still
     * rebuilds.
     */
    private void toggleDisplayOption(int option) {
        MenuItem commentsItem = null;
        MenuItem notesItem = null;
        MenuItem numbersItem = null;
        // Hidden on every toggle so the no-match view does not linger over the rebuilt list.
        emptyView.setVisibility(View.GONE);
        if (optionsMenu != null) {
            commentsItem = optionsMenu.findItem(R.id.comen);
            notesItem = optionsMenu.findItem(R.id.note);
            numbersItem = optionsMenu.findItem(R.id.numbers);
        }
        switch (option) {
            case 1:
                if (showComments) {
                    showComments = false;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.jaimeAugure));
                    if (commentsItem != null) commentsItem.setTitle(getResources().getString(R.string.qsainteCeluila));
                } else {
                    showComments = true;
                    commentsIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
                    if (commentsItem != null) commentsItem.setTitle(getResources().getString(R.string.qbetesLoutrag));
                }
                prefs.edit().putBoolean("showComments", showComments).apply();
                break;
            case 2:
                // With no notes stored, the notes toggle only shows a snackbar, and the flag, icon
                // and preference stay as they were.
                if (database.getNotes().getCount() == 0) {
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.mladorInhabit)), "LONG", 2);
                } else if (showNotes) {
                    showNotes = false;
                    notesIcon.setColorFilter(getResources().getColor(R.color.jaimeAugure));
                    if (notesItem != null) notesItem.setTitle(getResources().getString(R.string.bdavoirSemen));
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                } else {
                    showNotes = true;
                    notesIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
                    if (notesItem != null) notesItem.setTitle(getResources().getString(R.string.rbienfaiSortire));
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                }
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.jaimeAugure));
                    if (numbersItem != null) numbersItem.setTitle(getResources().getString(R.string.suospqDanie));
                } else {
                    showNumbers = true;
                    numbersIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
                    if (numbersItem != null) numbersItem.setTitle(getResources().getString(R.string.ueclatService));
                }
                prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
        }
        // The FilterQueryProvider from onCreate belongs to the old adapter, so it is moved to the
        // new one to keep search working. The new adapter starts with a null cursor, so
        // restartLoader refills it.
        FilterQueryProvider search = adapter.getFilterQueryProvider();
        listView.setAdapter(adapter = createAdapter(showComments, showNotes, showNumbers));
        adapter.setFilterQueryProvider(search);
        LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
        // Scrolls back to the top over 650 ms, since the row heights change with the flags.
        appSettings.smoothScrollTop(listView, 650);
        adapter.notifyDataSetChanged();
    }

    /**
     * Container that every ad step fills. When it is null, each step moves on without showing
     * anything.
     */
    private LinearLayout adContainer;
    /**
     * AdMob banner step. Once more than six failures are counted it hands over to the web banner.
     * With AdMob disabled or no container, it moves to the Facebook step without counting a
     * failure. The view is added and the load started before the listener is attached.
     */
    private void loadAdmobBanner() {
        if (adFailures > 6) {
            loadWebBanner();
        } else {
            if (SidonieVillage.admobEnabled && adContainer != null) {
                adView = new AdView(activityContext);
                adView.setAdSize(appSettings.getAdSize(activityContext, hostActivity));
                adView.setAdUnitId(getString(R.string.dextermProvid));

                AdRequest.Builder requestBuilder;
                adContainer.setGravity(Gravity.CENTER);
                requestBuilder = new AdRequest.Builder();
                adContainer.addView(adView);
                adView.loadAd(requestBuilder.build());

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        eventLogger.logEvent(activityContext, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // A failed load removes the view, counts a failure and moves to the
                        // Facebook step. That can loop Facebook, native, banner and back to
                        // Facebook until the counter passes 6.
                        adContainer.removeView(adView);
                        eventLogger.logEvent(activityContext, "Admob", "Banner", "Error: " + adError);
                        incrementAdFailures();
                        loadFacebookBanner();

                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdClicked() {
                        eventLogger.logEvent(activityContext, "Admob", "Banner", "Click");
                    }
                });
            } else {
                loadFacebookBanner();
            }
        }
    }

    private NativeAd nativeAd;
    /**
     * Starts at 1 and only grows, and every step checks for more than 6. Six counted failures take
     * it from 1 to 7 and send the next step to the web banner. Example: the Facebook, native and
     * banner steps each failing twice reaches 7.
     */
    private int adFailures = 1;
    private NativeAdView nativeAdItem;

    private void incrementAdFailures() {
        adFailures = adFailures + 1;
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adFailures > 6) {
            loadWebBanner();
        } else {
            if (SidonieVillage.admobEnabled && adContainer != null) {
                if (appSettings.getAdType(activityContext) == 1) {
                    AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(activityContext, getString(R.string.nreceveAscal));
                    adLoaderBuilder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            // isDestroyed exists only from Jelly Bean MR1 on. An ad that arrives
                            // after the activity is gone is destroyed instead of shown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : false) {
                                ad.destroy();
                                return;
                            }
                            // An ad that arrives while the activity is finishing or being
                            // recreated for a configuration change is destroyed in the same way.
                            if (isFinishing() || isChangingConfigurations()) {
                                ad.destroy();
                                return;
                            }
                            // Only one native ad is held; the previous one goes through destroy() before
                            // the field is replaced.
                            if (nativeAd != null) nativeAd.destroy();
                            nativeAd = ad;
                            // Inflated without a parent and filled by populateNativeAd. The
                            // container is cleared first, so only this ad is shown.
                            nativeAdItem = (NativeAdView) getLayoutInflater().inflate(R.layout.bzykg_enduire, null);
                            appSettings.populateNativeAd(ad, nativeAdItem, false);
                            adContainer.removeAllViews();
                            adContainer.addView(nativeAdItem);
                        }
                    });

                    // Video in native ads starts muted.
                    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

                    adLoaderBuilder.withNativeAdOptions(adOptions);
                    AdRequest.Builder requestBuilder = new AdRequest.Builder();

                    adLoaderBuilder.withAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            eventLogger.logEvent(activityContext, "Admob", "Native", "Closed");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // A failed load removes the native view, counts a failure and moves on
                            // to the AdMob banner step.
                            adContainer.removeView(nativeAdItem);
                            eventLogger.logEvent(activityContext, "Admob", "Native", "Error: " + adError);
                            incrementAdFailures();
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            eventLogger.logEvent(activityContext, "Admob", "Native", "Click");

                        }
                    }).build().loadAd(requestBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                incrementAdFailures();
                loadFacebookBanner();
            }
        }
    }

    /**
     * nativeBannerView, facebookAdLayout and facebookBannerAd hold the Facebook step's view, its
     * host layout and the ad, so the listener can reach them and onDestroy can destroy the ad.
     */
    private LinearLayout nativeBannerView;
    private NativeAdLayout facebookAdLayout;
    private NativeBannerAd facebookBannerAd;

    /**
     * Facebook native banner step. It needs isFacebookAvailable, the provider flag and a container;
     * otherwise it counts a failure and moves to the native step. Load errors also count and move
     * on.
     */
    private void loadFacebookBanner() {
        if (adFailures > 6) {
            loadWebBanner();
        } else {
            if (appSettings.isFacebookAvailable(this) && SidonieVillage.facebookEnabled && adContainer != null) {
                // The placement id comes from a string resource.
                facebookBannerAd = new NativeBannerAd(activityContext, getString(R.string.dmajestOccasi));

                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError error) {
                        eventLogger.logEvent(activityContext, "Facebook", "Native", "Error: " + error.getErrorMessage());
                        adContainer.removeView(nativeBannerView);
                        incrementAdFailures();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Any earlier registration is undone first. The host layout is looked up
                        // in the activity layout, not in adContainer, and made visible before the
                        // row is inflated into it.
                        if (facebookBannerAd != null) {
                            facebookBannerAd.unregisterView();
                            facebookAdLayout = findViewById(R.id.gconcubiOccasio);
                            if (facebookAdLayout != null) {
                                facebookAdLayout.setVisibility(View.VISIBLE);
                                LayoutInflater inflater = LayoutInflater.from(VersesActivity.this);
                                nativeBannerView = (LinearLayout) inflater.inflate(R.layout.lenfa_marcher, facebookAdLayout, false);
                            }
                            // The texts are filled from the ad, an AdOptionsView goes into its own
                            // container, and four views are registered as clickable for the ad.
                            if (nativeBannerView != null && facebookAdLayout != null) {
                                facebookAdLayout.addView(nativeBannerView);
                                MediaView nativeAdIconView = nativeBannerView.findViewById(R.id.wconfesCornes);
                                TextView nativeAdTitle = nativeBannerView.findViewById(R.id.gmadiaToxnz);
                                TextView nativeAdBody = nativeBannerView.findViewById(R.id.jmanifesSuccom);
                                Button nativeAdCallToAction = nativeBannerView.findViewById(R.id.gtorrenSalmon);
                                nativeAdTitle.setText(facebookBannerAd.getAdvertiserName());
                                nativeAdBody.setText(facebookBannerAd.getAdBodyText());
                                nativeAdCallToAction.setText(facebookBannerAd.getAdCallToAction());
                                LinearLayout adChoicesContainer = findViewById(R.id.imaligneProtec);
                                AdOptionsView adOptionsView = new AdOptionsView(VersesActivity.this, facebookBannerAd, facebookAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(activityContext, R.color.ylientOuvrir));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIconView);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                facebookBannerAd.registerViewForInteraction(nativeBannerView, nativeAdIconView, clickableViews);
                            }
                        } else {
                            // With the ad field null, the error is logged and control moves to the
                            // AdMob native step.
                            eventLogger.logEvent(activityContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(nativeBannerView);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        eventLogger.logEvent(activityContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };

                facebookBannerAd.loadAd(
                        facebookBannerAd.buildLoadAdConfig()
                                .withAdListener(nativeAdListener)
                                .build());
            } else {
                incrementAdFailures();
                loadAdmobNative();
            }
        }
    }

    /**
     * Sends the action bar's up arrow through onBackPressed, so it also releases the engine and
     * counts toward the exit dialog.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * swapCursor(null) hands back the cursor the adapter held. It is closed here because nothing
     * refers to it any more.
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

    /**
     * Each keystroke filters through the FilterQueryProvider set in onCreate. searchActive is set
     * before filtering and cleared only by an empty query or by collapsing the search view, and it
     * blocks speech meanwhile. The empty query also reloads loader 112 so the full chapter comes
     * back.
     */
    @Override
    public synchronized boolean onQueryTextChange(String searchText) {
        if (searchText != null && !searchText.equals("")) {
            // Shown only for a non-empty query, so a search with no match has something to
            // display.
            emptyView.setVisibility(View.VISIBLE);
        }
        searchActive = true;
        if (searchText != null && searchText.equals("")) {
            adapter.getFilter().filter("");
            searchActive = false;
            LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
        } else {
            adapter.getFilter().filter(searchText);
        }
        return true;
    }

    /**
     * Moves one chapter with "next" or "prev" and crosses into the neighbouring book at either
     * end. Any other value only dismisses the bottom sheet. Each move stops speech, stores the
     * target chapter as a string under "last" plus the target book's name, and starts a fresh
     * VersesActivity with Referer "Ver".
     */
    public void navigateChapter(String where) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        switch (where) {
            case "next":
                stopSpeaking();
                // Example: chapter 3 of 10 opens chapter 4 of the same book. Chapter 10 of 10
                // takes the book-crossing branch and opens chapter 1 of the next book with that
                // book's chapter count.
                if (chapterNumber != chapterCount) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    editor.apply();
                    Intent intent = new Intent(this, VersesActivity.class);
                    intent.putExtra("Book", bookIndex);
                    intent.putExtra("Chap", chapterNumber + 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Referer", "Ver");
                    // In daily mode this instance finishes before the next one starts. Otherwise
                    // the new chapter is stacked on top.
                    if (dailyMode != 0) finish();
                    startActivity(intent);
                    overridePendingTransition(R.anim.avaien_mange, R.anim.vetemen_crain);
                } else {
                    int nextBookIndex = bookIndex + 1;
                    // bookTotal bounds the crossing. While it is at its default of 0, the last
                    // chapter of a book leads nowhere.
                    if (nextBookIndex <= bookTotal) {
                        String nextBook = database.getBookName(nextBookIndex);
                        int nextChapterCount = database.getChapterCount(nextBookIndex);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last" + nextBook, String.valueOf(1));
                        editor.apply();
                        Intent intent = new Intent(this, VersesActivity.class);
                        intent.putExtra("Book", nextBookIndex);
                        intent.putExtra("Chap", 1);
                        intent.putExtra("ChapQuant", nextChapterCount);
                        intent.putExtra("BookName", nextBook);
                        intent.putExtra("Referer", "Ver");
                        if (dailyMode != 0) finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.avaien_mange, R.anim.vetemen_crain);
                    }
                }
                break;
            case "prev":
                stopSpeaking();
                if (chapterNumber != 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    editor.apply();
                    Intent intent = new Intent(this, VersesActivity.class);
                    intent.putExtra("Book", bookIndex);
                    intent.putExtra("Chap", chapterNumber - 1);
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Referer", "Ver");
                    if (dailyMode != 0) finish();
                    startActivity(intent);
                } else {
                    int previousBookIndex = bookIndex - 1;
                    // Index 0 means there is no earlier book, so it returns before the transition
                    // animation. Example: book 3, chapter 1 opens book 2 at its last chapter; with
                    // 50 chapters both Chap and ChapQuant are 50.
                    if (previousBookIndex == 0) return;
                    String previousBook = database.getBookName(previousBookIndex);
                    int previousChapterCount = database.getChapterCount(previousBookIndex);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + previousBook, String.valueOf(previousChapterCount));
                    editor.apply();
                    Intent intent = new Intent(this, VersesActivity.class);
                    intent.putExtra("Book", previousBookIndex);
                    intent.putExtra("Chap", previousChapterCount);
                    intent.putExtra("ChapQuant", previousChapterCount);
                    intent.putExtra("BookName", previousBook);
                    intent.putExtra("Referer", "Ver");
                    if (dailyMode != 0) finish();
                    startActivity(intent);
                }
                // The backward animation is applied after either "prev" branch.
                overridePendingTransition(R.anim.navezvo_revei, R.anim.colere_sindign);
                break;
        }
    }

    /**
     * Every back press releases the engine. The app-wide SidonieVillage.backPressCount brings up the
     * exit dialog from the tenth press on, and each of its buttons resets the counter.
     */
    @Override
    public void onBackPressed() {
        releaseTts();
        if (++SidonieVillage.backPressCount >= 10) {
            exitDialog = new Dialog(this, R.style.popupRationaleStyle);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setCancelable(true);
            final LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.crainte_appor, null);
            final Button yesButton = dialogLayout.findViewById(R.id.yes);
            final Button moreButton = dialogLayout.findViewById(R.id.more);
            final Button noButton = dialogLayout.findViewById(R.id.no);
            exitDialog.setContentView(dialogLayout);
            if (hostActivity != null && !hostActivity.isFinishing()) exitDialog.show();
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    SidonieVillage.backPressCount = 0;
                    SidonieVillage.isActive = false;
                    appSettings.setForegroundMode(getApplicationContext(), false);
                    // Yes ends the whole task: it clears the counter, marks the app inactive,
                    // turns foreground mode off and finishes every activity in the affinity.
                    VersesActivity.this.finishAffinity();
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    SidonieVillage.backPressCount = 0;
                    if (eventLogger != null)
                        eventLogger.logEvent(activityContext, "Exit menu", "Button", "More");
                    // More opens the address from a string resource with ACTION_VIEW, then closes
                    // the app the same way as Yes.
                    Intent otherApps = new Intent(Intent.ACTION_VIEW);
                    otherApps.setData(Uri.parse(getString(R.string.depaulVivre)));
                    startActivity(otherApps);
                    appSettings.setForegroundMode(getApplicationContext(), false);
                    VersesActivity.this.finishAffinity();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SidonieVillage.backPressCount = 0;
                    exitDialog.dismiss();
                    // No closes the dialog and then runs the normal back action that the tenth
                    // press had held back.
                    VersesActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position and the row id come from the long-pressed list item. The row id serves as
        // the verse id in every database call below.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = contextMenuInfo.position;
        // Refreshed so the mark branch reads the cursor the adapter currently shows.
        cursor = adapter.getCursor();
        if (cursor.getCount() != 0 && cursor != null) {
            final LinearLayout contextView = (LinearLayout) contextMenuInfo.targetView;
            ChapterAdapter.ViewHolder viewHolder = (ChapterAdapter.ViewHolder) contextView.getTag();
            TextView verseNumber = viewHolder.verseNumber;
            TextView verseText = viewHolder.verseText;
            TextView commentaryText = viewHolder.commentary;
            TextView noteText = viewHolder.noteText;
            // The three share texts are built up front with the "FB", "Other" and "WA" styles,
            // whichever item was chosen.
            final String verseID = String.valueOf(contextMenuInfo.id);
            final String verseNum = String.valueOf(verseNumber.getText());
            final String passageText = String.valueOf(verseText.getText());
            final String commentText = String.valueOf(commentaryText.getText());
            final String noteContent = String.valueOf(noteText.getText());
            final String facebookTextContent = appSettings.buildShareText(activityContext, "FB", bookName, String.valueOf(chapterNumber), verseNum, passageText);
            final String shareTextContent = appSettings.buildShareText(activityContext, "Other", bookName, String.valueOf(chapterNumber), verseNum, passageText);
            final String whatsAppTextContent = appSettings.buildShareText(activityContext, "WA", bookName, String.valueOf(chapterNumber), verseNum, passageText);
            int itemId = item.getItemId();
            if (itemId == R.id.fav) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Favorites");
                }
                // A true result picks the first message and false the second. The loader restart
                // redraws the italic style that getView takes from the bis column.
                boolean addedToFavorites = database.toggleBis(verseID);
                if (addedToFavorites) {
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.qprenaWknmq)), "SHORT", 1);
                } else {
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.hdetreTuerez)), "SHORT", 1);
                }
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
                return true;
            }
            if (itemId == R.id.mark) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Mark");
                }
                // The row's current background color is where the fade starts.
                ColorDrawable background = (ColorDrawable) contextView.getBackground();
                int colorCode = background.getColor();
                cursor.moveToPosition(position);
                // Mark "0" means no color, so the color sheet opens. Any other value clears the
                // mark to 0 and fades the row back to the normal background.
                if (cursor.getString(cursor.getColumnIndexOrThrow("mark")).equals("0")) {
                    showColorSheet(verseID, position, colorCode, verseNum, passageText);
                } else {
                    database.toggleMark(verseID, 0);
                    appSettings.animateBackground(activityContext, contextView, colorCode, colorBackground, 300, 0);
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.lforteEndroi)), "SHORT", 3);
                }
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
                return true;
            }
            if (itemId == R.id.listen) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Listen");
                }
                // Listen works as a toggle: it stops speech that is running, speaks this verse on
                // a ready engine, or builds the engine with token 2 first.
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
                } else {
                    if (ttsReady) {
                        speakVerse(passageText, verseNum);
                    } else {
                        startSpeaking(2, passageText, verseNum);
                    }
                }
                return true;
            }
            if (itemId == R.id.note) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Notes");
                }
                // notesShown makes onDestroy release NoteStore.
                NoteStore.jlheritaBien.addNote(activityContext, Integer.parseInt(verseID), 0);
                notesShown = true;
                return true;
            }
            // 7777 is the item that onCreateContextMenu adds when the row shows a note. It copies
            // the note's text.
            if (itemId == 7777) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), noteContent);
                    clipboard.setPrimaryClip(clip);
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
                }
                return true;
            }
            if (itemId == R.id.whats) {
                // Acts only when isWhatsAppInstalled reports the app present. The intent is pinned
                // to that app's package, and a missing target is ignored.
                if (appSettings.isWhatsAppInstalled(activityContext)) {
                    try {
                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent whatsAppShareIntent = new Intent();
                        whatsAppShareIntent.setAction(Intent.ACTION_SEND);
                        whatsAppShareIntent.setPackage("com.whatsapp");
                        whatsAppShareIntent.putExtra(Intent.EXTRA_TEXT, whatsAppTextContent);
                        whatsAppShareIntent.setType("text/plain");
                        startActivity(whatsAppShareIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }
            if (itemId == R.id.share) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Share");
                }
                Intent defaultShareIntent = new Intent();
                defaultShareIntent.setAction(Intent.ACTION_SEND);
                defaultShareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drejouLances));
                defaultShareIntent.putExtra(Intent.EXTRA_TEXT, shareTextContent);
                defaultShareIntent.setType("text/plain");
                startActivity(Intent.createChooser(defaultShareIntent, getResources().getString(R.string.rlimpiFesti)));
                return true;
            }
            if (itemId == R.id.face) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Facebook");
                }
                // Builds a link share whose quote is the "FB" text and whose content address is
                // the app's store listing with a referrer tagged by the package name.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(facebookTextContent)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content);
                return true;
            }
            if (itemId == R.id.copy) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareTextContent);
                    clipboard.setPrimaryClip(clip);
                    appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
                }
                return true;
            }
            if (itemId == R.id.copycom) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Copy commentary");
                }
                // Empty commentary is not copied.
                if (!commentText.equals("")) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), commentText);
                        clipboard.setPrimaryClip(clip);
                        appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
                    }
                }
                return true;
            }
            if (itemId == R.id.share_as_img) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Menu", "Share with img");
                }
                // Opens GrandeAuparav with the verse and the background picked in onCreate. The
                // verse number text is parsed as an integer, and the action is set to the current
                // time in milliseconds.
                Intent imageIntent = new Intent(activityContext, GrandeAuparav.class);
                imageIntent.putExtra("ChapQuant", chapterCount);
                imageIntent.putExtra("v_text", passageText);
                imageIntent.putExtra("b_name", bookName);
                imageIntent.putExtra("v_number", Integer.parseInt(verseNum));
                imageIntent.putExtra("c_number", chapterNumber);
                imageIntent.putExtra("b_id", bookIndex);
                imageIntent.putExtra("imgBg", backgroundImage);
                imageIntent.putExtra("ref", "Verses");
                imageIntent.putExtra("from", "verse");
                imageIntent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(imageIntent);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xvcae_alter);
        // SidonieVillage.lastOrientation lives across instances. Its first value of 0 only stores
        // the current orientation. A different orientation later marks this instance as recreated
        // and stores the new one.
        int currentOrientation = this.getResources().getConfiguration().orientation;
        if (SidonieVillage.lastOrientation != 0) {
            if (SidonieVillage.lastOrientation != currentOrientation) {
                recreated = true;
                SidonieVillage.lastOrientation = currentOrientation;
            }
        } else {
            SidonieVillage.lastOrientation = currentOrientation;
        }
        hostActivity = this;
        ActionBar actionBar = getSupportActionBar();
        // Window style, ad SDK setup and app settings are applied before any view is looked up.
        appSettings.applyWindowStyle(activityContext, getWindow());
        appSettings.initAds(activityContext.getApplicationContext());
        appSettings.loadSettings(activityContext.getApplicationContext());
        rootView = findViewById(android.R.id.content);
        controlsLayout = (LinearLayout) findViewById(R.id.jmepriseRepre);
        adContainer = (LinearLayout) findViewById(R.id.fcroyeResolu);
        emptyView = findViewById(android.R.id.empty);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customActionBarView = inflater.inflate(R.layout.doutra_macons, null);
            titleView = customActionBarView.findViewById(R.id.ireprochLegypte);
            actionBar.setCustomView(customActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // The default font size comes from a string resource parsed as an integer.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(activityContext.getString(R.string.apartageGemisse)));
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        nightMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        purchased = prefs.getBoolean("isPurchased", false);
        // App-wide counter raised once for each creation of this screen.
        ++SidonieVillage.launchCount;
        SidonieVillage.textKey = prefs.getString("blequelPommes", "DEFAULT");

        if (eventLogger != null) {
            eventLogger.logScreen(this, "Verses");
        }
        LinearLayout mainLayout = findViewById(R.id.contenido);
        // When online and neither noBanner nor purchased is set, the provider picks the first
        // step: 0 hides the container, 1 starts at Facebook, 2 at AdMob native, 3 at the web
        // banner and 4 at the AdMob banner. Any other value loads nothing.
        if (appSettings.isOnline(activityContext)) {
            if (!noBanner && !purchased) {
                switch (appSettings.getAdProvider(this)) {
                    case 0:
                        if (adContainer != null) {
                            adContainer.removeAllViews();
                            adContainer.setVisibility(View.GONE);
                            mainLayout.setPadding(0, 0, 0, 0);
                        }
                        break;
                    case 1:
                        loadFacebookBanner();
                        break;
                    case 2:
                        loadAdmobNative();
                        break;
                    case 3:
                        loadWebBanner();
                        break;
                    case 4:
                        loadAdmobBanner();
                        break;
                }
            }
        }
        // This runs online or offline, so a purchase or the noBanner flag always removes the ad
        // area and its padding.
        if (noBanner || purchased) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
                mainLayout.setPadding(0, 0, 0, 0);
            }
        }
        colorBackground = getResources().getColor(R.color.uparfaNaatio);
        colorText = getResources().getColor(R.color.jrejouiDellem);
        colorHighlight = getResources().getColor(R.color.ylientOuvrir);
        colorVerseNumber = getResources().getColor(R.color.llechelAvanthi);
        colorMuted = getResources().getColor(R.color.xvoudrForets);
        // The stored night mode is applied on every creation.
        AppCompatDelegate.setDefaultNightMode(nightMode);
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an absent Ver means no verse to scroll to
        // and an absent Daily means normal navigation.
        if (extras != null) {
            bookIndex = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            verseNumber = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            dailyMode = extras.getInt("Daily");
            referer = extras.getString("Referer");
            // Opening from the daily verse saves it as the last chapter and book read and cancels
            // notification 3010.
            if (dailyMode == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookIndex);
                editor.apply();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) notificationManager.cancel(3010);
            }
        }
        listView = (ListView) findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(scrollListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.sincidenPurific);
        // An overlay with a large spinner covers the content until onLoadFinished hides it. The
        // same spinner is set as the list's empty view.
        loadingLayout = new RelativeLayout(activityContext);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.uparfaNaatio));
        ProgressBar loading = new ProgressBar(activityContext, null, android.R.attr.progressBarStyleLarge);
        loading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loading.setIndeterminate(true);
        listView.setEmptyView(loading);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(loading, layoutParams);
        rootView.addView(loadingLayout);
        // forceLoad starts the query at once. Results are delivered later on the main thread,
        // after the adapter below has been set.
        LoaderManager.getInstance(hostActivity).initLoader(112, null, this).forceLoad();
        titleView.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));
        // Computed before any row is drawn, because getView, speakChapter and speakVerse all key
        // on it.
        bookOffset = database.getBookNumberById(bookIndex);
        listView.setAdapter(adapter = createAdapter(showComments, showNotes, showNumbers));
        // Posted so the list has been laid out first. Verse 5 maps to row 4.
        if (verseNumber != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listView.smoothScrollToPositionFromTop(verseNumber - 1, 0, 120);
                        listView.setSelection(verseNumber - 1);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        ImageView home = (ImageView) findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(VersesActivity.this, AussiTrones.class);
                startActivity(intent);
            }
        });
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        final ImageView next = (ImageView) findViewById(R.id.next);
        // Only the tint changes at the ends of the text. The taps still call navigateChapter,
        // which does nothing before book 1 or past bookTotal.
        prev.setColorFilter((bookIndex == 1 && chapterNumber == 1) ? getResources().getColor(R.color.udroiteDoisje) : getResources().getColor(R.color.ylientOuvrir));
        next.setColorFilter((bookIndex == bookTotal && chapterNumber == chapterCount) ? getResources().getColor(R.color.udroiteDoisje) : getResources().getColor(R.color.ylientOuvrir));
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateChapter("prev");
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateChapter("next");
            }
        });
        soundIcon = (ImageView) findViewById(R.id.sound);
        soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the menu's Listen: it stops speech that is running, reads the
                // chapter on a ready engine, or builds the engine with token 1.
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
                } else {
                    if (ttsReady) {
                        speakChapter(adapter.getCursor());
                    } else {
                        startSpeaking(1, "", "");
                    }
                }
            }
        });
        commentsIcon = (ImageView) findViewById(R.id.comments);
        // A string resource of "0" hides the comments icon and never wires it. The notes icon
        // below follows the same rule with its own resource.
        if (getResources().getString(R.string.ieladaEmpress).equals("0")) {
            commentsIcon.setVisibility(View.GONE);
        } else {
            commentsIcon.setColorFilter(showComments ? getResources().getColor(R.color.ylientOuvrir) : getResources().getColor(R.color.jaimeAugure));
            commentsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDisplayOption(1);
                }
            });
        }
        notesIcon = (ImageView) findViewById(R.id.notes);
        if (getResources().getString(R.string.ylargeurRempl).equals("0")) {
            notesIcon.setVisibility(View.GONE);
        } else {
            notesIcon.setColorFilter(showNotes ? getResources().getColor(R.color.ylientOuvrir) : getResources().getColor(R.color.jaimeAugure));
            notesIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDisplayOption(2);
                }
            });
        }
        numbersIcon = findViewById(R.id.numbers);
        numbersIcon.setColorFilter(showNumbers ? getResources().getColor(R.color.ylientOuvrir) : getResources().getColor(R.color.jaimeAugure));
        numbersIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDisplayOption(3);
            }
        });
        ImageView textSizeIcon = (ImageView) findViewById(R.id.text);
        textSizeIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
        textSizeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Click", "Font");
                }
                // Opens the font sheet through the app-wide AdsManager, and textSizeShown makes
                // onStop and onDestroy dismiss it.
                AdsManager.INSTANCE.showFontSheet(activityContext, verseNumber, bookIndex, chapterNumber, chapterCount, bookName, dailyMode);
                textSizeShown = true;
            }
        });
        // A long press on a row builds the menu in onCreateContextMenu and acts in
        // onContextItemSelected.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap does the same as the context menu's Mark, except that dailyMode is passed
                // to animateBackground.
                cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    ChapterAdapter.ViewHolder viewHolder = (ChapterAdapter.ViewHolder) view.getTag();
                    final String passageText = String.valueOf(viewHolder.verseText.getText());
                    final String verseNum = String.valueOf(viewHolder.verseNumber.getText());
                    final String verseID = String.valueOf(id);
                    String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                    ColorDrawable background = (ColorDrawable) view.getBackground();
                    int colorCode = background.getColor();
                    if (mark.equals("0")) {
                        showColorSheet(verseID, position, colorCode, verseNum, passageText);
                    } else {
                        database.toggleMark(verseID, 0);
                        appSettings.animateBackground(activityContext, view, colorCode, colorBackground, 300, dailyMode);
                        appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.lforteEndroi)), "SHORT", 3);
                    }
                    view.setSelected(true);
                    LoaderManager.getInstance(hostActivity).restartLoader(112, null, VersesActivity.this);
                }
            }
        });
        // An empty constraint keeps the current cursor. A single character reloads the whole
        // chapter. Two or more characters search this book and chapter. Example: "a" lists every
        // verse, "am" runs searchVerses.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.length() == 0) {
                    return adapter.getCursor();
                } else {
                    if (constraint.length() > 1) {
                        return database.searchVerses(bookIndex, chapterNumber, constraint.toString());
                    } else {
                        return database.getChapterVerses(bookIndex, chapterNumber);
                    }
                }
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChapterPickerDialog.INSTANCE.showPicker(activityContext, bookIndex, chapterCount, bookName);
                chaptersShown = true;
            }
        });

        // Swiping down shows the control bar and swiping up hides it. Swiping left goes to the
        // next chapter and swiping right to the previous one.
        listView.setOnTouchListener(new SwipeTouchListener(activityContext) {
            @Override
            public void onSwipeDown() {
                controlsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeUp() {
                controlsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }
        });
        // Picked once per creation and reused by both share-as-image paths.
        backgroundImage = appSettings.nextBackgroundId(activityContext);
    }

    /**
     * Adjusts the menu to the long-pressed row's holder and background before it shows.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, v, contextMenuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.entrer_disrae, contextMenu);
        MenuItem favoriteItem = contextMenu.findItem(R.id.fav);
        MenuItem markItem = contextMenu.findItem(R.id.mark);
        MenuItem whatsAppItem = contextMenu.findItem(R.id.whats);
        MenuItem noteItem = contextMenu.findItem(R.id.note);
        MenuItem copyCommentItem = contextMenu.findItem(R.id.copycom);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        LinearLayout contextView = (LinearLayout) info.targetView;
        ChapterAdapter.ViewHolder viewHolder = (ChapterAdapter.ViewHolder) contextView.getTag();
        TextView commentaryText = viewHolder.commentary;
        TextView noteText = viewHolder.noteText;
        final String commentText = String.valueOf(commentaryText.getText());
        final String verseID = String.valueOf(info.id);
        final String noteContent = String.valueOf(noteText.getText());
        // Copy commentary is hidden when commentary is turned off by resource, when the row has
        // none, or when its text equals the copied-to-clipboard message.
        if (getResources().getString(R.string.ieladaEmpress).equals("0")) copyCommentItem.setVisible(false);
        if (commentText.equals("") || commentText.contentEquals(activityContext.getResources().getText(R.string.vtorrentCompati)))
            copyCommentItem.setVisible(false);

        if (getResources().getString(R.string.ylargeurRempl).equals("0")) {
            noteItem.setVisible(false);
        } else {
            // A real note, meaning neither empty nor the placeholder text, renames the note item
            // and adds item 7777, placed at order 9, to copy the note.
            if (!noteContent.equals("") && !noteContent.contentEquals(activityContext.getResources().getText(R.string.bbethelEpreuve))) {
                noteItem.setTitle(getResources().getText(R.string.wboiteHfoxr));
                contextMenu.add(Menu.NONE, 7777, 9, activityContext.getResources().getText(R.string.kdesignaEnivres));
            }
        }
        whatsAppItem.setVisible(appSettings.isWhatsAppInstalled(activityContext));
        // A favourite verse gets the other title on the favourite item.
        boolean isFavorite = database.isVerseBis(verseID);
        if (isFavorite) favoriteItem.setTitle(getResources().getText(R.string.afruitieBatiss));
        ColorDrawable background = (ColorDrawable) contextView.getBackground();
        int colorCode = background.getColor();
        // The mark item's title depends on whether the row's background still equals the normal
        // background color.
        markItem.setTitle(colorCode == colorBackground ? getResources().getText(R.string.rretentiCinqua) : getResources().getText(R.string.gsolutioExalte));
    }

    /**
     * Inflates two menu files into one menu. The search hint names the current book and chapter,
     * and the query listener is attached only when the SearchManager service is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.compag_yqdmz, menu);
        inflater.inflate(R.menu.jnaoq_precede, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.apermeCentu);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.rjezraheCasiv) + " " + bookName + " " + chapterNumber + "...");
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        MenuItem commentsItem = menu.findItem(R.id.comen);
        MenuItem notesItem = menu.findItem(R.id.note);
        MenuItem numbersItem = menu.findItem(R.id.numbers);
        MenuItem nightItem = menu.findItem(R.id.menu_night);
        // Titles follow the current flags. Where a flag is false, the title from the menu file
        // stays.
        if (showComments) commentsItem.setTitle(getResources().getString(R.string.qbetesLoutrag));
        if (showNotes) notesItem.setTitle(getResources().getString(R.string.rbienfaiSortire));
        if (showNumbers) numbersItem.setTitle(getResources().getString(R.string.ueclatService));
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) nightItem.setTitle(getResources().getString(R.string.rcentsPubliqu));
        // Expanding the search sets searchActive and greys the sound icon. Collapsing clears both.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                emptyView.setVisibility(View.INVISIBLE);
                soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Chapter", "Click", "Search");
                }
                searchActive = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.jaimeAugure));
                return true;
            }
        });
        // Kept so toggleDisplayOption can retitle the menu items.
        optionsMenu = menu;
        return true;
    }

    /**
     * Releases speech, ads, the banner view, the list adapter, pending callbacks, the cursor and
     * open dialogs, then dismisses only the app-wide helpers this instance opened, and finally
     * clears the active flag before the superclass call.
     */
    @Override
    public void onDestroy() {
        releaseTts();
        if (facebookBannerAd != null) facebookBannerAd.destroy();
        if (nativeAd != null) nativeAd.destroy();
        if (adView != null) adView.destroy();
        if (bannerWebView != null) bannerWebView.destroy();
        if (adContainer != null) adContainer.removeAllViews();
        if (viewHolder != null) viewHolder = null;
        if (listView != null) listView.setAdapter(null);
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        // The adapter lets go of its cursor before the shared cursor field is closed.
        if (adapter != null) adapter.swapCursor(null);
        if (cursor != null) cursor.close();
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        if (notesShown) {
            NoteStore.jlheritaBien.release();
        }
        if (chaptersShown) {
            ChapterPickerDialog.INSTANCE.dismiss();
        }
        if (textSizeShown) {
            AdsManager.INSTANCE.dismiss();
        }
        SidonieVillage.isActive = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, and recreated is set so onResume shows no promo. A
        // non-zero From extra reloads the list and, 300 ms later, shows one message for From 1 and
        // another for any other non-zero value.
        setIntent(intent);
        recreated = true;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            final int from = extras.getInt("From");
            if (from != 0) {
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
                pendingRunnable = new Runnable() {
                    public void run() {
                        int messageId = (from == 1) ? R.string.npecherAllelu : R.string.urendsChati;
                        appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(messageId)), "LONG", 2);
                    }
                };
                handler.postDelayed(pendingRunnable, 300);
            }
        }
    }

    /**
     * Branches that only assign intent fall through to the single startActivity at the end.
     * Actions handled in place return true early, and unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        if (itemId == R.id.init) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Home");
            }
            intent = new Intent(this, AussiTrones.class);
        } else if (itemId == R.id.favorites) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Favorites");
            }
            intent = new Intent(this, CouvriDompter.class);
        } else if (itemId == R.id.notes) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Notes");
            }
            intent = new Intent(this, AussitoEmmenes.class);
        } else if (itemId == R.id.highlighted) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Highlighted");
            }
            intent = new Intent(this, PlaiesMalheur.class);
        } else if (itemId == R.id.chapters) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Chap modal");
            }
            ChapterPickerDialog.INSTANCE.showPicker(activityContext, bookIndex, chapterCount, bookName);
            chaptersShown = true;
            return true;
        } else if (itemId == R.id.listen) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Listen");
            }
            if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                ttsRef.get().stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
            } else {
                if (ttsReady) {
                    speakChapter(adapter.getCursor());
                } else {
                    startSpeaking(1, "", "");
                }
            }
            return true;
        } else if (itemId == R.id.comen) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Show comments");
            }
            toggleDisplayOption(1);
            return true;
        } else if (itemId == R.id.note) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Show notes");
            }
            toggleDisplayOption(2);
            return true;
        } else if (itemId == R.id.numbers) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Show numbers");
            }
            toggleDisplayOption(3);
            return true;
        } else if (itemId == R.id.menu_daily) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Daily");
            }
            intent = new Intent(this, GrandeAuparav.class);
            // Index 0 of the daily data holds the chapter count, 1 the text, 2 the book id, 3 the
            // title, 4 the verse, 5 the chapter and 7 the background. Index 6 is not read.
            ArrayList<String> values = appSettings.getDailyVerseData(activityContext);
            // With an empty list, GrandeAuparav starts without extras, as it does for the random
            // item below.
            if (values.size() > 0) {
                final int total = Integer.parseInt(values.get(0));
                final String text = values.get(1);
                final int bookId = Integer.parseInt(values.get(2));
                final String title = values.get(3);
                final int verse = Integer.parseInt(values.get(4));
                final int chapter = Integer.parseInt(values.get(5));
                final int background = Integer.parseInt(values.get(7));
                intent.putExtra("ChapQuant", total);
                intent.putExtra("v_text", text);
                intent.putExtra("b_name", title);
                intent.putExtra("v_number", verse);
                intent.putExtra("c_number", chapter);
                intent.putExtra("b_id", bookId);
                intent.putExtra("imgBg", background);
                intent.putExtra("from", "daily");
            }
        } else if (itemId == R.id.menu_random) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Random");
            }
            intent = new Intent(this, GrandeAuparav.class);
        } else if (itemId == R.id.text_size) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Text size");
            }
            AdsManager.INSTANCE.showFontSheet(activityContext, verseNumber, bookIndex, chapterNumber, chapterCount, bookName, dailyMode);
            textSizeShown = true;
            return true;
        } else if (itemId == R.id.menu_ads) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Remove ads");
            }
            intent = new Intent(this, DautresJerusa.class);
        } else if (itemId == R.id.menu_settings) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Settings");
            }
            intent = new Intent(this, FanzhSacerdo.class);
        } else if (itemId == R.id.menu_night) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Top Menu", "Night");
            }
            // Cycles MODE_NIGHT_NO to MODE_NIGHT_YES and any other value to MODE_NIGHT_NO, then
            // saves it under modType and recreates.
            // Speech is released first so it does not outlive the old instance.
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            } else if (nightMode != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            }
            prefs.edit().putInt("modType", nightMode).apply();
            if (hostActivity != null && !hostActivity.isFinishing()) {
                releaseTts();
                hostActivity.recreate();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    private static class WeakHandler extends Handler {
        /**
         * The implicit call to super() binds this handler to the looper of the thread that
         * constructs the activity.
         */
        WeakHandler(VersesActivity activity) {
            new WeakReference<Activity>(activity);
        }
    }

    /**
     * Stops speech but keeps the engine, then pauses the banner WebView and the AdView, removes
     * the pending snackbar and dismisses the chapter picker and bottom sheet.
     */
    @Override
    public void onPause() {
        super.onPause();
        SidonieVillage.isActive = false;
        stopSpeaking();

        if (utteranceListener != null) {
            utteranceListener = null;
        }

        if (soundIcon != null) soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));

        if (appSettings.isOnline(this)) {
            if (bannerWebView != null) {
                bannerWebView.onPause();
            }
        }
        if (chaptersShown) {
            ChapterPickerDialog.INSTANCE.dismiss();
        }
        if (adView != null) {
            adView.pause();
        }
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
    public void onRestart() {
        super.onRestart();
        // Coming back from a stopped state counts as recreated, so the promo is not shown again.
        recreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        SidonieVillage.isActive = true;
        // The scale is the text "1." followed by fontSize and "f", which Float.parseFloat accepts.
        // Example: fontSize 5 gives 1.5, and fontSize 15 gives 1.15.
        appSettings.applyFontScale(this, this.getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));
        if (adView != null) {
            adView.resume();
        }
        if (appSettings.isOnline(this)) {
            if (bannerWebView != null) {
                bannerWebView.onResume();
            }
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The promo shows only when the chapter was opened by chapter navigation, the instance is
        // not recreated and nothing has been purchased.
        if (referer != null && referer.equals("Ver") && !recreated && !purchased)
            appSettings.showPromoDialog(activityContext, hostActivity);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops speech, destroys the native ad and dismisses the font sheet after the superclass call.
     */
    @Override
    protected void onStop() {
        stopSpeaking();
        SidonieVillage.isActive = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) soundIcon.setColorFilter(getResources().getColor(R.color.ylientOuvrir));
        if (nativeAd != null) nativeAd.destroy();
        super.onStop();
        if (textSizeShown) {
            AdsManager.INSTANCE.dismiss();
        }
    }

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the verses content URI with the chapter number as the selection argument and the
        // book index as the sort-order argument.
        Uri contentProviderVersesUri = GloireToujour.getInstance().versesUri;
        return new CursorLoader(activityContext, contentProviderVersesUri, null, String.valueOf(chapterNumber), null, String.valueOf(bookIndex));
    }

    /**
     * Queues book, chapter and verse number, a 1000 ms pause, the subheading with a 900 ms pause
     * when one exists, then the verse text under the Verse id, so onDone resets ttsPosition and
     * the icon afterwards. When the engine is not ready or a search is active, it only shows the
     * error toast.
     */
    public void speakVerse(final String passageText, final String verseNumber) {
        if (ttsReady && !searchActive && ttsRef != null && ttsRef.get() != null) {
            HashMap<String, String> params = utteranceParams("Verse");
            HashMap<String, String> headerParams = utteranceParams("Header");
            HashMap<String, String> silenceParams = utteranceParams("Silence");
            if (appSettings.isTipEnabled(activityContext)) {
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.tveillPorteti)), "SHORT", 4);
            }
            soundIcon.setColorFilter(getResources().getColor(R.color.jrejouiDellem));
            ttsRef.get().speak(bookName + " " + chapterNumber + " " + verseNumber, TextToSpeech.QUEUE_ADD, headerParams);
            ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, silenceParams);
            // The verse number arrives as text and must parse as an integer for the subheading
            // lookup.
            String header = database.getSubheading(bookOffset, chapterNumber, Integer.parseInt(verseNumber));
            if (header != null && !header.equals("")) {
                ttsRef.get().speak(header, TextToSpeech.QUEUE_ADD, null);
                ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
            }
            ttsRef.get().speak(passageText, TextToSpeech.QUEUE_ADD, params);
            ttsRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, params);

        } else Toast.makeText(hostActivity, getResources().getStringArray(R.array.klafflicBattue)[0], Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the chosen verse's id, position, prior color, number and text in preferences, because
     * the sheet's buttons call straiteeRegne, which takes only the clicked view. It runs on the UI
     * thread and picks one of two layouts by SDK level.
     */
    public void showColorSheet(final String verseID, final int position, final int colorCode, final String verseNum, final String passageText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prefs.edit().putString("ver_id_color", verseID).putInt("ver_position_color", position).putInt("ver_prior_color", colorCode).putString("imisericAttentber", verseNum).putString("ver_text", passageText).apply();
                int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.luimeme_nuitla : R.layout.lapai_commen;
                View view = getLayoutInflater().inflate(layout, null);
                bottomSheet = new BottomSheetDialog(VersesActivity.this);
                bottomSheet.setContentView(view);
                if (hostActivity != null && !hostActivity.isFinishing()) bottomSheet.show();
            }
        });
    }

    /**
     * Handles every button of the color sheet. It dismisses the sheet, reads back the selection
     * saved by showColorSheet, with the defaults "1", "1", "", 0 and the background color, then
     * either applies a color or runs one of the verse actions.
     */
    public void straiteeRegne(View v) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        String verseID = prefs.getString("ver_id_color", "1");
        String verseNum = prefs.getString("imisericAttentber", "1");
        String passageText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        int colorCode = prefs.getInt("ver_prior_color", colorBackground);
        // The row view at the saved position is the one that gets animated.
        View view = appSettings.getViewAtPosition(position, listView);
        String textContent = appSettings.buildShareText(activityContext, "Other", bookName, String.valueOf(chapterNumber), verseNum, passageText);
        int id = v.getId();
        String colorName = null;
        // Ten buttons map to color names. Every other action is reached from either of two ids,
        // one for the icon and one for its label.
        if (id == R.id.gray) {
            colorName = "SoftGray";
        } else if (id == R.id.blue) {
            colorName = "SoftBlue";
        } else if (id == R.id.pink) {
            colorName = "SoftPink";
        } else if (id == R.id.skyblue) {
            colorName = "SoftSkyblue";
        } else if (id == R.id.marineblue) {
            colorName = "SoftMarineblue";
        } else if (id == R.id.yellow) {
            colorName = "SoftYellow";
        } else if (id == R.id.orange) {
            colorName = "SoftOrange";
        } else if (id == R.id.violet) {
            colorName = "SoftViolet";
        } else if (id == R.id.green) {
            colorName = "SoftGreen";
        } else if (id == R.id.brown) {
            colorName = "SoftBrown";
        } else if (id == R.id.kconspirConsacr || id == R.id.txt_favorites) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Bottom menu", "Favorites");
            }
            boolean addedToFavorites = database.toggleBis(verseID);
            if (addedToFavorites) {
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.qprenaWknmq)), "SHORT", 1);
            } else {
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.hdetreTuerez)), "SHORT", 1);
            }
        } else if (id == R.id.nfdsxSente || id == R.id.txt_note) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Bottom menu", "Notes");
            }
            NoteStore.jlheritaBien.addNote(activityContext, Integer.parseInt(verseID), 0);
            notesShown = true;
        } else if (id == R.id.sdaialLensev || id == R.id.txt_copy) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), passageText);
                clipboard.setPrimaryClip(clip);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.vtorrentCompati)), "SHORT", 0);
            }
        } else if (id == R.id.iplanteLintend || id == R.id.gvestibSignes) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu", "Share");
            }
            Intent defaultShareIntent = new Intent();
            defaultShareIntent.setAction(Intent.ACTION_SEND);
            defaultShareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drejouLances));
            defaultShareIntent.putExtra(Intent.EXTRA_TEXT, textContent);
            defaultShareIntent.setType("text/plain");
            startActivity(Intent.createChooser(defaultShareIntent, getResources().getString(R.string.rlimpiFesti)));
        } else if (id == R.id.gsauronAccord || id == R.id.txt_img) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Chapter", "Menu", "Share as img");
            }
            Intent imageIntent = new Intent(activityContext, GrandeAuparav.class);
            imageIntent.putExtra("ChapQuant", chapterCount);
            imageIntent.putExtra("v_text", passageText);
            imageIntent.putExtra("b_name", bookName);
            imageIntent.putExtra("v_number", Integer.parseInt(verseNum));
            imageIntent.putExtra("c_number", chapterNumber);
            imageIntent.putExtra("b_id", bookIndex);
            imageIntent.putExtra("imgBg", backgroundImage);
            imageIntent.putExtra("ref", "Verses");
            imageIntent.putExtra("from", "verse");
            imageIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(imageIntent);
        }
        if (colorName != null) {
            // A marked verse fades into its new color, an unmarked one fades back to its prior color
            if (database.toggleMark(verseID, appSettings.getColorId(colorName))) {
                appSettings.animateBackground(activityContext, view, colorCode, appSettings.resolveColor(activityContext, colorName), 300, dailyMode);
                appSettings.showSnackbar(activityContext, rootView, String.valueOf(getResources().getText(R.string.smaudiElle)), "SHORT", 3);
            } else {
                appSettings.animateBackground(activityContext, view, appSettings.resolveColor(activityContext, colorName), colorCode, 300, dailyMode);
            }
        }
        // The clicked button stays selected, and the loader restart redraws the row from the
        // database.
        v.setSelected(true);
        LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
    }

    /**
     * Returning false lets the SearchView go on with its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Flags are captured as withComments, withNotes and withNumbers at build time, so any change
     * needs a new adapter. getView runs per row and reads that row's mark and bis columns from the
     * adapter's cursor.
     */
    public ChapterAdapter createAdapter(final boolean withComments, final boolean withNotes, final boolean withNumbers) {
        return new ChapterAdapter(activityContext, R.layout.natio_pfrmn, null, fromColumns, toViewIds, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The shared cursor field is pointed at this adapter's cursor, which super.getView
                // has positioned on this row, so the column reads below match the row.
                cursor = getCursor();
                View view = super.getView(position, convertView, parent);
                viewHolder = (ChapterAdapter.ViewHolder) view.getTag();
                final TextView verseText = viewHolder.verseText;
                final TextView verseNumber = viewHolder.verseNumber;
                final TextView commentaryText = viewHolder.commentary;
                final TextView noteText = viewHolder.noteText;
                final TextView headerText = viewHolder.subheading;
                final ImageView markIcon = viewHolder.markIcon;
                final ImageView shareIcon = viewHolder.shareIcon;
                final String passageText = String.valueOf(verseText.getText());
                // The text set from the texto column may contain HTML markup, which fromHtml
                // renders.
                verseText.setText(Html.fromHtml(passageText));
                markIcon.setColorFilter(activityContext.getResources().getColor(R.color.ylientOuvrir));
                shareIcon.setColorFilter(activityContext.getResources().getColor(R.color.jincliJosue));
                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String bis = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
                // The verse number comes from the number view's text and the note id from the
                // adapter's row id.
                final int verse = Integer.parseInt(verseNumber.getText().toString());
                final int id = (int) adapter.getItemId(position);
                String header;

                // A string resource of "1" turns subheadings on. A null subheading hides the view.
                if (activityContext.getResources().getString(R.string.fbouteilUoacj).equals("1")) {
                    header = database.getSubheading(bookOffset, chapterNumber, verse);
                    if (header != null) {
                        headerText.setVisibility(View.VISIBLE);
                        headerText.setText(header);
                    } else {
                        headerText.setVisibility(View.GONE);
                    }
                } else {
                    headerText.setVisibility(View.GONE);
                }
                if (activityContext.getResources().getString(R.string.ieladaEmpress).equals("1")) {
                    if (withComments) {
                        commentaryText.setMovementMethod(LinkMovementHelper.getInstance());
                        String comments = database.getCommentary(bookOffset, chapterNumber, verse);
                        // Commentary needs the resource switch, the build-time withComments flag
                        // and the current showComments flag. Because toggling rebuilds the
                        // adapter, the two flags agree. LinkMovementHelper makes links in the HTML
                        // clickable.
                        if (comments != null && showComments) {
                            commentaryText.setVisibility(View.VISIBLE);
                            commentaryText.setText(android.text.Html.fromHtml(comments));
                        } else {
                            commentaryText.setVisibility(View.GONE);
                            commentaryText.setText("");
                        }
                    } else {
                        commentaryText.setVisibility(View.GONE);
                        commentaryText.setText("");
                    }
                } else {
                    commentaryText.setVisibility(View.GONE);
                    commentaryText.setText("");
                }
                if (activityContext.getResources().getString(R.string.ylargeurRempl).equals("1")) {
                    if (withNotes) {
                        String note = database.getNote(bookOffset, chapterNumber, verse);
                        if (note != null && showNotes) {
                            noteText.setVisibility(View.VISIBLE);
                            // Only the part before the first "|" is shown. Example: "Note|extra"
                            // shows "Note".
                            noteText.setText(note.split("\\|")[0]);
                        } else {
                            noteText.setVisibility(View.GONE);
                            noteText.setText("");
                        }
                    } else {
                        noteText.setVisibility(View.GONE);
                        noteText.setText("");
                    }
                } else {
                    noteText.setVisibility(View.GONE);
                    noteText.setText("");
                }
                // In daily mode the passed verse, when unmarked, gets the highlight background
                // with inverted text colors.
                if (dailyMode == 1 && verse == VersesActivity.this.verseNumber && mark.equals("0")) {
                    view.setBackgroundColor(colorHighlight);
                    verseText.setTextColor(colorBackground);
                    verseNumber.setTextColor(colorVerseNumber);
                    markIcon.setColorFilter(colorVerseNumber);
                    headerText.setTextColor(colorVerseNumber);
                    shareIcon.setColorFilter(activityContext.getResources().getColor(R.color.ytaccoServai));
                } else {
                    view.setBackgroundColor(colorBackground);
                    verseText.setTextColor(colorText);
                    verseNumber.setTextColor(colorHighlight);
                    markIcon.setColorFilter(colorHighlight);
                    headerText.setTextColor(colorMuted);
                    shareIcon.setColorFilter(activityContext.getResources().getColor(R.color.jincliJosue));
                    // Any mark other than "0" is a number that getMarkName and resolveColor turn
                    // into a background color. In night mode the header, number, mark and share
                    // icons switch to other colors on that background.
                    int markType = Integer.parseInt(mark);
                    if (!mark.equals("0")) {
                        view.setBackgroundColor(appSettings.resolveColor(activityContext, appSettings.getMarkName(markType)));
                        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                            headerText.setTextColor(activityContext.getResources().getColor(R.color.llechelAvanthi));
                            shareIcon.setColorFilter(activityContext.getResources().getColor(R.color.jrejouiDellem));
                            markIcon.setColorFilter(activityContext.getResources().getColor(R.color.llechelAvanthi));
                            verseNumber.setTextColor(activityContext.getResources().getColor(R.color.llechelAvanthi));
                        }
                    } else {
                        // An unmarked row for the passed verse outside daily mode gets its own
                        // tint, and every other unmarked row gets the plain background.
                        view.setBackgroundColor((verse == VersesActivity.this.verseNumber) ? (getResources().getColor(R.color.bprinciVinren)) : colorBackground);
                    }
                }
                // bis "1", the column that the favourite toggle changes, shows the verse in
                // italics.
                if (bis.equals("1")) {
                    verseText.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseText.setTypeface(null, Typeface.NORMAL);
                }
                // Numbers are hidden only when both the build-time flag and the current flag are
                // off. The view is then narrowed to 10 dp and made invisible so the text keeps its
                // alignment.
                if (!showNumbers && !withNumbers) {
                    verseNumber.setWidth(appSettings.dpToPx(activityContext, 10.0f));
                    verseNumber.setVisibility(View.INVISIBLE);
                }
                // Tapping a note opens the note editor for this row's id.
                noteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoteStore.jlheritaBien.addNote(activityContext, id, 0);
                        notesShown = true;
                    }
                });
                markIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mark icon opens the same context menu as a long press on the row.
                        openContextMenu(v);
                    }
                });
                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The share icon posts this verse with the "FB" text style through the
                        // share dialog, as the context menu's share item does.
                        final String textContent = appSettings.buildShareText(activityContext, "FB", bookName, String.valueOf(chapterNumber), String.valueOf(verse), passageText);
                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext, "Verse", "Menu", "Facebook");
                        }
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(textContent)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                        ShareDialog shareDialog = new ShareDialog(VersesActivity.this);
                        shareDialog.show(content);
                    }
                });
                return view;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loading overlay is hidden even when the result is null or closed, and only a usable
        // cursor is rewound to its first row and swapped into the adapter.
        loadingLayout.setVisibility(View.INVISIBLE);
        if (data != null && !data.isClosed()) {
            data.moveToFirst();
            adapter.swapCursor(data);
        }
    }
}
