/*
 * Gathers the app's cross-screen helpers on one enum constant, so every screen reaches the same
 * instance. Most methods read or write keys of the private BiblePreferences store. A few use the
 * default preference store, where the toolbar and caller switches and the alarm times live.
 * Callers pass a context each time, so the helper holds almost no state of its own. Highlight
 * names and colour ids are parallel tables indexed by mark number, and verse backgrounds cycle by
 * id. The daily verse ties the store, the database helper and the background rotation together.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.db.BibleDbHelper;

import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.activities.VersesActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.PermissionRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helper: its own preference store "BiblePreferences", display and colour
 * helpers, the daily verse, navigation, prompts, sharing and the permission requests.
 */
public enum AppSettings {

    /**
     * The single instance every caller goes through; as an enum constant it is created once per
     * process, on first use.
     */
    jlheritaBien;

    /** Highlight names; a verse's mark is the position of its name plus one (0 = unmarked). */
    private static final String[] MARK_NAMES = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue",
            "SoftMarineblue", "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
    /**
     * Must stay the same length and order as MARK_NAMES, because resolveColor reads a colour at a
     * name's index.
     */
    private static final int[] MARK_COLORS = {R.color.mark_soft_gray, R.color.mark_soft_blue,
            R.color.mark_soft_pink, R.color.mark_soft_skyblue, R.color.mark_soft_marineblue,
            R.color.mark_soft_yellow, R.color.mark_soft_orange, R.color.mark_soft_violet,
            R.color.mark_soft_green, R.color.mark_soft_brown};
    /**
     * Both nextBackgroundId and getBackgroundDrawable take ids modulo this length, so adding
     * entries keeps old ids valid.
     */
    private static final int[] VERSE_BACKGROUNDS = {R.color.verse_background_1,
            R.color.verse_background_2, R.color.verse_background_3, R.color.verse_background_4};
    /**
     * The overlay settings screen's result reaches the fragment under this request code.
     */
    private static final int OVERLAY_REQUEST = 45;

