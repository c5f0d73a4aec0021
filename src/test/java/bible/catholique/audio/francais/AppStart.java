/*
 * Drives the app under Robolectric. serveConfig and stopConfig manage one static local config
 * server. start resets the database helper's static, creates the splash and watches its Volley
 * queue. It then runs the main looper, with short real sleeps, until the config answer has arrived
 * and a next activity has been started. nextScreen, open and controller turn recorded start
 * intents into live activities. The other helpers lay out list rows, fake context-menu items, fill
 * the note editor, pin the daily verse in bible.db and search view trees for text.
 */
package bible.catholique.audio.francais;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.BibleDbHelper;

import bible.catholique.audio.francais.activities.VersesActivity;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import configserver.ConfigServer;

/**
 * Start-up support shared by the tests. serveConfig(json) starts the config server stand-in on the
 * port of R.string.rjehielNabucho, serving json as "<package>.json" (null: no such file, so 404)
 * and a plain banner page from a temp folder; shippedConfig() gives the file shipped in
 * stubs/config. Call stopConfig() after each test. start() launches the manifest's MAIN/LAUNCHER
 * activity (the splash) by its launcher intent, waits for its config request to be answered, runs
 * the main looper until the splash starts the next screen, and returns that screen created and
 * resumed (null if none started). nextScreen() opens the next activity the app started that no
 * test has opened yet (after a click, a menu item...), or returns null when there is none. Example:
 * <pre>
 *   AppStart.serveConfig("{\"find\": 0}");
 *   AussiTrones home = (AussiTrones) AppStart.start();
 * </pre>
 */
public final class AppStart {

    /**
     * Static, so a server from an earlier serveConfig call can be stopped before the next one
     * binds the same port.
     */
    private static ConfigServer server;

    private AppStart() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The config file shipped in stubs/config. */
    public static String shippedConfig() throws IOException {
        String name = context().getPackageName() + ".json";
        // The path is relative to the working directory the tests run in.
        return new String(Files.readAllBytes(Paths.get("stubs", "config", name)), StandardCharsets.UTF_8);
    }

