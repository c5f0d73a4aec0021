/*
 * Handles the daily-verse broadcast by asking AppSettings for the day's verse and returning
 * quietly when there is none. Otherwise it turns the list into the extras VersesActivity reads for
 * a daily opening: "Daily" 1 plus book, chapter, verse, chapter count and name. That intent is
 * wrapped in a PendingIntent, the notification channel is made sure to exist, and one
 * auto-cancelling notification is posted. The notification shows the verse text, has the reference
 * as subtext and shows the full text when expanded. Request code and notification id are both
 * 3010, so each alarm replaces the previous notification and its pending intent.
 */
package bible.catholique.audio.francais.couperpeg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.activities.VersesActivity;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

/**
 * Daily verse alarm: takes the day's verse, keeps it for the daily list and posts notification
 * 3010, whose tap opens the verse in VersesActivity.
 */
public class SalomTerri extends BroadcastReceiver {

    private final AppSettings appSettings = AppSettings.jlheritaBien;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The day's verse, kept for the daily list: count, text, book id, book name, verse,
        // chapter, an unused place and the background; empty when none can be drawn.
        ArrayList<String> daily = appSettings.getDailyVerseData(context);
        // An empty list posts nothing and cancels nothing, so any earlier notification stays as it
        // was.
        if (daily.isEmpty()) {
            return;
        }
        // The entries come as strings, so the numeric ones are parsed; a non-numeric entry makes
        // parseInt throw, and no notification is posted.
        int chapterCount = Integer.parseInt(daily.get(0));
        String text = daily.get(1);
        int bookId = Integer.parseInt(daily.get(2));
        String bookName = daily.get(3);
        int verse = Integer.parseInt(daily.get(4));
        int chapter = Integer.parseInt(daily.get(5));

        Intent verseIntent = new Intent(context, VersesActivity.class);
        verseIntent.putExtra("Daily", 1);
        verseIntent.putExtra("Book", bookId);
        verseIntent.putExtra("Chap", chapter);
        verseIntent.putExtra("Ver", verse);
        verseIntent.putExtra("ChapQuant", chapterCount);
        verseIntent.putExtra("BookName", bookName);
        // The activity is started from a broadcast, outside any task, so NEW_TASK is needed;
        // CLEAR_TOP closes screens above a VersesActivity already in that task.
        verseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // UPDATE_CURRENT swaps today's extras into a pending intent with code 3010 that already
        // exists; IMMUTABLE exists from API 23 and is required when targeting Android 12 or later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 3010, verseIntent, flags);

        String channelId = context.getPackageName() + ".dailyVerse";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one with an id that already exists updates its
        // name instead of adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.settings_daily_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Example: book name "Genèse", chapter 1, verse 1 gives the subtext "Genèse 1:1".
        String reference = bookName + " " + chapter + ":" + verse;
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.settings_daily_channel))
                .setContentText(text)
                .setSubText(reference)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(3010, notification);
    }
}
