/*
 * Shows one verse with its reference over a full-screen background and lets the user cycle
 * backgrounds, open the verse's chapter, or share a snapshot of the screen as an image. onCreate
 * takes the verse from intent extras, from saved state, or from the database's blessing row. It
 * then posts a runnable that sizes the verse text and picks ad layouts from the ad container's
 * measured height. Unless the user has purchased or turned off banners, onCreate also starts a
 * chain of ad loaders that hand off to one another on failure, sharing an attempt counter until
 * the chain ends in a web banner. Button clicks and the permission callbacks both reach
 * shareVerseImage, which aims the share at a chosen app when one is present and falls back to
 * plain text when nothing can take an image.
 */
package bible.catholique.audio.francais.pourritnauront;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.BaseBibleActivity;
import bible.catholique.audio.francais.arreteeolivier.NombreuForca;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the EasyPermissions callbacks so that permission results for request codes 12 to 15
 * carry on with a pending share.
 */
public class GrandeAuparav extends BaseBibleActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    /**
     * verseText, bookName, verseNumber, chapterNumber and bookId describe the verse on screen;
     * they feed the reference string, image key, share text and chapter link, and idemetriVaute
     * may replace them in blessing mode.
     */
    private String verseText;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    private String reference;
    /**
     * Drawable id handed to getBackgroundDrawable; kept across recreation under the "imgBg" key.
     */
    private int backgroundId;
    /**
     * Built once in onCreate from the package name and the verse numbers, then passed to
     * saveShareImage as the image's key.
     */
    private String imageKey;
    /**
     * Base size picked by the size runnable, from 10 to 26, before getTextSizeForText adjusts it
     * for the verse being shown.
     */
    private int textSize;
    private String fromSource;
    private String referrer;
    /**
     * Passed to openChapter with the verse coordinates; in blessing mode it is looked up from the
     * database for the verse's book.
     */
    private int chapterCount;
    /**
     * True when the verse came from the blessing row rather than from extras or saved state; only
     * then does the background button also load a new verse.
     */
    private boolean fromCall;
    private AppCompatActivity activity;
    private RelativeLayout rootLayout;
    private LinearLayout adContainer;
    private NombreuForca verseView;
    private TextView referenceView;
    private AdView admobBannerView;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    /**
     * Blessing row read by position: 0 verse number, 1 book id, 2 chapter number, 3 book name, 4
     * verse text. Entries 0 to 2 go through Integer.parseInt, so they must be numeric text.
     */
    private ArrayList<String> verseParts;
    /**
     * Holds whichever runnable was posted to adContainer last, either the size runnable or the
     * banner runnable, so onPause and onDestroy cancel that one.
     */
    private Runnable sizeRunnable;
    /**
     * Starts at 1 and is raised on most ad failures; each loader checks it against 6 and turns to
     * the web banner once it passes that limit.
     */
    private int adAttempts = 1;
    /**
     * Read from preferences in onCreate and turned into a font scale in onResume.
     */
    private int fontSize;
    private WebView webView;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished hides the web banner
     * only when the page that just finished reported an error.
     */
    private boolean webError;
    /**
     * Set when the pre-Lollipop layout is used, which also changes the icon chosen for the
     * background button.
     */
    private boolean legacyLayout;
    /**
     * facebookAdLayoutId and nativeAdLayoutId start with mid-size layouts in onCreate and are
     * replaced by the size runnable once the container height is known.
     */
    private int facebookAdLayoutId;
    private int nativeAdLayoutId;
    private LinearLayout facebookAdView;
    private NativeAdView admobNativeView;
    private NativeAdLayout facebookAdLayout;
    private NativeAd facebookNativeAd;
    private NativeAdListener facebookAdListener;
    private MediaView facebookAdIconView;
    private MediaView facebookAdMediaView;

    /**
     * Sends the up arrow through onBackPressed so that both exits share the call-mode handling.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Shares even when the write permission is denied, always with saveImage false. The request
     * code alone picks the target: 12 all apps, 13 "fb", 14 "wp", 15 "ig"; any other code is only
     * logged.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        eventLogger.logEvent(activityContext, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 12:
                shareVerseImage(rootLayout, false, "all");
                break;
            case 13:
                shareVerseImage(rootLayout, false, "fb");
                break;
            case 14:
                shareVerseImage(rootLayout, false, "wp");
                break;
            case 15:
                shareVerseImage(rootLayout, false, "ig");
                break;
        }
    }

    /**
     * Same code-to-target mapping as the denied path, and both pass saveImage false, so the result
     * of the request changes only the logged label.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        eventLogger.logEvent(activityContext, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 12:
                shareVerseImage(rootLayout, false, "all");
                break;
            case 13:
                shareVerseImage(rootLayout, false, "fb");
                break;
            case 14:
                shareVerseImage(rootLayout, false, "wp");
                break;
            case 15:
                shareVerseImage(rootLayout, false, "ig");
                break;
        }
    }

    /**
     * Click handler where each case lists two view ids that lead to the same action. Its share
     * cases pass saveImage true, unlike the permission callbacks.
     */
    public void idemetriVaute(View view) {
        switch (view.getId()) {
            case R.id.gvestibSignes:
            case R.id.iplanteLintend:
                shareVerseImage(rootLayout, true, "all");
                break;
            case R.id.pdestineRepande:
            case R.id.gdistribEpaules:
                startActivity(new Intent(this, AussiTrones.class));
                break;
            case R.id.oreviennEmbuch:
            case R.id.ndindigEnivra:
                shareVerseImage(rootLayout, true, "wp");
                break;
            case R.id.pconsumaTreshau:
            case R.id.vensemblPoudr:
                shareVerseImage(rootLayout, true, "fb");
                break;
            case R.id.cvouliCherch:
            case R.id.xinsensNjvro:
                shareVerseImage(rootLayout, true, "ig");
                break;
            case R.id.oportentXuzwf:
            case R.id.hmenelaEntre:
                // Moves to the next background id and replays the same animation that onCreate
                // uses when the screen first appears.
                rootLayout.setBackground(appSettings.getBackgroundDrawable(activityContext, appSettings.nextBackgroundId(activityContext)));
                Animation anim = AnimationUtils.loadAnimation(activityContext, R.anim.saddu_dispers);
                rootLayout.startAnimation(anim);
                // Only in blessing mode does this button also fetch a new verse; if the row comes
                // back empty, the current text and reference stay.
                if (fromCall) {
                    verseParts = database.getBlessing();
                    if (verseParts.size() > 0) {
                        verseText = verseParts.get(4);
                        bookName = verseParts.get(3);
                        verseNumber = Integer.parseInt(verseParts.get(0));
                        chapterNumber = Integer.parseInt(verseParts.get(2));
                        bookId = Integer.parseInt(verseParts.get(1));
                        // Same format as onCreate: book "Jean", chapter 3, verse 16 gives "Jean
                        // 3:16".
                        reference = bookName + " " + chapterNumber + ":" + verseNumber;
                        referenceView.setText(reference);
                        verseView.setText(verseText);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only a "call" value in the "from" extra takes this branch. Launches without extras set
        // fromCall but leave fromSource null, so they use the plain finish.
        if (fromSource != null && fromSource.equals("call")) {
            appSettings.setCallMode(getApplicationContext(), false);
            // Clears call mode first, then finishes this task's stack of activities instead of
            // just this screen.
            finishAffinity();
        } else {
            finish();
        }
    }

    /**
     * Order matters here: the layout and views are bound first, ads start next, then the verse
     * fields are filled, and only after that are the background, image key and size runnable set
     * up from those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        // Lollipop and later get one layout; older versions get another and set legacyLayout so
        // later icon choices match.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.sages_sendurc);
        } else {
            legacyLayout = true;
            setContentView(R.layout.pierr_ezechia);
        }
        ActionBar actionBar = getSupportActionBar();
        appSettings.applyWindowStyle(activityContext, getWindow());
        rootLayout = findViewById(R.id.zensuitLargent);
        adContainer = findViewById(R.id.yacquisXmgeb);
        verseView = findViewById(R.id.njhumiPouvait);
        referenceView = findViewById(R.id.pdesalteChair);
        TextView packageBanner = findViewById(R.id.iapportRendrez);
        verseView.setText("");
        referenceView.setText("");
        packageBanner.setText("");
        // The empty setText calls clear any text the layout supplies before the verse arrives; the
        // banner ends up showing the package name.
        packageBanner.setText(activityContext.getPackageName());
        // Defaults used if an ad finishes loading before the size runnable has run.
        nativeAdLayoutId = R.layout.lasser_tempera;
        facebookAdLayoutId = R.layout.rgumn_incom;
        if (null != actionBar) {
            actionBar.hide();
        }
        if (null != eventLogger) {
            eventLogger.logScreen(this, "After");
        }
        // Either flag set to true skips every ad loader below, whatever the provider setting is.
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        // Default size comes from a string resource parsed as an int, so that resource must hold
        // an integer.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(activityContext.getString(R.string.apartageGemisse)));
        SidonieVillage.tickCount = 0;
        if (appSettings.isOnline(activityContext)) {
            if (!noBanner && !isPurchased) {
                // Provider 0 empties the container before the Facebook native load, 1 loads it
                // directly, 2 starts with AdMob native, 3 goes straight to the web banner, 4 to
                // the AdMob banner; any other value shows no ad.
                switch (appSettings.getAdProvider(activityContext)) {
                    case 0:
                        if (null != adContainer) {
                            adContainer.removeAllViews();
                        }
                        loadFacebookNativeAd();
                        break;
                    case 1:
                        loadFacebookNativeAd();
                        break;
                    case 2:
                        loadAdmobNativeAd();
                        break;
                    case 3:
                        loadWebBanner();
                        break;
                    case 4:
                        loadAdmobBannerAd();
                        break;
                    default:
                        break;
                }
            }
        }

        // Read before the extras are checked so that the blessing branches below can use it.
        verseParts = database.getBlessing();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSource = extras.getString("from");
            referrer = extras.getString("ref");
            // "call" launches ignore the other extras and take the verse, a new background and the
            // book's chapter count from the database.
            if (fromSource != null && fromSource.equals("call")) {
                fromCall = true;
                if (verseParts.size() > 0) {
                    verseText = verseParts.get(4);
                    bookName = verseParts.get(3);
                    verseNumber = Integer.parseInt(verseParts.get(0));
                    chapterNumber = Integer.parseInt(verseParts.get(2));
                    bookId = Integer.parseInt(verseParts.get(1));
                    backgroundId = appSettings.nextBackgroundId(activityContext);
                    chapterCount = database.getChapterCount(bookId);
                }
            } else {
                // For a non-call launch, the background button gets a different icon and label,
                // and the verse fields come straight from the extras.
                ImageView verseButtonImage = findViewById(R.id.oportentXuzwf);
                TextView verseButtonLabel = findViewById(R.id.hmenelaEntre);
                if (legacyLayout) {
                    verseButtonImage.setImageResource(R.drawable.ic_low_image);
                } else {
                    verseButtonImage.setImageResource(R.drawable.temoign_achev);
                }
                verseButtonLabel.setText(R.string.hnombrJacques);
                verseText = extras.getString("v_text");
                bookName = extras.getString("b_name");
                verseNumber = extras.getInt("v_number");
                chapterNumber = extras.getInt("c_number");
                bookId = extras.getInt("b_id");
                chapterCount = extras.getInt("ChapQuant");
                backgroundId = extras.getInt("imgBg");
            }
        } else {
            // Saved state is used only when the intent has no extras, so extras take priority
            // after a recreation.
            if (savedInstanceState != null) {
                verseText = savedInstanceState.getString("v_text");
                bookName = savedInstanceState.getString("b_name");
                verseNumber = savedInstanceState.getInt("v_number");
                chapterNumber = savedInstanceState.getInt("c_number");
                bookId = savedInstanceState.getInt("b_id");
                chapterCount = savedInstanceState.getInt("ChapQuant");
                backgroundId = savedInstanceState.getInt("imgBg");
                referrer = savedInstanceState.getString("ref");
            } else {
                // With no extras and no saved state, the screen behaves as blessing mode; the
                // database is queried again if the first read came back empty.
                fromCall = true;
                if (verseParts.size() == 0) {
                    verseParts = database.getBlessing();
                }
                if (verseParts.size() > 0) {
                    verseText = verseParts.get(4);
                    bookName = verseParts.get(3);
                    verseNumber = Integer.parseInt(verseParts.get(0));
                    chapterNumber = Integer.parseInt(verseParts.get(2));
                    bookId = Integer.parseInt(verseParts.get(1));
                    backgroundId = appSettings.nextBackgroundId(activityContext);
                    chapterCount = database.getChapterCount(bookId);
                }
            }
        }

        // Ints are appended as decimal text with no separator: book 1, chapter 12, verse 3 gives
        // the package name followed by "_1123".
        imageKey = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        rootLayout.setBackground(appSettings.getBackgroundDrawable(activityContext, backgroundId));
        Animation animationIn = AnimationUtils.loadAnimation(activityContext, R.anim.saddu_dispers);
        rootLayout.startAnimation(animationIn);
        // The quoted text is what both the size runnable and getTextSizeForText see, so the quotes
        // count toward the size choice.
        final String quotedVerseText = "\"" + verseText + "\"";
        reference = bookName + " " + chapterNumber + ":" + verseNumber;
        // Placeholder value; the size runnable always overwrites it before the text is shown.
        textSize = 15;
        // Picks ad layouts and verse text size from the container height in dp
        adContainer.post(sizeRunnable = new Runnable() {
            @Override
            public void run() {
                int containerHeightDp = appSettings.pxToDp(activityContext, adContainer.getHeight());
                // Bands in dp: up to 150 gives 10, then 14, 16, 18, 22, 24, and above 550 gives
                // 26. For example, a 200dp container falls in the over-190 band and gets size 16
                // with the third pair of layouts.
                if (containerHeightDp <= 150) {
                    nativeAdLayoutId = R.layout.lentree_trente;
                    facebookAdLayoutId = R.layout.arrete_ebull;
                    textSize = 10;
                } else if (containerHeightDp > 150 && containerHeightDp <= 190) {
                    nativeAdLayoutId = R.layout.lasser_tempera;
                    facebookAdLayoutId = R.layout.rgumn_incom;
                    textSize = 14;
                } else if (containerHeightDp > 190 && containerHeightDp <= 250) {
                    nativeAdLayoutId = R.layout.manaha_toutpu;
                    facebookAdLayoutId = R.layout.capti_monumen;
                    textSize = 16;
                } else if (containerHeightDp > 250 && containerHeightDp <= 350) {
                    nativeAdLayoutId = R.layout.pleuv_lorsqu;
                    facebookAdLayoutId = R.layout.derob_magdalu;
                    textSize = 18;
                } else if (containerHeightDp > 350 && containerHeightDp <= 450) {
                    nativeAdLayoutId = R.layout.auquel_veritab;
                    facebookAdLayoutId = R.layout.mecoute_maison;
                    textSize = 22;
                } else if (containerHeightDp > 450 && containerHeightDp <= 550) {
                    nativeAdLayoutId = R.layout.auquel_veritab;
                    facebookAdLayoutId = R.layout.mecoute_maison;
                    textSize = 24;
                } else {
                    textSize = 26;
                    nativeAdLayoutId = R.layout.auquel_veritab;
                    facebookAdLayoutId = R.layout.mecoute_maison;
                }
                verseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appSettings.getTextSizeForText(textSize, quotedVerseText));
                Animation animationOut = AnimationUtils.loadAnimation(activityContext, R.anim.saddu_dispers);
                verseView.startAnimation(animationOut);
                // The verse and reference are set here, after the size is known, so the text first
                // appears at its final size.
                verseView.setText(quotedVerseText);
                referenceView.setText(reference);
            }
        });
        // Tapping the verse or its reference opens the chapter at this verse with the same
        // arguments, including the trailing 1.
        verseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.openChapter(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });
        referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appSettings.openChapter(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });
    }

    @Override
    public void onResume() {
        // The stored size becomes the fractional digits of a scale: fontSize 5 gives "1.5f",
        // parsed as 1.5, and fontSize 12 gives 1.12. Float.parseFloat accepts the trailing f.
        String fontScaleText = "1." + fontSize + "f";
        appSettings.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScaleText));
        if (null != admobBannerView) {
            admobBannerView.resume();
        }
        // The web view is resumed only while online, which matches the check in onPause.
        if (appSettings.isOnline(activityContext)) {
            if (null != webView) {
                webView.onResume();
            }
        }
        super.onResume();
    }

    /**
     * Keys match the ones onCreate reads back, but that restore is only reached when the intent
     * has no extras; fromCall is not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundId);
        outState.putString("ref", referrer);
    }

    /**
     * Releases every ad object that may have been created, because any loader in the chain may
     * have run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (null != admobBannerView) {
            admobBannerView.destroy();
        }
        if (null != webView) {
            webView.destroy();
        }
        // Cancels the last posted runnable so that it cannot touch views after this screen is
        // gone.
        if (null != adContainer) {
            if (null != sizeRunnable) {
                adContainer.removeCallbacks(sizeRunnable);
            }
        }
        if (null != adContainer) {
            adContainer.removeAllViews();
        }
        // Releases the Facebook ad and drops the references to its layout and listener.
        if (null != facebookNativeAd) {
            facebookNativeAd.destroy();
            facebookNativeAd.unregisterView();
            facebookNativeAd = null;
        }
        if (null != facebookAdLayout) {
            facebookAdLayout.removeAllViews();
            facebookAdLayout = null;
        }
        if (null != facebookAdListener) {
            facebookAdListener = null;
        }
        if (null != facebookAdIconView) {
            facebookAdIconView.destroy();
        }
        if (null != facebookAdMediaView) {
            facebookAdMediaView.destroy();
        }
    }

    /**
     * Pauses the web and banner views and cancels the pending runnable before the superclass
     * pause.
     */
    @Override
    public void onPause() {
        if (appSettings.isOnline(activityContext)) {
            if (null != webView) {
                webView.onPause();
            }
        }
        if (null != admobBannerView) {
            admobBannerView.pause();
        }
        if (null != adContainer) {
            if (null != sizeRunnable) {
                adContainer.removeCallbacks(sizeRunnable);
            }
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hands the result to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
     * with the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Loads an AdMob native ad when AdMob is enabled and the ad type is 1, or the AdMob banner for
     * any other ad type. When AdMob is disabled it raises the counter and tries Facebook. Once the
     * counter passes 6, it shows the web banner instead.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        if (adAttempts <= 6) {
            if (SidonieVillage.admobEnabled && null != adContainer) {
                if (appSettings.getAdType(activityContext) == 1) {
                    AdLoader.Builder adLoader =
                            new AdLoader.Builder(activityContext, getString(R.string.bcharcamFormes))
                                    .forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                                        @Override
                                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                                            // isDestroyed only exists from API 17, so older
                                            // devices rely on isFinishing and
                                            // isChangingConfigurations alone.
                                            boolean isDestroyed = false;
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                                isDestroyed = isDestroyed();
                                            }
                                            // An ad that arrives after the screen is closing or
                                            // being recreated is released and not shown.
                                            if (isDestroyed || isFinishing() || isChangingConfigurations()) {
                                                nativeAd.destroy();
                                                return;
                                            }
                                            // Releases the previous native ad before keeping the
                                            // new one, so that only one stays held.
                                            if (admobNativeAd != null) {
                                                admobNativeAd.destroy();
                                            }
                                            admobNativeAd = nativeAd;
                                            // Inflated without a parent using whichever layout id
                                            // the size runnable last chose; it replaces everything
                                            // in the container.
                                            admobNativeView = (NativeAdView) getLayoutInflater().inflate(nativeAdLayoutId, null);
                                            appSettings.populateNativeAd(nativeAd, admobNativeView, true);
                                            adContainer.removeAllViews();
                                            adContainer.addView(admobNativeView);
                                        }
                                    });
                    // Video in the native ad starts muted.
                    VideoOptions videoOptions =
                            new VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build();
                    adLoader.withNativeAdOptions(new NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .build());
                    AdRequest.Builder nativeAdRequest = new AdRequest.Builder();
                    adLoader.withAdListener(new AdListener() {
                        /**
                         * Called when an ad is clicked.
                         */
                        @Override
                        public void onAdClicked() {
                            eventLogger.logEvent(activityContext, "Admob", "Native", "Click");
                        }

                        /**
                         * Called when an ad is closed.
                         */
                        @Override
                        public void onAdClosed() {
                            eventLogger.logEvent(activityContext, "Admob", "Native", "Closed");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A native failure counts as one attempt and moves to the AdMob
                            // banner, which in turn falls back to Facebook if it also fails.
                            adContainer.removeView(admobNativeView);
                            eventLogger.logEvent(activityContext, "Admob", "Native", "Error: " + loadAdError);
                            incrementAdAttempts();
                            loadAdmobBannerAd();
                        }
                    }).build().loadAd(nativeAdRequest.build());
                } else {
                    loadAdmobBannerAd();
                }
            } else {
                // With AdMob disabled, Facebook is tried next. When Facebook is also unavailable,
                // the two loaders keep calling each other, each raising the counter: it goes from
                // 1 to 7 in six steps, and the seventh call opens the web banner.
                incrementAdAttempts();
                loadFacebookNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Requests a Facebook native ad when the Facebook app check and the enabled flag both pass; an
     * error counts as one attempt and moves to the AdMob native loader. Once the counter passes 6,
     * it shows the web banner.
     */
    private void loadFacebookNativeAd() {
        if (adAttempts <= 6) {
            if (appSettings.isFacebookAvailable(activityContext) && SidonieVillage.facebookEnabled && null != adContainer) {
                facebookNativeAd = new NativeAd(activityContext, getString(R.string.dmajestOccasi));
                facebookAdListener = new NativeAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        eventLogger.logEvent(activityContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(facebookAdView);
                        incrementAdAttempts();
                        loadAdmobNativeAd();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The ad is shown in a dedicated layout found by id, not in adContainer;
                        // if that layout is missing, nothing is added.
                        if (null != facebookNativeAd) {
                            facebookNativeAd.unregisterView();
                            facebookAdLayout = findViewById(R.id.gconcubiOccasio);
                            if (null != facebookAdLayout) {
                                facebookAdLayout.setVisibility(View.VISIBLE);
                                facebookAdView =
                                        (LinearLayout) LayoutInflater.from(GrandeAuparav.this).inflate(facebookAdLayoutId, facebookAdLayout, false);
                            }
                            if (null != facebookAdView && null != facebookAdLayout) {
                                facebookAdLayout.addView(facebookAdView);
                                facebookAdIconView = facebookAdView.findViewById(R.id.wconfesCornes);
                                TextView sponsorName = facebookAdView.findViewById(R.id.gmadiaToxnz);
                                TextView nativeAdBody = facebookAdView.findViewById(R.id.jmanifesSuccom);
                                facebookAdMediaView = facebookAdView.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = facebookAdView.findViewById(R.id.gtorrenSalmon);
                                // Fills the inflated layout with the advertiser name, body text
                                // and call-to-action label from the loaded ad.
                                sponsorName.setText(facebookNativeAd.getAdvertiserName());
                                nativeAdBody.setText(facebookNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(facebookNativeAd.getAdCallToAction());
                                // The ad-choices icon is placed in its own container, first
                                // clearing any icon added by an earlier load.
                                LinearLayout adChoicesContainer = findViewById(R.id.imaligneProtec);
                                AdOptionsView adOptionsView = new AdOptionsView(GrandeAuparav.this, facebookNativeAd, facebookAdLayout);
                                adOptionsView.setIconColor(androidx.core.content.ContextCompat.getColor(activityContext, R.color.ylientOuvrir));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                // Only the icon, advertiser name, body and button are clickable;
                                // the media view is registered separately.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(facebookAdIconView);
                                clickableViews.add(sponsorName);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                facebookNativeAd.registerViewForInteraction(facebookAdView, facebookAdMediaView, facebookAdIconView, clickableViews);
                            }
                        } else {
                            // A load callback with no stored ad is logged and moves on to AdMob
                            // without raising the counter.
                            eventLogger.logEvent(activityContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(facebookAdView);
                            loadAdmobNativeAd();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        eventLogger.logEvent(activityContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {

                    }
                };
                facebookNativeAd.loadAd(
                        facebookNativeAd.buildLoadAdConfig()
                                .withAdListener(facebookAdListener)
                                .build());
            } else {
                // If Facebook is unavailable or disabled, the skip counts as one attempt before
                // AdMob is tried.
                incrementAdAttempts();
                loadAdmobNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }


    /**
     * Builds a banner sized to the container when AdMob is enabled; a failure counts as one
     * attempt and moves to Facebook. With AdMob disabled it goes to Facebook without raising the
     * counter. Once the counter passes 6, it shows the web banner.
     */
    private void loadAdmobBannerAd() {
        if (adAttempts <= 6) {
            if (SidonieVillage.admobEnabled && null != adContainer) {
                // Posting waits until the container has its size; this also replaces sizeRunnable,
                // so later cancels target this runnable.
                adContainer.post(sizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int currentOrientation = getResources().getConfiguration().orientation;
                        int containerHeight = appSettings.pxToDp(activityContext, adContainer.getHeight());
                        int adWidth = appSettings.pxToDp(activityContext, adContainer.getWidth());
                        int offsetSize = appSettings.pxToDp(activityContext, appSettings.getStatusBarHeight(activityContext));
                        // Portrait example: height 300dp, width 400dp and a 24dp status bar give
                        // 300 - 24 - 10 = 266 high and 400 - 70 = 330 wide. Landscape with the
                        // same numbers gives 300 - 70 = 230 high and 400 - 24 - 30 = 346 wide.
                        int adHeight = containerHeight - offsetSize;
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adHeight = (containerHeight - 70);
                            adWidth = (adWidth - offsetSize - 30);
                        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            adHeight = (adHeight - 10);
                            adWidth = (adWidth - 70);
                        }
                        AdSize bannerAdSize;
                        // Used when the subtractions leave no room, for example a 30dp portrait
                        // container with a 24dp status bar gives 30 - 24 - 10 = -4.
                        if (adWidth <= 0 || adHeight <= 0) {
                            // full width, automatic height
                            bannerAdSize = new AdSize(-1, -2);
                        } else {
                            bannerAdSize = new AdSize(adWidth, adHeight);
                        }
                        // A new banner view is created and added on each call; the container is
                        // centred so a banner narrower than it sits in the middle.
                        admobBannerView = new AdView(activityContext);
                        admobBannerView.setAdSize(bannerAdSize);
                        admobBannerView.setAdUnitId(activityContext.getString(R.string.dextermProvid));
                        adContainer.setGravity(Gravity.CENTER);
                        AdRequest.Builder bannerAdRequest = new AdRequest.Builder();
                        adContainer.addView(admobBannerView);
                        admobBannerView.loadAd(bannerAdRequest.build());
                        admobBannerView.setAdListener(new AdListener() {
                            /**
                             * Called when an ad is clicked.
                             */
                            @Override
                            public void onAdClicked() {
                                eventLogger.logEvent(activityContext, "Admob", "Banner", "Click");
                            }

                            /**
                             * Called when an ad is closed.
                             */
                            @Override
                            public void onAdClosed() {
                                eventLogger.logEvent(activityContext, "Admob", "Banner", "Closed");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // The failed banner is removed from the container before Facebook
                                // is tried, so the next ad does not sit beside it.
                                adContainer.removeView(admobBannerView);
                                eventLogger.logEvent(activityContext, "Admob", "Banner", "Error: " + adError);
                                incrementAdAttempts();
                                loadFacebookNativeAd();
                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdOpened() {
                            }
                        });
                    }
                });
            } else {
                loadFacebookNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Only shared step that raises the attempt counter, used by every failure path that counts.
     */
    private void incrementAdAttempts() {
        adAttempts++;
    }

    /**
     * Shows the web banner view from the layout and loads a page built from a string resource plus
     * the package name; it does nothing offline or when the layout has no such view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (appSettings.isOnline(activityContext)) {
            webView = (WebView) findViewById(R.id.lassembEodwh);
            if (null != webView) {
                webView.setVisibility(View.VISIBLE);
                // Hardware layers are used from KitKat on and software layers on older versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies can only be set per view from Lollipop on.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Pages ending in ".banner.html" load inside the view; any other http,
                        // https or market link is handed to openUrl and blocked here. Null URLs
                        // and other schemes are left to the WebView.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            if (url.endsWith(".banner.html")) {
                                return false;
                            } else {
                                appSettings.openUrl(activityContext, url);
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        webError = false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Hides the view rather than removing it, so the layout keeps its space.
                        if (webError) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        webError = true;
                    }
                });
                // Resource string, then "a/", then the package name, then ".banner.html", which is
                // the suffix the URL filter keeps inside the view.
                webView.loadUrl(getResources().getString(R.string.rjehielNabucho) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Captures the given view, background and verse included, as a bitmap and saves it with the
     * reference, verse and image key; the saveImage flag is passed through and the returned URI
     * may be null.
     */
    private Uri createShareImageUri(View rootView, boolean saveImage) {
        Bitmap imageBitmap = appSettings.getBitmapFromView(rootView);
        return appSettings.saveShareImage(activityContext, imageBitmap, saveImage, reference, verseText, imageKey, "", true);
    }

    /**
     * Builds a send intent with the share text, aims it at the app package for "wp", "fb" or "ig"
     * when that app is present, and leaves "all" open to every app. It attaches the screenshot
     * only if some activity accepts the intent.
     */
    private void shareVerseImage(View rootView, boolean saveImage, String network) {
        String shareBody = appSettings.buildShareText(activityContext, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activityContext.getResources().getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // The JPEG type is set before the query below, so the query looks for activities that
        // accept images.
        sharingIntent.setType("image/jpeg");
        try {
            switch (network) {
                case "wp":
                    if (appSettings.isWhatsAppInstalled(activityContext)) {
                        if (null != eventLogger)
                            eventLogger.logEvent(activityContext, "After", "Share image", "Whatsapp");
                        sharingIntent.setPackage("com.whatsapp");
                    }
                    break;
                case "fb":
                    if (appSettings.isFacebookAvailable(activityContext)) {
                        if (null != eventLogger)
                            eventLogger.logEvent(activityContext, "After", "Share image", "Facebook");
                        // Tries the Facebook packages in a fixed order and uses the first one
                        // installed; if none are found, the intent stays open to all apps.
                        if (appSettings.isPackageInstalled(activityContext, "com.facebook.katana")) {
                            sharingIntent.setPackage("com.facebook.katana");
                        } else if (appSettings.isPackageInstalled(activityContext, "com.facebook.orca")) {
                            sharingIntent.setPackage("com.facebook.orca");
                        } else if (appSettings.isPackageInstalled(activityContext, "com.facebook.android")) {
                            sharingIntent.setPackage("com.facebook.android");
                        } else if (appSettings.isPackageInstalled(activityContext, "com.facebook.lite")) {
                            sharingIntent.setPackage("com.facebook.lite");
                        }
                    }
                    break;
                case "ig":
                    if (appSettings.isInstagramAvailable(activityContext)) {
                        if (null != eventLogger)
                            eventLogger.logEvent(activityContext, "After", "Share image", "Instagram");
                        sharingIntent.setPackage("com.instagram.android");
                    }
                    break;
            }
        } catch (ActivityNotFoundException ignored) {
        }
        String shareDialogTitle = activityContext.getResources().getString(R.string.rlimpiFesti);
        PackageManager packageManager = getPackageManager();
        // Matches are checked against the package chosen above, so an installed target app with no
        // image handler leads to the text-only branch.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (activities.size() > 0) {
            Uri imageUri = createShareImageUri(rootView, saveImage);
            // When no URI is returned, the intent keeps its image type but carries only the text.
            if (imageUri != null) {
                sharingIntent.setType("image/jpeg");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        } else {
            // Switching to plain text still sends the share body when nothing accepts an image.
            sharingIntent.setType("text/plain");
        }
        try {
            // The chooser is used even when a package is set, with its title taken from a string
            // resource; a missing handler is caught and ignored.
            startActivity(Intent.createChooser(sharingIntent, shareDialogTitle));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