    public static void serveConfig(String json) throws IOException {
        // Stopping first frees the port if an earlier test left a server running.
        stopConfig();
        File folder = Files.createTempDirectory("config").toFile();
        String name = context().getPackageName();
        if (json != null) {
            Files.write(new File(folder, name + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        File banners = new File(folder, "a");
        banners.mkdir();
        Files.write(new File(banners, name + ".banner.html").toPath(),
                "<html><body>Banner</body></html>".getBytes(StandardCharsets.UTF_8));
        // Example: a configured URL with port 8080 makes the server listen on 8080.
        int port = URI.create(context().getString(R.string.rjehielNabucho)).getPort();
        // Another test run on this machine may hold the port for a moment.
        for (int tries = 0; server == null; tries++) {
            try {
                server = new ConfigServer(folder, port);
            } catch (BindException e) {
                // Up to 301 attempts 200 ms apart, about a minute, before the BindException is
                // rethrown.
                if (tries == 300) {
                    throw e;
                }
                sleep(200);
            }
        }
        server.start();
    }

    public static void stopConfig() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    public static Activity start() throws Exception {
        return start(launcherIntent());
    }

    /** As start(), with the splash opened by the given intent (a notification's, a service's...). */
    public static Activity start(Intent splashIntent) throws Exception {
        // The database helper keeps its first context in a static, and each test has a new app.
        Field instance = BibleDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static makes the helper take this test's application context on its next
        // getInstance.
        instance.set(null, null);
        ActivityController<? extends Activity> splash = controller(splashIntent).create();
        // The queue is read between create and start, so a request that finishes during the later
        // lifecycle steps is still seen.
        AtomicBoolean configAnswered = watchConfigRequest(splash.get());
        splash.start().postCreate(null).resume().visible();
        // Up to 3000 rounds of idle plus a 5 ms real sleep, about 15 s. Volley works on its own
        // threads and posts its answer to the main looper, which idle then runs.
        for (int i = 0; i < 3000 && !configAnswered.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        // Then up to 600 steps of 200 ms looper time, 120 s in all, so delayed posts from the
        // splash can fire. peekNext does not consume the intent, which leaves it for nextScreen.
        for (int i = 0; i < 600 && peekNext() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sleep(5);
        }
        return nextScreen();
    }

    public static Activity nextScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each started screen is opened
        // once.
        Intent next = shadowOf((Application) context()).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    public static Activity open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in turn.
        return controller(intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> controller(Intent intent) {
        // Resolves the intent to an activity class through the package manager, then builds that
        // class with the same intent so its extras reach onCreate.
        ComponentName component = intent.resolveActivity(context().getPackageManager());
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            return Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent that opens a chapter in the reading screen, as the chapters screen builds it. */
    public static Intent chapter(int book, int chapter, int chapters, String name) {
        Intent intent = new Intent(context(), VersesActivity.class);
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chapter);
        intent.putExtra("ChapQuant", chapters);
        intent.putExtra("BookName", name);
        return intent;
    }

    /** Runs the main looper until condition holds (at most 25 s of looper time), then asserts it. */
    public static void waitFor(BooleanSupplier condition) {
        // The real 5 ms sleep gives background threads time between looper steps.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lays the list out on a 1080 x 4000 screen and returns the row view at position. */
    public static View row(ListView list, int position) {
        // Exact specs force a full layout so the ListView creates its row views; rows past 4000 px
        // are not created, and getChildAt then returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Children are counted from the first visible row: if row 2 is first visible, position 5
        // is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A long-press menu item with id for the row of list at position. */
    public static RoboMenuItem contextItem(int id, ListView list, int position) {
        final View target = row(list, position);
        // The row and its id are captured when the item is built, so later list changes do not
        // alter the menu info.
        final long rowId = list.getItemIdAtPosition(position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // This is the menu info a ListView long press supplies, so the screen's
                // context-menu handler can read position and id from it.
                return new AdapterView.AdapterContextMenuInfo(target, position, rowId);
            }
        };
    }

    /** Fills the open note editor (text null: left as it is) and presses one of its buttons. */
    public static void editNote(String text, int button) {
        // Takes the most recently shown dialog, so the note editor must be the last one opened.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) editor.findViewById(R.id.note_input)).setText(text);
        }
        // button is an AlertDialog constant such as BUTTON_POSITIVE; idling then runs the work the
        // click posted.
        editor.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the bless row blessId the least sent, so it is the next daily verse drawn. */
    public static void pinDailyVerse(int blessId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("bible.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Every row gets sent 5 and the chosen row gets 2, the only lowest value. Example: rows 1
        // to 3 with blessId 2 end with sent 5, 2, 5.
        db.execSQL("UPDATE bless SET sent = ?", new Object[]{5});
        db.execSQL("UPDATE bless SET sent = ? WHERE id = ?", new Object[]{2, blessId});
        db.close();
    }

    /** Whether view, or a view inside it, is a TextView showing text. */
    public static boolean showsText(View view, String text) {
        // Checks the view itself first, then its children depth first, stopping at the first
        // match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static Intent peekNext() {
        return shadowOf((Application) context()).peekNextStartedActivity();
    }

    /** A flag set once the splash's Volley request has delivered its answer or error (set at once when offline). */
    private static AtomicBoolean watchConfigRequest(Activity splash) throws Exception {
        Field field = splash.getClass().getDeclaredField("requestQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(splash);
        // A null queue means nothing will be answered, so the flag starts true and the first wait
        // loop in start ends at once.
        AtomicBoolean finished = new AtomicBoolean(queue == null);
        if (queue != null) {
            // The listener fires for every request that finishes, by success, error or cancel, so
            // the first one to finish sets the flag.
            queue.addRequestFinishedListener(request -> finished.set(true));
        }
        return finished;
    }
}
