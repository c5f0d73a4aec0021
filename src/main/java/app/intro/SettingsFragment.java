/*
 * A settings screen built from a preference XML resource. At creation it reads the stored app
 * settings, hides entries based on SDK level and stored flags, and starts a text-to-speech engine
 * whose onInit callback fills the language and voice lists. Changes to shared preferences come
 * back through onSharedPreferenceChanged, which requests permissions, toggles the toolbar service,
 * switches night mode and reschedules the verse alarm. The verse time is picked either with the
 * system TimePickerDialog or with a spinner dialog, and both paths end in settingsHelper.setAlarm
 * under the "verTime" key. onResume and onPause pair up to register the change listener and to
 * rebind or release the engine.
 */
package app.intro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import dialogs.AdsManager;
import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.arreteeolivier.AnalyticsTracker;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;
import bible.catholique.audio.francais.arreteeolivier.PretreDemand;
import bible.catholique.audio.francais.pourritnauront.AussitoEmmenes;
import bible.catholique.audio.francais.pourritnauront.CouvriDompter;
import bible.catholique.audio.francais.pourritnauront.DautresJerusa;
import bible.catholique.audio.francais.pourritnauront.PlaiesMalheur;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Set;

/**
 * The fragment is itself the listener for preference changes, the time picker, TTS initialisation
 * and EasyPermissions results, so each of those callbacks lands on a method of this class.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    /**
     * Shared singleton used to log screens and events; every menu item and most preference actions
     * log here first.
     */
    private final AnalyticsTracker analytics = AnalyticsTracker.jlheritaBien;
    /**
     * Shared helper that owns app-level storage, alarm scheduling, permission-request building and
     * toolbar control.
     */
    private final AppSettings settingsHelper = AppSettings.jlheritaBien;
    /**
     * Filled with the locales the engine supports by populateLanguages; its value is the locale
     * string that populateVoices filters by.
     */
    private ListPreference audioLangPref;
    private SwitchPreference locationPref, statePref, overlayPref;
    /**
     * Its value selects the alarm period: "0" is day, "1" is week and "2" is never.
     */
    private ListPreference dailyVersesPref;
    private Context context;
    private Activity activity;
    /**
     * Set to null in onPause and recreated in onResume, so code that uses it must check for null.
     */
    private TextToSpeech tts;
    private ListPreference voicesPref;
    /**
     * Stored as "hour:minute" text and parsed by splitting on the colon.
     */
    private String verseTime;
    private Dialog verseTimeDialog;
    private TimePickerDialog timePicker;
    /**
     * Becomes true once any autostart intent resolves to an activity; it decides whether the
     * autostart entry is shown.
     */
    private boolean hasAutostartApp = false;
    /**
     * Default shared preferences, which hold the switch states that are reset when a permission is
     * denied.
     */
    private SharedPreferences prefs;
    /**
     * In-memory copy of the stored "modType" value. The night-mode handler flips it rather than
     * reading the switch.
     */
    private int nightMode;
    /**
     * Set once the font sheet has been opened, so onStop and onDestroy know to dismiss it.
     */
    private boolean textSizeChanged;

    /**
     * Reads the stored verse time and shows a picker preset to it. Both picker paths schedule the
     * alarm only for the day or week settings.
     */
    private void showTimePicker() {
        // A stored "0:00" is treated the same as no value and replaced by the default time.
        verseTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", settingsHelper.getDefaultVerseTime());
        if (verseTime.equals("0:00")) {
            verseTime = settingsHelper.getDefaultVerseTime();
        }
        // For example, "7:05" gives hour 7 and minute 5. A value without a colon, or with parts
        // that are not numbers, throws here.
        String[] parts = verseTime.split(":");
        int minute = Integer.parseInt(parts[1]);
        int hour = Integer.parseInt(parts[0]);

        // API 21-23 get a spinner dialog instead of the system time picker
        if (!isLollipop() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            // Theme 0 and true for a 24-hour view; passing this routes the picked time to
            // onTimeSet.
            timePicker = new TimePickerDialog(getActivity(), 0, this, hour, minute, true);
            // The dialog is shown only while the host activity is alive, because showing a dialog
            // on a finishing activity fails.
            if (activity != null && !activity.isFinishing()) {
                timePicker.show();
            }
        } else {
            String amPm = "AM";
            // Converts the stored 24-hour time into the spinner labels. For example, 18:07 gives
            // "06", "07" and "PM", 12:15 gives "12", "15" and "PM", and 9:30 gives "09", "30" and
            // "AM".
            if (hour >= 12) {
                // Hour 12 stays 12 with PM, and hour 0 stays 0 with AM, so 0:30 gives the labels
                // "00", "30" and "AM".
                if (hour > 12)
                    hour = hour - 12;
                amPm = "PM";
            }
            String hourLabel, minuteLabel;
            if (hour < 10)
                hourLabel = "0" + hour;
            else
                hourLabel = String.valueOf(hour);
            if (minute < 10)
                minuteLabel = "0" + minute;
            else
                minuteLabel = String.valueOf(minute);


            // The hour labels run from "00" to "12", 13 items in all, so both the midnight label
            // "00" and the noon label "12" can be found by getPosition.
            List<String> hours = new ArrayList<>();
            for (int i = 0; i <= 12; i++) {
                String hourItem = Integer.toString(i);
                if (i < 10)
                    hourItem = "0" + hourItem;
                hours.add(hourItem);
            }
            ArrayAdapter<String> hoursAdapter = new ArrayAdapter<>(context, R.layout.tribu_autels, hours);

            // The minute labels run from "00" to "59" and are zero-padded to match minuteLabel.
            List<String> minutes = new ArrayList<>();
            for (int i = 0; i <= 59; i++) {
                String minuteItem = Integer.toString(i);
                if (i < 10)
                    minuteItem = "0" + minuteItem;
                minutes.add(minuteItem);
            }
            ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(context, R.layout.tribu_autels, minutes);

            List<String> ampm = new ArrayList<>();
            ampm.add("AM");
            ampm.add("PM");
            ArrayAdapter<String> ampmAdapter = new ArrayAdapter<>(context, R.layout.tribu_autels, ampm);

            // A cancelable custom dialog whose layout holds the three spinners and two buttons
            // found below.
            verseTimeDialog = new Dialog(context, R.style.popupRationaleStyle);
            verseTimeDialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.assembl_troupe, null);

            final Spinner hoursSpin = (Spinner) dialogLayout.findViewById(R.id.textremeAttaqua);
            hoursSpin.setAdapter(hoursAdapter);
            final Spinner minutesSpin = (Spinner) dialogLayout.findViewById(R.id.npetitsPeuples);
            minutesSpin.setAdapter(minutesAdapter);
            final Spinner ampmSpin = (Spinner) dialogLayout.findViewById(R.id.lposseCetaien);
            ampmSpin.setAdapter(ampmAdapter);
            // Each spinner is preselected by finding its label text in the adapter, which is why
            // the labels above are padded the same way as the list items.
            hoursSpin.setSelection(hoursAdapter.getPosition(hourLabel));
            minutesSpin.setSelection(minutesAdapter.getPosition(minuteLabel));
            ampmSpin.setSelection(ampmAdapter.getPosition(amPm));

            Button cancelButton = (Button) dialogLayout.findViewById(R.id.hprompLouang);
            Button okButton = (Button) dialogLayout.findViewById(R.id.ecolonneHabit);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verseTimeDialog.dismiss();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turns the picked 12-hour label back into 24-hour form by adding 12 for PM,
                    // with 12 counted as 0 first. For example, "06" with PM gives 18, "12" with PM
                    // gives 12, "12" with AM gives 0, and the padded minute text keeps the time
                    // as "18:07".
                    int hours = Integer.parseInt(hoursSpin.getSelectedItem().toString()) % 12;
                    boolean isPM = (ampmSpin.getSelectedItem().toString().equals("PM"));
                    if (isPM)
                        hours = hours + 12;
                    // Only the day ("0") and week ("1") settings schedule here. Any other value
                    // just closes the dialog. The minute text keeps its zero padding in the saved
                    // time.
                    if (dailyVersesPref.getValue().equals("0")) {
                        settingsHelper.setAlarm(1, hours + ":" + minutesSpin.getSelectedItem().toString(), context, "day", "couperpeg.SalomTerri", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        settingsHelper.setAlarm(1, hours + ":" + minutesSpin.getSelectedItem().toString(), context, "week", "couperpeg.SalomTerri", 1, "verTime");
                    }
                    verseTimeDialog.dismiss();
                }
            });

            verseTimeDialog.setContentView(dialogLayout);
            // getWindow can return null, so the full-width layout is applied only when a window
            // exists.
            if (verseTimeDialog.getWindow() != null) {
                verseTimeDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            if (activity != null && !activity.isFinishing()) {
                verseTimeDialog.show();
            }
        }
    }


    /**
     * Stops any speech and releases the engine. The field is not cleared here; onPause does that
     * itself.
     */
    private void shutdownTts(TextToSpeech tts) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Fills the voice list with installed voices whose locale matches the chosen audio language.
     * The stored entry value is a composite key, and the shown entry is a cleaned-up voice name.
     */
    private void populateVoices() {
        // populate list preference with downloaded voices
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<VoiceEntry> voiceEntryList = new ArrayList<>();
            try {
                Set<Voice> voiceSet = tts.getVoices();
                if (voiceSet != null) {
                    for (Voice voice : voiceSet) {
                        // Only the language part of the stored locale is kept, so "fr_FR" becomes
                        // "fr", and every voice whose locale text starts with "fr" is accepted.
                        String langCode = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.goffritGdkna));
                        if (langCode.contains("_")) {
                            langCode = langCode.split("_")[0];
                        }
                        if (voice.getLocale().toString().startsWith(langCode)) {
                            // The key joins name, locale, quality, latency, network flag and
                            // features with ";", so two voices with the same name still get
                            // distinct values.
                            String voiceKey = voice.getName() +
                                    ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures();
                            voiceEntryList.add(new VoiceEntry(voiceKey, voice.getName()));
                        }
                    }
                } else {
                    // With no voice set, the engine's install-data screen is opened instead of
                    // filling the list.
                    Intent checkIntent = new Intent();
                    checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(checkIntent);
                }
            } catch (Exception e) {
            }
            // Sorting by label comes before the arrays are built, so entries and entryValues stay
            // index-aligned.
            Collections.sort(voiceEntryList, VoiceEntry.LABEL_ORDER);
            CharSequence[] entries = new CharSequence[voiceEntryList.size()];
            CharSequence[] entryValues = new CharSequence[voiceEntryList.size()];

            for (int i = 0; i < entries.length; i++) {
                String entry = voiceEntryList.get(i).getLabel();
                // A label with "#" such as "ab-cd#ef_gh" gives "ab_CD (formatName("ef gh"))". The
                // later checks then run on the rewritten label.
                if (entry.contains("#")) {
                    String[] nameParts = entry.split("#");
                    String country = nameParts[1].replace("_", " ");
                    country = country.replace("-", " ");
                    String[] langParts = nameParts[0].split("-");
                    entry = langParts[0] + "_" + langParts[1].toUpperCase() + " (" + settingsHelper.formatName(country) + ")";
                }
                // A label such as "ab-cd-x-ef-gh" splits into "ab-cd" and "ef-gh", giving "ab_CD
                // (formatName("ef gh"))".
                if (entry.contains("-x-")) {
                    String[] nameParts = entry.split("-x-");
                    String[] langParts = nameParts[0].split("-");
                    String country = nameParts[1].replace("-", " ");
                    entry = langParts[0] + "_" + langParts[1].toUpperCase() + " (" + settingsHelper.formatName(country) + ")";
                }
                // With exactly two dash parts, "ab-cd" gives "ab (formatName("cd"))". With three
                // parts, "ab-cd-ef" gives "ab_cd (formatName("ef"))". Other counts leave the label
                // unchanged.
                if (entry.contains("-")) {
                    String[] nameParts = entry.split("-"); //en-br-x-req
                    if (nameParts.length == 2) {
                        entry = nameParts[0] + " (" + settingsHelper.formatName(nameParts[1]) + ")";
                    } else if (nameParts.length == 3) {
                        entry = nameParts[0] + "_" + nameParts[1] + " (" + settingsHelper.formatName(nameParts[2]) + ")";
                    }
                }
                entries[i] = entry;
                // The value stays the full composite key; only the shown text is rewritten.
                entryValues[i] = voiceEntryList.get(i).key;
            }

            // When no voice matches, the preference keeps its earlier entries and enabled state.
            if (entries.length > 0) {
                voicesPref.setEntries(entries);
                voicesPref.setEntryValues(entryValues);
                voicesPref.setEnabled(true);
            }
        } else {
            // Below Lollipop, or when the engine is not bound, the voice entry is hidden.
            voicesPref.setVisible(false);
        }
    }

    /**
     * Builds the audio-language list from every locale the runtime knows that the engine reports
     * as supported. Keys are locale strings and labels are capitalised display names.
     */
    private void populateLanguages() {
        List<VoiceEntry> langList = new ArrayList<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (final Locale locale : locales) {
            try {
                // Only an exact LANG_AVAILABLE result counts. The country-level and variant-level
                // availability results are different constants, so those locales are skipped.
                if (tts != null && tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                    String langKey = String.valueOf(locale);
                    // Only the first letter is uppercased, so a display name "français (France)"
                    // shows as "Français (France)".
                    String langValue = locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
                    langList.add(new VoiceEntry(langKey, langValue));
                }
            } catch (MissingResourceException ignored) {
            }
        }
        // Sorting happens before the arrays are filled, so each label and its locale key share an
        // index.
        Collections.sort(langList, VoiceEntry.LABEL_ORDER);
        CharSequence[] entries = new CharSequence[langList.size()];
        CharSequence[] entryValues = new CharSequence[langList.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = langList.get(i).getLabel();
            entryValues[i] = langList.get(i).key;
        }

        if (entries.length > 0) {
            audioLangPref.setEntries(entries);
            audioLangPref.setEntryValues(entryValues);
            audioLangPref.setEnabled(true);
        }

        // With no stored language yet, the resource default is set. Setting it writes the
        // preference, which also reaches onSharedPreferenceChanged.
        if (prefs.getString("pref_audio_lang", null) == null) {
            this.audioLangPref.setValue(getString(R.string.goffritGdkna));
        }
    }


    /**
     * True only on API 21 and 22.
     */
    private static boolean isLollipop() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean isSdkInRange(int start, int end) {
        return (Build.VERSION.SDK_INT >= start) && (Build.VERSION.SDK_INT <= end);
    }

    /**
     * Inflates the shared menu with group dividers. Store and video are hidden unless their
     * feature flags are on, and the settings item is always hidden on this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.iniquit_triste, menu);

        MenuItem settings = menu.findItem(R.id.menu_settings);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem highlights = menu.findItem(R.id.menu_video);

        if (!settingsHelper.isFeatureEnabled(context, "str")) {
            store.setVisible(false);
        }
        if (!settingsHelper.isFeatureEnabled(context, "vid")) {
            highlights.setVisible(false);
        }

        settings.setVisible(false);
    }

    /**
     * Releases the engine, closes the font sheet if it was opened, and dismisses either verse-time
     * dialog so none outlives the fragment.
     */
    @Override
    public void onDestroy() {
        shutdownTts(tts);
        if (textSizeChanged)
            AdsManager.INSTANCE.dismiss();

        if (verseTimeDialog != null) {
            verseTimeDialog.dismiss();
            verseTimeDialog.cancel();
        }
        if (timePicker != null) {
            timePicker.dismiss();
            timePicker.cancel();
        }
        super.onDestroy();
    }

    /**
     * The engine is released again here because the view can be torn down without the fragment
     * being destroyed.
     */
    @Override
    public void onDestroyView() {
        shutdownTts(tts);
        super.onDestroyView();
    }

    /**
     * After detaching, context is null, so callbacks that use it must not run after this point.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        context = null;
    }

    /**
     * Each recognised item logs a "Conf menu" event. Items that open an in-app screen set intent
     * and fall through to a single startActivity call. Feedback, store and video handle their own
     * action and return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_fav) {
            analytics.logEvent(context, "Conf menu", "Click", "Favorites");
            intent = new Intent(activity, CouvriDompter.class);

        } else if (itemId == R.id.menu_notes) {
            analytics.logEvent(context, "Conf menu", "Click", "Notes");
            intent = new Intent(activity, AussitoEmmenes.class);

        } else if (itemId == R.id.menu_high) {
            analytics.logEvent(context, "Conf menu", "Click", "High");
            intent = new Intent(activity, PlaiesMalheur.class);

        } else if (itemId == R.id.menu_feedback) {
            analytics.logEvent(context, "Conf menu", "Click", "Feedback");
            // An email chooser prefilled with the support address resource and a subject built
            // from a resource string plus the package name. The message/rfc822 type limits the
            // chooser to apps that handle email.
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.linnomNetend)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rsurentSembl) + ": " + context.getPackageName());
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.zvisionsIndiq)));
            return true;

        } else if (itemId == R.id.menu_store) {
            analytics.logEvent(context, "Conf menu", "Click", "Store");
            settingsHelper.openLink(context, "str");
            return true;

        } else if (itemId == R.id.menu_video) {
            analytics.logEvent(context, "Conf menu", "Click", "Video");
            settingsHelper.openLink(context, "vid");
            return true;

        } else if (itemId == R.id.menu_ads) {
            analytics.logEvent(context, "Conf menu", "Click", "Remove ads");
            // When either of the two configured strings is empty, the item is consumed without
            // opening anything.
            if (context.getResources().getString(R.string.sdanesLordi).equals("") || context.getResources().getString(R.string.ocroientSoixan).equals("")) {
                return true;
            }
            intent = new Intent(activity, DautresJerusa.class);

        } else if (itemId == R.id.menu_home) {
            analytics.logEvent(context, "Conf menu", "Click", "Home");
            intent = new Intent(activity, AussiTrones.class);

        } else {
            // The up arrow triggers a back press, and the item is still passed to the superclass.
            if (itemId == android.R.id.home) {
                activity.onBackPressed();
            }
            return super.onOptionsItemSelected(item);
        }
        // Only branches that assign intent reach this call, because every other branch returns earlier.
        activity.startActivity(intent);
        return true;
    }

    /**
     * Paired with onResume: the listener is removed and the engine is released and cleared, so the
     * next onResume rebinds it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
        shutdownTts(tts);
        tts = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        // The engine shut down in onPause is bound again, and onInit refills both lists.
        if (tts == null)
            tts = new TextToSpeech(SidonieVillage.getAppContext(), this, "com.google.android.tts");
    }

    /**
     * Closes the font sheet when leaving the screen, but only if it was opened.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (textSizeChanged)
            AdsManager.INSTANCE.dismiss();
    }

    /**
     * Request code 25 is the coarse-location request and 35 is the phone-state request. Each
     * denial clears its stored switch and unchecks it on screen. The toast appears for any code.
     */
    @Override
    public void onPermissionsDenied(final int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPref.setChecked(false);
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePref.setChecked(false);
                break;
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.pneclaEchouen)), Toast.LENGTH_LONG).show();

    }

    /**
     * A grant only logs the event, because the switch is already on.
     */
    @Override
    public void onPermissionsGranted(final int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
        }

    }

    /**
     * Builds the screen once. It loads the XML for the SDK level, reads stored flags, decides
     * which entries are visible, starts the engine and wires the click listeners.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // From Lollipop on, the XML uses SwitchPreference entries and the older file uses
        // CheckBoxPreference, so the casts below must match the file that was loaded.
        int prefXml;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            prefXml = R.xml.pref;
        } else {
            prefXml = R.xml.pref_low;
        }
        setHasOptionsMenu(true);
        addPreferencesFromResource(prefXml);

        // Falls back to the application context when onAttach has not supplied one.
        if (context == null)
            context = SidonieVillage.getAppContext();
        if (this.getActivity() != null && this.getActivity().getWindow() != null) {
            settingsHelper.applyWindowStyle(context, this.getActivity().getWindow());
        }

        SharedPreferences appPrefs = settingsHelper.getPreferences(context);
        // Defaults to MODE_NIGHT_NO when nothing is stored.
        nightMode = appPrefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each default comes from an integer string resource, and parseInt throws if that text is
        // not a number. A stored 0 later hides the related entry.
        int fontSize = appPrefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.apartageGemisse)));
        int toolbarEnabled = appPrefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.tdouleurBrulera)));
        int callerEnabled = appPrefs.getInt("state", Integer.parseInt(context.getString(R.string.rrestaitInsuppo)));
        int locationEnabled = appPrefs.getInt("find", Integer.parseInt(context.getString(R.string.apermeCentu)));

        locationPref = (SwitchPreference) findPreference("pref_perm_location");
        statePref = (SwitchPreference) findPreference("pref_perm_state");
        overlayPref = (SwitchPreference) findPreference("pref_perm_overlay");
        SwitchPreference autostartPref = (SwitchPreference) findPreference("pref_perm_autostart");
        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");
        voicesPref = (ListPreference) findPreference("pref_audio_voices");


        // The stored size becomes a decimal scale. A size of 2 gives "1.2f", which parseFloat
        // reads as 1.2 because a trailing f is allowed; a size of 0 gives 1.0.
        String font = "1." + fontSize + "f";
        settingsHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(font));

        // The phone-state entry starts hidden; only a change to the caller switch can show it
        // again.
        if (statePref != null) {
            statePref.setVisible(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SwitchPreference toolbarPref = (SwitchPreference) findPreference("pref_toolbar");
            SwitchPreference callerIDPref = (SwitchPreference) findPreference("pref_caller");
            SwitchPreference nightModePref = (SwitchPreference) findPreference("pref_night_mode");

            // The toolbar entry is hidden when its stored flag is 0 or the helper reports the
            // toolbar as unavailable.
            if (toolbarPref != null && (toolbarEnabled == 0 || settingsHelper.isToolbarUnavailable(context))) {
                toolbarPref.setVisible(false);
            }
            // A caller flag of 0 hides both the caller-ID switch and the overlay-permission
            // switch.
            if (callerEnabled == 0) {
                if (callerIDPref != null) {
                    callerIDPref.setVisible(false);
                }
                if (overlayPref != null) {
                    overlayPref.setVisible(false);
                }
            }
            // Only a stored MODE_NIGHT_YES checks the night-mode entry; every other value unchecks it.
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES && nightModePref != null) {
                nightModePref.setChecked(true);
            } else if (nightModePref != null) {
                nightModePref.setChecked(false);
            }
        } else {
            // Same rules as the branch above, applied to the checkbox versions of the entries.
            CheckBoxPreference toolbarPref = (CheckBoxPreference) findPreference("pref_toolbar");
            CheckBoxPreference callerIDPref = (CheckBoxPreference) findPreference("pref_caller");
            CheckBoxPreference nightModePref = (CheckBoxPreference) findPreference("pref_night_mode");

            if (toolbarPref != null && (toolbarEnabled == 0 || settingsHelper.isToolbarUnavailable(context))) {
                toolbarPref.setVisible(false);
            }
            if (callerEnabled == 0) {
                if (callerIDPref != null) {
                    callerIDPref.setVisible(false);
                }
                if (statePref != null) {
                    statePref.setVisible(false);
                }
                if (overlayPref != null) {
                    overlayPref.setVisible(false);
                }
            }
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES && nightModePref != null) {
                nightModePref.setChecked(true);
            } else if (nightModePref != null) {
                nightModePref.setChecked(false);
            }
        }

        // Runtime permissions start at API 23, so below it every permission entry and their
        // category are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPref != null) {
                locationPref.setVisible(false);
            }
            if (statePref != null) {
                statePref.setVisible(false);
            }
            if (overlayPref != null) {
                overlayPref.setVisible(false);
            }
            if (autostartPref != null) {
                autostartPref.setVisible(false);
            }

            PreferenceCategory permissionsCategory = (PreferenceCategory) findPreference("pref_permissions");
            if (permissionsCategory != null) {
                permissionsCategory.setVisible(false);
            }
        } else if (locationEnabled == 0)
            locationPref.setVisible(false);

        // The first autostart intent that resolves to an activity is enough to show the autostart
        // entry.
        for (final Intent intent : settingsHelper.autostartIntents) {
            final ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                hasAutostartApp = true;
                break;
            }
        }
        if (autostartPref != null) {
            autostartPref.setVisible(hasAutostartApp);
        }

        // The engine binds asynchronously, and onInit fills both lists once binding finishes.
        // Because the field is now set, the first onResume does not create a second engine.
        tts = new TextToSpeech(SidonieVillage.getAppContext(), this, "com.google.android.tts");
        analytics.logScreen(activity, "Settings");

        // Registers this fragment on the default preferences file so that its switch changes reach
        // onSharedPreferenceChanged.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        // This entry opens the verse time picker. Returning false lets the default click handling
        // continue.
        Preference verseTimePref = findPreference("btnDateFilter");
        if (verseTimePref != null) {
            verseTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTimePicker();
                    return false;
                }
            });
        }

        // Opens the subscription screen and consumes the click.
        Preference subscribePref = findPreference("pref_subscribe");
        if (subscribePref != null) {
            subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");
                    Intent intent = new Intent(activity, DautresJerusa.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // Opens the font sheet and records that it was opened, so lifecycle callbacks can dismiss
        // it later.
        Preference textSizePref = findPreference("pref_text_size");
        if (textSizePref != null) {
            textSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AdsManager.INSTANCE.showFontSheet(context, 1, 1, 1, 1, "", 7);
                    textSizeChanged = true;
                    return true;
                }
            });
        }

        // The category receives false only when all four entries exist and each one's isVisible() is
        // false.
        if (statePref != null && !statePref.isVisible() && autostartPref != null && !autostartPref.isVisible() &&
                locationPref != null && !locationPref.isVisible() && overlayPref != null && !overlayPref.isVisible()) {
            // Looked up again here because the earlier lookup was local to the SDK branch.
            PreferenceCategory category = (PreferenceCategory) findPreference("pref_permissions");
            if (category != null) {
                category.setVisible(false);
            }
        }
    }

    /**
     * Runs whatever the status is. Languages are filled first because populateLanguages may store
     * the default language that populateVoices then filters by.
     */
    @Override
    public void onInit(int status) {
        populateLanguages();
        populateVoices();
    }

    /**
     * Forwarding the result is what makes the onPermissionsDenied and onPermissionsGranted
     * callbacks fire.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions passes the outcome back to onPermissionsDenied and onPermissionsGranted on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Dispatches on the changed key. Permission switches request access when turned on, and the
     * other keys drive toolbar, night mode, voices and alarm scheduling. appPrefs is the helper's
     * separate store for app-level state.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SharedPreferences appPrefs = settingsHelper.getPreferences(SidonieVillage.getAppContext());
        if (sharedPreferences != null) {
            if (key.equals("pref_perm_location")) {
                // A request is made only when the switch is on and the permission is not yet held.
                // The result comes back in onPermissionsDenied or onPermissionsGranted under code 25.
                boolean location = sharedPreferences.getBoolean("pref_perm_location", true);
                if (location) {
                    if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        EasyPermissions.requestPermissions(settingsHelper.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                    }
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(R.string.snehemiSouvien)), Toast.LENGTH_LONG).show();
                }

            }
            // Same flow as location, under request code 35 for READ_PHONE_STATE.
            if (key.equals("pref_perm_state")) {
                boolean state = sharedPreferences.getBoolean("pref_perm_state", true);
                if (state) {
                    if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                        EasyPermissions.requestPermissions(settingsHelper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                    }
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(R.string.snehemiSouvien)), Toast.LENGTH_LONG).show();
                }
            }
            // Only turning the switch on starts the request. Whether it was granted is checked in
            // onActivityResult.
            if (key.equals("pref_perm_overlay")) {
                boolean overlay = sharedPreferences.getBoolean("pref_perm_overlay", true);
                if (overlay) {
                    settingsHelper.requestOverlayPermission(context, this);
                }
            }
            // Any change to the switch, on or off, opens the first resolvable autostart screen and
            // stores 1 under "chinesePermission".
            if (key.equals("pref_perm_autostart")) {
                for (final Intent intent : settingsHelper.autostartIntents) {
                    final ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        startActivity(intent);
                        if (appPrefs != null)
                            appPrefs.edit().putInt("chinesePermission", 1).apply();
                        break;
                    }
                }
            }
            if (key.equals("pref_toolbar")) {
                // The state is read through the helper, not from the changed value. Off stops
                // PretreDemand and stores mode 2. On stores mode 1 before starting the toolbar.
                boolean toolbar = settingsHelper.isToolbarEnabled(context);
                if (!toolbar) {
                    Intent intent = new Intent(context, PretreDemand.class);
                    context.stopService(intent); //toggle off toolbar service
                    if (appPrefs != null)
                        appPrefs.edit().putInt("toolbar_mode", 2).apply();
                } else {
                    if (appPrefs != null)
                        appPrefs.edit().putInt("toolbar_mode", 1).apply();
                    settingsHelper.startToolbar(context);
                }
                analytics.logEvent(context, "Preferences", "Toolbar", String.valueOf(toolbar));
            }
            // The phone-state and overlay entries follow the caller switch, showing when it is on
            // and hiding when it is off.
            if (key.equals("pref_caller")) {
                boolean caller = sharedPreferences.getBoolean("pref_caller", true);
                if (statePref != null) {
                    statePref.setVisible(caller);
                }
                if (overlayPref != null) {
                    overlayPref.setVisible(caller);
                }
            }
            if (key.equals("pref_night_mode")) {
                analytics.logEvent(SidonieVillage.getAppContext(), "Preferences", "Action", "NightMode");
                // Flips the field rather than reading the switch: MODE_NIGHT_YES becomes
                // MODE_NIGHT_NO, MODE_NIGHT_NO becomes MODE_NIGHT_YES, and any other value becomes
                // MODE_NIGHT_NO. The field must therefore match the switch state set during
                // onCreatePreferences.
                if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                    nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                    if (appPrefs != null)
                        appPrefs.edit().putInt("modType", nightMode).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
                    nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                    if (appPrefs != null)
                        appPrefs.edit().putInt("modType", nightMode).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                    if (appPrefs != null)
                        appPrefs.edit().putInt("modType", nightMode).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
            // Writes the selected composite key back under its own key. This is done only from
            // Lollipop on, where the voice list is filled.
            if (key.equals("pref_audio_voices")) {
                if (voicesPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pref_audio_voices", voicesPref.getValue());
                    editor.apply();
                }
            }
            // A new language changes which voices match, so the voice list is rebuilt.
            if (key.equals("pref_audio_lang")) {
                populateVoices();
            }

            // Reschedules with the stored time whenever the period changes. For example, "18:07"
            // is passed as "18:7", and "2" schedules with the "never" period. Values other than
            // "0" to "2" do nothing.
            if (key.equals("pref_daily_verses")) {
                if (dailyVersesPref != null) {
                    verseTime = sharedPreferences.getString("verTime", settingsHelper.getDefaultVerseTime());
                    if (verseTime.equals("0:00")) {
                        verseTime = settingsHelper.getDefaultVerseTime();
                    }
                    String[] parts = verseTime.split(":");
                    int minute = Integer.parseInt(parts[1]);
                    int hour = Integer.parseInt(parts[0]);

                    // The switch compares strings; a null value here would throw.
                    switch (dailyVersesPref.getValue()) {
                        case "0":
                            settingsHelper.setAlarm(1, hour + ":" + minute, context, "day", "couperpeg.SalomTerri", 1, "verTime");
                            analytics.logEvent(context, "Alarm", "Set", "day");
                            break;
                        case "1":
                            settingsHelper.setAlarm(1, hour + ":" + minute, context, "week", "couperpeg.SalomTerri", 1, "verTime");
                            analytics.logEvent(context, "Alarm", "Set", "week");
                            break;
                        case "2":
                            analytics.logEvent(context, "Alarm", "Set", "never");
                            settingsHelper.setAlarm(1, hour + ":" + minute, context, "never", "couperpeg.SalomTerri", 1, "verTime");
                            break;
                    }
                }
            }
        }
    }

    /**
     * The system picker already gives 24-hour values, so 6:07 PM arrives as 18 and 7 and is saved
     * as "18:7". The never setting leaves the alarm unchanged.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (dailyVersesPref.getValue().equals("0")) {
            settingsHelper.setAlarm(1, hourOfDay + ":" + minute, context, "day", "couperpeg.SalomTerri", 1, "verTime");
        } else if (dailyVersesPref.getValue().equals("1")) {
            settingsHelper.setAlarm(1, hourOfDay + ":" + minute, context, "week", "couperpeg.SalomTerri", 1, "verTime");
        }
    }

    /**
     * Runs for any request code. From API 23 on, if overlay drawing is still not allowed, the
     * stored switch and the on-screen switch are reset and a toast is shown.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.pneclaEchouen)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Stores the context and host activity that the menu, dialogs and toasts use until onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    /**
     * A key and label pair used for both the language list and the voice list. The key becomes the
     * stored entry value and the label the shown text.
     */
    static class VoiceEntry implements Comparable<VoiceEntry> {
        public static Comparator<VoiceEntry> LABEL_ORDER = new Comparator<VoiceEntry>() {
            @Override
            public int compare(VoiceEntry a, VoiceEntry b) {
                // Compares labels without regard to case, using the default locale for the
                // uppercase step.
                return a.getLabel().toUpperCase().compareToIgnoreCase(b.getLabel().toUpperCase());
            }
        };
        private final String key;
        private final String label;

        VoiceEntry(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public int compareTo(VoiceEntry another) {
            return 0;
        }
    }
}
