package bible.catholique.audio.francais.arreteeolivier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import app.intro.SettingsFragment;
import bible.catholique.audio.francais.AppStart;
import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.activities.VersesActivity;
import bible.catholique.audio.francais.couperpeg.SalomTerri;
import bible.catholique.audio.francais.pourritnauront.CouvriDompter;
import bible.catholique.audio.francais.pourritnauront.EcriteMultitu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/** The settings screen, the daily verse notification and the toolbar notification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private FanzhSacerdo settings;
    private SettingsFragment fragment;

    @After
    public void tearDown() {
        AppStart.stopConfig();
        // The night mode is process-wide; later tests start in day mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static Context context() {
        return AppStart.context();
    }

    private static SharedPreferences helperPrefs() {
        return context().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    private static SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Starts the app, then picks Settings in the home menu. */
    private void openSettings() throws Exception {
        AppStart.serveConfig(AppStart.shippedConfig());
        AussiTrones home = (AussiTrones) AppStart.start();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        settings = (FanzhSacerdo) AppStart.nextScreen();
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void homeMenuOpensSettingsWithItsPreferences() throws Exception {
        openSettings();

        assertNotNull(fragment);
        TextView title = settings.getSupportActionBar().getCustomView().findViewById(R.id.ireprochLegypte);
        assertEquals(settings.getString(R.string.settings_title), title.getText().toString());
        assertNotNull(fragment.findPreference("pref_daily_verses"));
        assertNotNull(fragment.findPreference("pref_night_mode"));
        assertTrue(fragment.findPreference("pref_toolbar").isVisible());
    }

    @Test
    public void nightModeSwitchStoresModType2() throws Exception {
        openSettings();

        ((SwitchPreference) fragment.findPreference("pref_night_mode")).performClick();

        assertEquals(2, helperPrefs().getInt("modType", 1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void speedPitchAndLanguageChosenInSettingsReachTheReadingScreensSpeech() throws Exception {
        openSettings();
        ((SeekBarPreference) fragment.findPreference("pref_audio_speed")).setValue(15);
        ((SeekBarPreference) fragment.findPreference("pref_audio_voice")).setValue(8);
        ((ListPreference) fragment.findPreference("pref_audio_lang")).setValue("fr_BE");

        VersesActivity verses = (VersesActivity) AppStart.open(AppStart.chapter(1, 1, 2, "Genèse"));
        ListView list = verses.findViewById(android.R.id.list);
        AppStart.waitFor(() -> list.getCount() > 0);
        verses.findViewById(R.id.sound).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // TextToSpeech keeps its rate and pitch in hundredths among its own parameters.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt("rate"));
        assertEquals(80, params.getInt("pitch"));
        assertEquals(new Locale("fr", "BE"), shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void voicesOfTheChosenLanguageAreListedAfterAPause() throws Exception {
        AppStart.serveConfig(AppStart.shippedConfig());
        shadowOf(AppStart.start()).clickMenuItem(R.id.menu_settings);
        ActivityController<? extends Activity> controller =
                AppStart.controller(shadowOf((Application) context()).getNextStartedActivity()).setup();
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frd-local", Locale.FRANCE, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, null));

        // A permission dialog pauses the screen.
        controller.pause().resume();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(shadowOf(tts).isShutdown());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        fragment = (SettingsFragment) ((FanzhSacerdo) controller.get()).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("pref_audio_lang")).setValue("fr_FR");

        CharSequence[] voices = ((ListPreference) fragment.findPreference("pref_audio_voices")).getEntryValues();
        assertTrue(Arrays.toString(voices), voices[0].toString().startsWith("fr-fr-x-frd-local;fr_FR;"));
    }

    private ShadowAlarmManager.ScheduledAlarm chooseDailyVerses(String storedTime) throws Exception {
        defaultPrefs().edit().putString("verTime", storedTime).putString("pref_daily_verses", "2").commit();
        // The home screen's own first-run alarm is left out.
        helperPrefs().edit().putInt("isAlarm", 1).commit();
        openSettings();
        ((ListPreference) fragment.findPreference("pref_daily_verses")).setValue("0");
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getNextScheduledAlarm();
    }

    private static void assertAlarmAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
    }

    @Test
    public void dailyVersesScheduleAlarmWhoseNotificationOpensDailyVerse() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = chooseDailyVerses("7:30");

        assertNotNull(alarm);
        assertAlarmAt(alarm, 7, 30);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(SalomTerri.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Row 4 is Psaumes (_id 23) 2:1.
        AppStart.pinDailyVerse(4);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(3010);
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VersesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("Daily", 0));
        assertEquals(Arrays.asList(23, "Psaumes", 2, 1), Arrays.asList(open.getIntExtra("Book", 0),
                open.getStringExtra("BookName"), open.getIntExtra("Chap", 0), open.getIntExtra("Ver", 0)));
    }

    @Test
    public void storedMidnightFallsBackToDefaultTime() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = chooseDailyVerses("0:00");

        assertAlarmAt(alarm, 8, 0);
        assertEquals(AppSettings.jlheritaBien.getDefaultVerseTime(), defaultPrefs().getString("verTime", ""));
    }

    @Test
    public void toolbarRunsInForegroundAndItsFavoritesButtonOpensFavorites() throws Exception {
        openSettings();

        ((SwitchPreference) fragment.findPreference("pref_toolbar")).performClick();
        Intent start = shadowOf((Application) context()).getNextStartedService();
        assertEquals(PretreDemand.class.getName(), start.getComponent().getClassName());
        PretreDemand service = Robolectric.buildService(PretreDemand.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);

        FrameLayout parent = new FrameLayout(context());
        parent.addView(notification.contentView.apply(context(), parent));
        parent.findViewById(R.id.kconspirConsacr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent button = shadowOf((Application) context()).getNextStartedService();
        assertEquals(DesseDavid.class.getName(), button.getComponent().getClassName());
        assertEquals("Favorites", button.getAction());

        // With the toolbar on, a user who has not paid goes through the splash.
        DesseDavid handler = Robolectric.buildService(DesseDavid.class, button).create().get();
        handler.onHandleIntent(button);
        Intent opened = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(EcriteMultitu.class.getName(), opened.getComponent().getClassName());
        assertEquals("Favorites", opened.getStringExtra("Action"));

        // The splash hands on to home, which opens the screen that the button asked for.
        assertTrue(AppStart.start(opened) instanceof AussiTrones);
        assertTrue(AppStart.nextScreen() instanceof CouvriDompter);
    }
}
