/*
 * Handles taps from the toolbar notification buttons. Each tap arrives as an intent whose action
 * names a target such as Bible or Daily. Work runs on the IntentService worker thread: it closes
 * the notification shade on older Android versions, logs and stores the action, then picks an
 * activity to start. Non-premium users with notifications enabled are routed through EcriteMultitu
 * with the action attached; everyone else goes directly to the matching screen.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.pourritnauront.AussitoEmmenes;
import bible.catholique.audio.francais.pourritnauront.CouvriDompter;
import bible.catholique.audio.francais.pourritnauront.EcriteMultitu;
import bible.catholique.audio.francais.pourritnauront.GrandeAuparav;

import java.util.ArrayList;

public class DesseDavid extends IntentService {

    private final AnalyticsTracker eventLogger = AnalyticsTracker.jlheritaBien;
    private final AppSettings appSettings = AppSettings.jlheritaBien;

    public DesseDavid() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Context context = getApplicationContext();

        // Android 12 and later restrict the close-system-dialogs broadcast for ordinary apps, so
        // it is sent only below S. A failure is logged and ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeDialog);
            } catch (Exception e) {
                eventLogger.logEvent(context, "Tool service", "Close notification",
                        "Error: " + e);
            }
        }

        String action = null;
        if (workIntent != null) {
            action = workIntent.getAction();
            eventLogger.logEvent(context, "Toolbar", "Action", action);
        }

        SharedPreferences prefs = appSettings.getPreferences(context);
        // Stored even when no action arrived; putString with null removes the ExtraData key.
        prefs.edit().putString("ExtraData", action).apply();

        if (action != null) {
            Intent targetIntent;
            // Premium users, and users with notifications disabled, take the direct routes in the
            // switch below.
            if (!appSettings.isPremium(context) && appSettings.isNotificationEnabled(context)) {
                targetIntent = new Intent(context, EcriteMultitu.class);
                targetIntent.putExtra("Action", action);
            } else {
                switch (action) {
                    case "Bible":
                        targetIntent = new Intent(context, AussiTrones.class);
                        break;
                    case "Favorites":
                        targetIntent = new Intent(context, CouvriDompter.class);
                        break;
                    case "Notes":
                        targetIntent = new Intent(context, AussitoEmmenes.class);
                        break;
                    case "Daily":
                        targetIntent = new Intent(context, GrandeAuparav.class);
                        // A non-empty list must hold at least eight entries. Indices 0, 2, 4, 5
                        // and 7 are parsed as integers, and index 6 is skipped. A non-numeric
                        // value throws NumberFormatException; an empty list opens the screen
                        // without verse extras.
                        ArrayList<String> dailyData = appSettings.getDailyVerseData(context);
                        if (dailyData.size() > 0) {
                            int chapterCount = Integer.parseInt(dailyData.get(0));
                            String verseText = dailyData.get(1);
                            int bookId = Integer.parseInt(dailyData.get(2));
                            String bookName = dailyData.get(3);
                            int verseNumber = Integer.parseInt(dailyData.get(4));
                            int chapterNumber = Integer.parseInt(dailyData.get(5));
                            int backgroundId = Integer.parseInt(dailyData.get(7));

                            targetIntent.putExtra("ChapQuant", chapterCount);
                            targetIntent.putExtra("v_text", verseText);
                            targetIntent.putExtra("b_name", bookName);
                            targetIntent.putExtra("v_number", verseNumber);
                            targetIntent.putExtra("c_number", chapterNumber);
                            targetIntent.putExtra("b_id", bookId);
                            targetIntent.putExtra("imgBg", backgroundId);
                            targetIntent.putExtra("from", "daily");
                        }
                        break;
                    // Random opens the same screen as Daily, but with no extras.
                    case "Random":
                        targetIntent = new Intent(context, GrandeAuparav.class);
                        break;
                    case "Settings":
                        targetIntent = new Intent(context, FanzhSacerdo.class);
                        break;
                    default:
                        // Unknown actions start nothing.
                        targetIntent = null;
                        break;
                }
            }
            if (targetIntent != null) {
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
                // removes any screens above an existing instance of the target.
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(targetIntent);
            }
        }
    }
}