    /** Vendor autostart screens, in order of priority. */
    public final List<Intent> autostartIntents = Arrays.asList(
            autostart("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            autostart("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            autostart("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            autostart("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            autostart("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            autostart("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            autostart("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"));

    private Application application;

    private static Intent autostart(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    // Preferences, settings, schedule

    public SharedPreferences getPreferences(Context context) {
        // Always goes through the application context, so every screen gets the same store.
        // MODE_PRIVATE keeps it to this app.
        return context.getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * Uses the H:MM form that setAlarm parses and stores, so it can be passed straight in.
     */
    public String getDefaultVerseTime() {
        return "8:00";
    }

    /**
     * Schedules the repeating verse alarm at time "H:M" ("day" or "week") to the receiver named by
     * target relative to the package, or cancels it for "never"; the time is kept under prefKey in
     * the default preferences.
     */
    public void setAlarm(int requestCode, String time, Context context, String repeat, String target,
            int flag, String prefKey) {
        // Expects "H:M" with numeric parts. A time without a colon or with non-digits throws
        // before anything is stored or scheduled.
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        // The minute is zero-padded on save: "7:5" is stored as "7:05", the hour as given.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(prefKey, hour + ":" + (minute < 10 ? "0" : "") + minute).apply();
        // The same request code and target give a matching PendingIntent, so the cancel below
        // removes the alarm set by an earlier call.
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + target);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means a new time replaces the old alarm instead of adding a second one,
        // and "never" leaves none.
        alarmManager.cancel(alarmIntent);
        if (repeat.equals("never")) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow: at 9:30, an "8:00" alarm first fires at
        // 8:00 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Any repeat other than "week" or "never" gives a daily alarm.
        long interval = repeat.equals("week") ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        // setRepeating is inexact on current Android versions, so the alarm may arrive somewhat
        // after the set minute.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, alarmIntent);
    }

    public String getLastChapterFor(Context context, String bookName) {
        // The key is "last" plus the book name, and the result is null when nothing is stored for
        // that book.
        return getPreferences(context).getString("last" + bookName, null);
    }

    public int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Defaults to false, so ads stay on until a purchase is saved under isPurchased.
     */
    public boolean isPremium(Context context) {
        return getPreferences(context).getBoolean("isPurchased", false);
    }

    /** The toolbar notification setting, stored as toolbar_mode 1 (on) or 2 (off). */
    public boolean isNotificationEnabled(Context context) {
        // Any other value, including the default 0 for a key never set, counts as off.
        return getPreferences(context).getInt("toolbar_mode", 0) == 1;
    }

    /** The read-aloud tip shows on the first three readings. */
    public boolean isTipEnabled(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The counter grows on every call, even after the tip stops: calls see 0, 1 and 2 and
        // return true, then 3, 4 and so on return false.
        int shown = prefs.getInt("ttsTip", 0);
        prefs.edit().putInt("ttsTip", shown + 1).apply();
        return shown < 3;
    }

    public void loadSettings(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Falls back to "DEFAULT" when no key was saved, the same value formatValue gives for
        // null.
        SidonieVillage.textKey = prefs.getString("blequelPommes", "DEFAULT");
        // Sets the night mode for the whole process, so activities created afterwards follow the
        // stored choice.
        AppCompatDelegate.setDefaultNightMode(prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO));
    }

    // Display, window, units, lists

    public void applyFontScale(Context context, Configuration configuration, float scale) {
        // Changes the configuration object passed in and pushes it into the context's resources,
        // so views inflated afterwards use the new scale.
        configuration.fontScale = scale;
        Resources resources = context.getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Colours the status bar for the stored day or night mode. */
    public void applyWindowStyle(Context context, Window window) {
        // Night only when the stored mode is exactly MODE_NIGHT_YES. Follow-system and every other
        // mode get the day colour.
        boolean night = getPreferences(context).getInt("modType", AppCompatDelegate.MODE_NIGHT_NO)
                == AppCompatDelegate.MODE_NIGHT_YES;
        window.setStatusBarColor(ContextCompat.getColor(context,
                night ? R.color.window_bar_night : R.color.window_bar_day));
    }

    public int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 10 dp on density 2.75 is 27.5, giving 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        // Also rounded, so a round trip can drift: 28 px on density 2.75 is 10.18, giving 10 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** Height of the status bar in px. */
    public int getStatusBarHeight(Context context) {
        // Looks the platform dimension up by name. getIdentifier returns 0 when it does not exist,
        // and the height is then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Long verses get a smaller size than the band's base size. */
    public float getTextSizeForText(int baseSize, String text) {
        // With base 20: 400 characters give 16, 200 give 18, and 150 or fewer keep 20.
        if (text.length() > 300) {
            return baseSize * 0.8f;
        }
        return text.length() > 150 ? baseSize * 0.9f : baseSize;
    }

    public void showSnackbar(Context context, View root, String message, String length, int kind) {
        // Any length other than "LONG" gives a short snackbar.
        Snackbar.make(root, message, length.equals("LONG") ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /** The row shown for a list position, or null when it is off screen. */
    public View getViewAtPosition(int position, ListView listView) {
        // Children are indexed from the first visible row, so position 12 with row 10 at the top
        // is child 2.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    public void smoothScrollTop(AbsListView listView, int duration) {
        // Scrolls to position 0 with its top at offset 0 over duration ms.
        listView.smoothScrollToPositionFromTop(0, 0, duration);
    }

    // Highlight colours

    public int resolveColor(Context context, String colorName) {
        // An unknown name gives -1, which Math.max turns into 0, so it falls back to the first
        // colour.
        int index = Arrays.asList(MARK_NAMES).indexOf(colorName);
        return ContextCompat.getColor(context, MARK_COLORS[Math.max(index, 0)]);
    }

    public int getColorId(String colorName) {
        // indexOf plus one: "SoftBlue" gives 2, and an unknown name gives 0, the unmarked value.
        return Arrays.asList(MARK_NAMES).indexOf(colorName) + 1;
    }

    public String getMarkName(int mark) {
        // Out-of-range marks, including 0, map to the first name, so getColorId(getMarkName(0))
        // gives 1, not 0.
        return mark >= 1 && mark <= MARK_NAMES.length ? MARK_NAMES[mark - 1] : MARK_NAMES[0];
    }

    /** Fades the view's background between two colours after delay ms; a null view is skipped. */
    public void animateBackground(Context context, final View view, int fromColor, int toColor,
            int duration, int delay) {
        if (view == null) {
            return;
        }
        // ArgbEvaluator blends each colour channel, so the fade runs through intermediate colours
        // instead of jumping.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        // The animator is not kept, so it cannot be cancelled from here. The listener holds the
        // view until the animation ends.
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    // Backgrounds and verse image

    /** Moves on to the next verse-image background and returns its id. */
    public int nextBackgroundId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Starts from -1 when unset, so the first call gives 0. With four backgrounds the ids run
        // 0, 1, 2, 3, 0, and each is saved for the next call.
        int id = (prefs.getInt("backgroundId", -1) + 1) % VERSE_BACKGROUNDS.length;
        prefs.edit().putInt("backgroundId", id).apply();
        return id;
    }

    public Drawable getBackgroundDrawable(Context context, int backgroundId) {
        // floorMod keeps negative ids in range: -1 with four entries gives 3.
        int index = Math.floorMod(backgroundId, VERSE_BACKGROUNDS.length);
        return new ColorDrawable(ContextCompat.getColor(context, VERSE_BACKGROUNDS[index]));
    }

    public Bitmap getBitmapFromView(View view) {
        // Width and height are at least 1 because createBitmap rejects zero sizes, as for a view
        // not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // Draws the view's current content at its own size; anything outside its bounds is
        // clipped.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the image as "imageKey.jpg" in the cache (saveImage false reuses an image already
     * written) and returns a content Uri that the share target may read, or null when it fails.
     */
    public Uri saveShareImage(Context context, Bitmap bitmap, boolean saveImage, String reference,
            String verseText, String imageKey, String folder, boolean share) {
        // The same imageKey always maps to the same cache file, so a later call with saveImage
        // false returns it without compressing again.
        File file = new File(new File(context.getCacheDir(), "images"), imageKey + ".jpg");
        if (saveImage || !file.exists()) {
            // Creates the images folder on first use. If that fails, opening the stream fails and
            // null is returned.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 90 keeps no transparency, so clear areas of the bitmap come out
                // opaque.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return null;
            }
        }
        // getUriForFile throws unless a FileProvider with this authority is declared for the
        // package and covers the cache images folder.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    // Text

    /** bible.db holds plain text, so the stored text is returned as it is. */
    public String formatText(String storedText, String key) {
        return storedText;
    }

    /** A note date stored as yyyy-MM-dd HH:mm:ss, shown as dd/MM/yyyy HH:mm. */
    public String formatDate(String storedDate) {
        try {
            // Both patterns use the default locale. parse reads only as far as the pattern needs,
            // so trailing text after the seconds is ignored.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(storedDate);
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            // A text that does not parse is shown as stored rather than hidden.
            return storedDate;
        }
    }

    /** Capitalises each word of a voice name: "a b" gives "A B". */
    public String formatName(String name) {
        StringBuilder out = new StringBuilder();
        // Splitting on runs of whitespace collapses them: "  fr-fr   female " gives "Fr-fr
        // Female". Only first letters change; the rest keeps its case.
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                        .append(word.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * "FB" gives the quoted verse and its reference (the link goes in the post itself), "WA" a
     * bold reference for WhatsApp, and "Other" the reference and text; both end with the app link.
     */
    public String buildShareText(Context context, String target, String bookName, String chapter,
            String verse, String text) {
        // The reference joins book, chapter and verse: "Psaumes", "23", "1" gives "Psaumes 23:1".
        String reference = bookName + " " + chapter + ":" + verse;
        if (target.equals("FB")) {
            return "\"" + text + "\" " + reference;
        }
        String head = target.equals("WA") ? "*" + reference + "*" : reference;
        // The link is built from the running package's name, so it always points at this app's
        // listing.
        return head + "\n" + text + "\n\n" + context.getString(R.string.app_name)
                + " : https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /** The key currently kept for stored texts. */
    public String getCurrentValue() {
        return SidonieVillage.textKey;
    }

    public String formatValue(String value) {
        // null becomes "DEFAULT", the same fallback loadSettings uses.
        return value == null ? "DEFAULT" : value;
    }

    // Daily verse, navigation, external links

    /**
     * The day's verse: count, text, book id, book name, verse, chapter, "" and background. It is
     * kept in the BiblePreferences store as a JSON array under "dailyVerse" with its day under
     * "dailyVerseDay". With none kept for today one is drawn with getBlessing; an empty list when
     * none can be drawn.
     */
    public ArrayList<String> getDailyVerseData(Context context) {
        SharedPreferences prefs = getPreferences(context);
        ArrayList<String> daily = new ArrayList<>();
        // today() uses the device clock and time zone, so the verse changes at local midnight.
        if (today().equals(prefs.getString("dailyVerseDay", ""))) {
            try {
                JSONArray stored = new JSONArray(prefs.getString("dailyVerse", "[]"));
                for (int i = 0; i < stored.length(); i++) {
                    daily.add(stored.getString(i));
                }
                return daily;
            } catch (JSONException e) {
                // Entries added before the bad one are cleared, so a stored value that is not a
                // string array is replaced by a fresh draw.
                daily.clear();
            }
        }
        BibleDbHelper database = BibleDbHelper.getInstance(context.getApplicationContext());
        // The database helper is shared, so it is opened here only if no other caller has opened
        // it.
        if (!database.isOpen()) {
            database.openDatabase();
        }
        ArrayList<String> blessing = database.getBlessing();
        // Fewer than five fields means no usable verse. The empty list is returned and nothing is
        // stored, so the next call tries again.
        if (blessing.size() < 5) {
            return daily;
        }
        // Reorders the blessing fields. Index 1 feeds both the chapter-count lookup and the book
        // id slot, 4 the text, 3 the book name, 0 the verse and 2 the chapter. Index 1 must be an
        // integer or parseInt throws. The background advances once per drawn verse.
        daily.addAll(Arrays.asList(String.valueOf(database.getChapterCount(Integer.parseInt(blessing.get(1)))),
                blessing.get(4), blessing.get(1), blessing.get(3), blessing.get(0), blessing.get(2), "",
                String.valueOf(nextBackgroundId(context))));
        // Saved with today's key, so later calls today return the same verse and background.
        prefs.edit().putString("dailyVerse", new JSONArray(daily).toString())
                .putString("dailyVerseDay", today()).apply();
        return daily;
    }

    private static String today() {
        // Locale.ROOT keeps the same digits under any user language, so stored and current days
        // compare equal.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse,
            int chapterCount, int daily) {
        Intent intent = new Intent(context, VersesActivity.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        context.startActivity(intent);
    }

    /** Opens the home screen with "Ref" and closes the screen that asked, when it is one. */
    public void openScreen(Context context, String ref) {
        Intent intent = new Intent(context, AussiTrones.class);
        intent.putExtra("Ref", ref);
        context.startActivity(intent);
        // The current screen finishes after the home screen starts, so Back does not return to it;
        // a non-activity context just starts the home screen.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-activity context, such as the application, start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no app to handle the address, the call does nothing.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** "str" opens the publisher's store page, "vid" the videos. */
    public void openLink(Context context, String key) {
        // Any key other than "vid" opens the store page.
        openUrl(context, context.getString(key.equals("vid") ? R.string.common_video_url : R.string.depaulVivre));
    }

    /** Store and video entries follow the remote-config ints "store" and "video" (1 = shown). */
    public boolean isFeatureEnabled(Context context, String key) {
        // Keys map as in openLink: "vid" reads "video", anything else "store". An unset value
        // means hidden.
        return getPreferences(context).getInt(key.equals("vid") ? "video" : "store", 0) == 1;
    }

    public void rateApp(Context context) {
        // Opens the app's own store listing, built from its package name.
        openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    // Prompts and dialogs

    /**
     * Shows the toolbar ("tool") or call ("dial") notice once: rateMeTool or rateMeCall is set,
     * and Yes turns the matching setting on.
     */
    public Dialog showNoticeDialog(final Context context, String kind) {
        // Any kind other than "tool" is treated as the call notice.
        final boolean tool = kind.equals("tool");
        // Marked shown before the dialog appears, so dismissing it or choosing Later still counts
        // as shown.
        getPreferences(context).edit().putInt(tool ? "rateMeTool" : "rateMeCall", 1).apply();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(tool ? R.string.common_notice_tool : R.string.common_notice_call)
                .setPositiveButton(R.string.common_yes, (d, which) -> {
                    // The switch goes to the default store that isToolbarEnabled and initServices
                    // read. For the toolbar, toolbar_mode is also set in BiblePreferences, so
                    // isNotificationEnabled agrees.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(tool ? "pref_toolbar" : "pref_caller", true).apply();
                    if (tool) {
                        getPreferences(context).edit().putInt("toolbar_mode", 1).apply();
                        // Starts the service at once rather than waiting for the next launch.
                        startToolbar(context);
                    }
                })
                .setNegativeButton(R.string.common_later, null)
                .create();
        dialog.show();
        return dialog;
    }

    /** The rate-us notice, until the user has chosen to rate (rateMeNow 1); null when not shown. */
    public Dialog showPromoDialog(final Context context, Activity activity) {
        // A finishing activity cannot show a dialog window. Any nonzero rateMeNow hides the prompt
        // for good.
        if (activity.isFinishing() || getPreferences(context).getInt("rateMeNow", 0) != 0) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.common_rate_title)
                .setMessage(R.string.common_rate_message)
                .setPositiveButton(R.string.common_rate_yes, (d, which) -> {
                    // Set before leaving for the store, so the prompt never returns even if no app
                    // can open the listing.
                    getPreferences(context).edit().putInt("rateMeNow", 1).apply();
                    rateApp(context);
                })
                .setNegativeButton(R.string.common_later, null)
                .create();
        dialog.show();
        return dialog;
    }

    /** Rating needs the store, so it is offered only online. */
    public boolean canShowPromo(Context context) {
        return isOnline(context);
    }

    // Network and installed apps

    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isFacebookAvailable(Context context) {
        // Any of the four listed packages counts as available.
        return isPackageInstalled(context, "com.facebook.katana") || isPackageInstalled(context, "com.facebook.orca")
                || isPackageInstalled(context, "com.facebook.android") || isPackageInstalled(context, "com.facebook.lite");
    }

    public boolean isInstagramAvailable(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    // Ads

    /** Opens the AdMob and Facebook steps of the ad chains unless ads were bought. */
    public void initAds(Context context) {
        boolean allowed = !isPremium(context);
        // Read once here, so a purchase made later is not seen by these flags until initAds runs
        // again.
        SidonieVillage.admobEnabled = allowed;
        SidonieVillage.facebookEnabled = allowed;
    }

    /** First step of the ad chain (0 none, 1 Facebook, 2 AdMob native, 3 web, 4 AdMob banner). */
    public int getAdProvider(Context context) {
        // Defaults to 2 when the remote value was never saved.
        return getPreferences(context).getInt("natives", 2);
    }

    /** 1 requests an AdMob native ad, any other value a banner. */
    public int getAdType(Context context) {
        // Defaults to 1, so a native ad is requested unless a stored value says otherwise.
        return getPreferences(context).getInt("nat", 1);
    }

    /** A banner as wide as the screen, 50 dp high. */
    public AdSize getAdSize(Context context, Activity activity) {
        // AdSize takes dp, so the width is converted back: 1080 px at density 2.75 gives 393 dp.
        return new AdSize(pxToDp(context, activity.getResources().getDisplayMetrics().widthPixels), 50);
    }

    public void populateNativeAd(NativeAd nativeAd, NativeAdView adView, boolean large) {
        adView.setNativeAd(nativeAd);
    }

    // App lifecycle, services, analytics, remote config

    public void setForegroundMode(Context context, boolean foreground) {
        getPreferences(context).edit().putBoolean("foreground", foreground).apply();
    }

    public void setServiceRunning(Context context, boolean running) {
        // This only records what was last written; it does not check whether the service is
        // actually running.
        getPreferences(context).edit().putBoolean("toolbarRunning", running).apply();
    }

    public void setCallMode(Context context, boolean callMode) {
        getPreferences(context).edit().putBoolean("callMode", callMode).apply();
    }

    public void setActive(boolean active, Activity activity) {
        getPreferences(activity).edit().putBoolean("active", active).apply();
    }

    /** A launcher start on top of a task that already runs the app closes the extra screen. */
    public boolean shouldFinish(Activity activity) {
        Intent intent = activity.getIntent();
        // All must hold: the screen is not the task root and was started with a MAIN intent in the
        // LAUNCHER category. A start from a notification or link does not match.
        return !activity.isTaskRoot() && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction());
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void initAnalytics(Context context) {
        AnalyticsTracker.jlheritaBien.init(context);
    }

    /** Starts the toolbar notification when its setting is on. */
    public void initServices(Context context) {
        // Reads pref_toolbar from the default store; toolbar_mode is not consulted here.
        if (isToolbarEnabled(context)) {
            startToolbar(context);
        }
    }

    public void logAppStart(Context context) {
        // numRun is logged as the event label and is 0 when never stored.
        AnalyticsTracker.jlheritaBien.logEvent(context, "App", "Start",
                String.valueOf(getPreferences(context).getInt("numRun", 0)));
    }

    public boolean shouldTrackReferrer(Context context) {
        // True until any value is stored under installReferer, whatever that value is.
        return !getPreferences(context).contains("installReferer");
    }

    /** Payload of the remote-config request: package, version and language. */
    public String buildRequestData(Context context) {
        // A failed put skips that key and all later ones, but the result is still valid JSON, at
        // least {}.
        JSONObject data = new JSONObject();
        try {
            data.put("package", context.getPackageName());
            data.put("version", getAppVersion(context));
            data.put("language", Locale.getDefault().toString());
        } catch (JSONException ignored) {
        }
        return data.toString();
    }

    public String encode(String value) {
        // UTF-8 bytes in standard Base64 with no line breaks, so "abc" gives "YWJj" on a single
        // line.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // Permissions, device, toolbar

    /** The overlay is only needed while the call feature is on (remote-config "state"). */
    public boolean needsOverlayPermission(Context context) {
        // When the remote value was never saved, the default is the string resource parsed as an
        // int, so that resource must hold an integer.
        return getPreferences(context).getInt("state",
                Integer.parseInt(context.getString(R.string.rrestaitInsuppo))) != 0;
    }

    /** True when already granted; otherwise opens the system screen, whose result goes to fragment. */
    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        // Before Android 6 the overlay permission comes with installation, so there is nothing to
        // ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        // The package: Uri opens this app's own entry in the overlay settings screen.
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), OVERLAY_REQUEST);
        return false;
    }

    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode,
            String permission) {
        // EasyPermissions shows the app's rationale text in its popup style. The outcome reaches
        // the fragment under requestCode.
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(R.string.common_permission_rationale)
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    /**
     * The device permission flags default to 0, meaning not granted, until 1 is stored.
     */
    public boolean hasChinesePermission(Context context) {
        return getPreferences(context).getInt("chinesePermission", 0) == 1;
    }

    public boolean hasXiaomiPermission(Context context) {
        return getPreferences(context).getInt("xiaomiPermission", 0) == 1;
    }

    public boolean isXiaomiDevice() {
        // Compares the manufacturer string without regard to case.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isToolbarEnabled(Context context) {
        // Read from the default store, where showNoticeDialog writes it, not from
        // BiblePreferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    /** The toolbar cannot show while the app's notifications are turned off. */
    public boolean isToolbarUnavailable(Context context) {
        // Checks only the app-wide notification switch.
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void startToolbar(Context context) {
        // A service started this way must call startForeground soon after starting, or the system
        // stops it, so PretreDemand is expected to do so.
        ContextCompat.startForegroundService(context, new Intent(context, PretreDemand.class));
    }
}
