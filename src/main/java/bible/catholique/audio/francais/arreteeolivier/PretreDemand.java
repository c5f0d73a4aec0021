/*
 * Foreground service that keeps a toolbar notification with six shortcut buttons on screen. On
 * creation and on each start command it builds, once, a notification channel, a RemoteViews layout
 * chosen by Android version, and a PendingIntent per button. Each PendingIntent delivers an action
 * string to DesseDavid, which opens the matching screen. After posting, it records its running
 * state in AppSettings and stops AieuxDecap. Task removal and destruction clear that state.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.R;

public class PretreDemand extends Service {

    private final AppSettings appSettings = AppSettings.jlheritaBien;
    private final AnalyticsTracker eventLogger = AnalyticsTracker.jlheritaBien;
    /**
     * Built from the package name in startForegroundNotification. createNotificationChannel reads
     * it, so the channel must be created after it is set.
     */
    public String channelId;
    /**
     * Set only after startForeground succeeds, so a failed attempt is retried on the next
     * onStartCommand.
     */
    private boolean foregroundStarted = false;

    private void startForegroundNotification(Context context) {
        if (!foregroundStarted) {
            channelId = getPackageName() + ".toolbarService";
            createNotificationChannel();
            Intent resultIntent = new Intent(context, AussiTrones.class);
            PendingIntent resultPendingIntent;
            int notificationFlags;

            // Android 12 requires every PendingIntent to declare mutability, so FLAG_MUTABLE is
            // added there. Older versions pass no flag for the content intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                        PendingIntent.FLAG_MUTABLE);
            } else {
                notificationFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                        0);
            }

            // Layout chosen by version: travai_mauvais from Android 12, compagn_partaie from
            // Lollipop, and detruit_servite below that.
            int layoutResId = R.layout.detruit_servite;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                layoutResId = R.layout.travai_mauvais;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutResId = R.layout.compagn_partaie;
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);
            Intent bibleIntent = new Intent(this, DesseDavid.class);
            Intent favoritesIntent = new Intent(this, DesseDavid.class);
            Intent notesIntent = new Intent(this, DesseDavid.class);
            Intent dailyIntent = new Intent(this, DesseDavid.class);
            Intent randomIntent = new Intent(this, DesseDavid.class);
            Intent settingsIntent = new Intent(this, DesseDavid.class);

            // Each button intent gets its own action, which DesseDavid uses to pick the target
            // screen.
            bibleIntent.setAction("Bible");
            favoritesIntent.setAction("Favorites");
            notesIntent.setAction("Notes");
            dailyIntent.setAction("Daily");
            randomIntent.setAction("Random");
            settingsIntent.setAction("Settings");

            // Request codes 0 to 5, together with the distinct actions, keep the six
            // PendingIntents separate, so FLAG_UPDATE_CURRENT does not overwrite one button's
            // intent with another's.
            remoteViews.setOnClickPendingIntent(R.id.ulapprenCorrom,
                    PendingIntent.getService(this, 0, bibleIntent, notificationFlags));
            remoteViews.setOnClickPendingIntent(R.id.kconspirConsacr,
                    PendingIntent.getService(this, 1, favoritesIntent, notificationFlags));
            remoteViews.setOnClickPendingIntent(R.id.knommeeSalair,
                    PendingIntent.getService(this, 2, notesIntent, notificationFlags));
            remoteViews.setOnClickPendingIntent(R.id.llepousEtende,
                    PendingIntent.getService(this, 3, dailyIntent, notificationFlags));
            remoteViews.setOnClickPendingIntent(R.id.pbigarreTrompet,
                    PendingIntent.getService(this, 4, randomIntent, notificationFlags));
            remoteViews.setOnClickPendingIntent(R.id.wdisleuOeuvre,
                    PendingIntent.getService(this, 5, settingsIntent, notificationFlags));

            // The same RemoteViews serves as the collapsed content and, below, as the expanded
            // view. The title string doubles as the big text.
            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getResources().getString(R.string.qsoientIthamar))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(resultPendingIntent)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContent(remoteViews)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getResources().getString(R.string.qsoientIthamar)))
                    .setContentIntent(resultPendingIntent)
                    .build();

            // Assigning this field makes the expanded notification use the custom layout as well.
            notification.bigContentView = remoteViews;

            try {
                // Id 1 identifies this notification. A failure is logged, and the service
                // continues without foreground status.
                startForeground(1, notification);
                foregroundStarted = true;
            } catch (Exception e) {
                eventLogger.logEvent(context, "Tool service", "User country", "Error: " + e);
            }

            // These two steps run whether or not startForeground succeeded.
            appSettings.setServiceRunning(getApplicationContext(), true);
            stopService(new Intent(this, AieuxDecap.class));
        }
    }

    public void createNotificationChannel() {
        // Channels exist only from Android 8; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getPackageName() + ".service",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onStartCommand calls this again; once the notification is up, the foregroundStarted
        // guard makes repeat calls do nothing.
        startForegroundNotification(PretreDemand.this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification(PretreDemand.this);
        // A null intent comes from the system restarting a sticky service. In that case the
        // service asks not to be restarted again; otherwise it stays sticky.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away clears both the running and the foreground flags; onDestroy clears
        // only the running flag.
        appSettings.setServiceRunning(getApplicationContext(), false);
        appSettings.setForegroundMode(getApplicationContext(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appSettings.setServiceRunning(getApplicationContext(), false);
    }
}
