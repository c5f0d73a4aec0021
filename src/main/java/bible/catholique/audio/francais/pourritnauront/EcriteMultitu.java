/*
 * Runs a launch screen that reads saved settings in onCreate and detects device traits. When
 * online, it also posts a request for a remote JSON config, and applyRemoteConfig writes the reply
 * back into prefs and fields before starting a Play in-app update check. Meanwhile scheduleCheck
 * polls until a saved flag or the database is ready. openScreen then picks the intro screen or the
 * main screen from findMode, stateMode and the permission flags, optionally after a splash ad.
 * launchScreen passes those flags to the next activity as extras and finishes this one, while
 * onStart connects the install referrer client and onPause and onDestroy cancel the pending check
 * and queued requests.
 */
package bible.catholique.audio.francais.pourritnauront;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Window;

import bible.catholique.audio.francais.AussiTrones;
import bible.catholique.audio.francais.BaseBibleActivity;
import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.activities.IntroActivity;
import bible.catholique.audio.francais.nhkzjplupar.EpouvanVaillan;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.db.StartupTask;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EcriteMultitu extends BaseBibleActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {
    /**
     * Passed as the request code when startUpdateFlow launches the immediate update flow.
     */
    private static final int REQUEST_CODE_UPDATE = 167987126;
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * permissionAttempts counts how often the intro screen was opened and is mirrored to
     * timesPerm. findMode, stateMode and splashMode come from prefs or resource defaults and may
     * be overwritten by the remote config. fontSize sets the font scale in onResume.
     */
    private int permissionAttempts, fontSize, stateMode, findMode, splashMode;
    /**
     * Held so onPause and onDestroy can remove the same Runnable that scheduleCheck posted; each
     * reschedule replaces it with a new one.
     */
    private Runnable pendingCheck;
    private RequestQueue requestQueue;
    /**
     * All flags start false; location and state become true only once refreshPermissions runs, and
     * every permission and device flag travels to the next screen as an intent extra.
     */
    private boolean updateStarted, referrerStarted, neverPermissions, locationPermission,
        statePermission, overlayPermission, isChinese = false, xiaomiPermission, chinesePermission, isXiaomi = false;
    private AppUpdateManager appUpdateManager;
    private InstallReferrerClient installReferrerClient;

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onStateUpdate(InstallState state) {
    }

    private static class WeakHandler extends Handler {
        public WeakHandler(EcriteMultitu activity) {
            new WeakReference<>(activity);
        }
    }

    /**
     * Starts an immediate update only when one is available and that type is allowed, after which
     * updateStarted suppresses the screen reopening in onResume. A SendIntentException leaves
     * updateStarted as it was.
     */
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_CODE_UPDATE);
                updateStarted = true;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            updateStarted = false;
        }
    }

    // Refresh the permission flags passed on to the next screen.
    private void refreshPermissions() {
        locationPermission = true;
        statePermission = true;
        // Overlay counts as granted when the settings say it is not needed, or on Marshmallow and
        // later when the system reports the app may draw overlays; below Marshmallow with overlay
        // needed it stays false.
        overlayPermission = !appSettings.needsOverlayPermission(activityContext) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            Settings.canDrawOverlays(activityContext);

        // The Chinese and Xiaomi permissions are queried only on matching devices, so elsewhere
        // they keep their false defaults.
        if (isChinese) chinesePermission = appSettings.hasChinesePermission(activityContext);

        if (isXiaomi) xiaomiPermission = appSettings.hasXiaomiPermission(activityContext);
    }

    private void scheduleCheck(int delay) {
        pendingCheck = new Runnable() {
            @Override
            public void run() {
                // Until the saved flag or SidonieVillage.databaseReady is true, the check re-posts
                // itself every 3000 ms, so navigation waits for data.
                if (prefs.getBoolean("jexercesBscqn", false) || SidonieVillage.databaseReady) {
                    // The intro screen is chosen only if some permission is missing or the device
                    // is Chinese or Xiaomi, the user has not opted out, fewer than two attempts
                    // were made, and the modes ask for it. For example, findMode 0 with stateMode
                    // 0 always goes to the main screen, and findMode 1 with stateMode 0 goes there
                    // once location is granted. The final clause sends everyone to the main screen
                    // when every flag, including Chinese and Xiaomi, is true.
                    if ((!locationPermission || !statePermission || !overlayPermission
                        || isChinese || isXiaomi)
                        && !neverPermissions && permissionAttempts < 2
                        && (findMode != 0 || stateMode != 0)
                        && (findMode != 0 || stateMode != 1 || !(statePermission && overlayPermission))
                        && (findMode != 1 || stateMode != 0 || !locationPermission)
                        && !(locationPermission && statePermission && overlayPermission
                        && chinesePermission && xiaomiPermission)) {
                        openScreen(2);

                        // Because the count is persisted, after two intro visits across launches
                        // every later launch goes straight to the main screen.
                        permissionAttempts++;
                        prefs.edit().putInt("timesPerm", permissionAttempts).apply();
                    } else {
                        openScreen(1);
                    }
                } else {
                    scheduleCheck(3000);
                }
            }
        };
        handler.postDelayed(pendingCheck, delay);
    }

    private void openScreen(final int destination) {
        Application application = getApplication();
        // splashMode 1 plus the global splashEnabled switch asks for a splash ad; the next screen
        // then opens only from the ad's close callback.
        boolean shouldShowSplashAd = splashMode == 1 && SidonieVillage.splashEnabled;

        if (shouldShowSplashAd && application instanceof SidonieVillage) {
            ((SidonieVillage) application).showSplashAd(this, new SidonieVillage.AdCloseListener() {
                @Override
                public void onAdClosed() {
                    launchScreen(destination);
                }
            });
        } else {
            launchScreen(destination);
        }
    }

    private void launchScreen(int destination) {
        Intent intent = null;

        // Destination 1 opens AussiTrones and 2 opens IntroActivity; any other value builds no
        // intent, so nothing starts and this activity stays open.
        if (destination == 1) {
            intent = new Intent(this, AussiTrones.class);
        } else if (destination == 2) {
            intent = new Intent(this, IntroActivity.class);
        }

        if (intent != null) {
            intent.putExtra("Perm_Location", locationPermission);
            intent.putExtra("Perm_State", statePermission);
            intent.putExtra("Perm_Overlay", overlayPermission);
            intent.putExtra("Perm_Chinese", chinesePermission);
            intent.putExtra("Is_Chinese", isChinese);
            intent.putExtra("Perm_Xiaomi", xiaomiPermission);
            intent.putExtra("Is_Xiaomi", isXiaomi);
            intent.putExtra("Ref", "Splash");
            startActivity(intent);
            // Finishing removes the launch screen from the back stack, so Back from the next
            // screen does not return here.
            finish();
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Ignores callbacks unless onStart actually began a connection.
        if (!referrerStarted) return;

        if (installReferrerClient != null) {
            switch (responseCode) {
                case InstallReferrerResponse.OK:
                    ReferrerDetails referrerDetails = null;
                    try {
                        referrerDetails = installReferrerClient.getInstallReferrer();
                        if (referrerDetails != null) {
                            final String referrerUrl = referrerDetails.getInstallReferrer();
                            if (prefs != null) {
                                // The raw referrer string is stored as installReferer; on a
                                // RemoteException the error is logged and the connection is still
                                // ended below.
                                prefs.edit().putString("installReferer", referrerUrl).apply();
                            }
                        }
                    } catch (RemoteException e) {
                        if (eventLogger != null) {
                            eventLogger.logEvent(activityContext, "Install referer", "Error", String.valueOf(e));
                        }
                        e.printStackTrace();
                    }
                    installReferrerClient.endConnection();
                    break;
                case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    installReferrerClient.endConnection();
                    break;
                case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    installReferrerClient.endConnection();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainte_coler);
        appSettings.applyWindowStyle(activityContext, getWindow());

        // splashState 0 marks a fresh start; onStop sets it to 1, which lets onResume reopen a
        // screen when the user comes back.
        SidonieVillage.splashState = 0;
        SidonieVillage.splashShown = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions do not exist below Marshmallow, so the opt-out flag is forced
            // on. apply updates the in-memory prefs at once, so the read of neverPermissions below
            // already sees true and the intro screen is never chosen.
            prefs.edit().putBoolean("neverPermissions", true).apply();
        }

        SidonieVillage.textKey = prefs.getString("blequelPommes", "DEFAULT");

        // The launch counter defaults to 0 when unset, so the first launch stores 1.
        final int launches = prefs.getInt("timesApp", 0) + 1;
        prefs.edit().putInt("timesApp", launches).apply();

        permissionAttempts = prefs.getInt("timesPerm", 0);
        neverPermissions = prefs.getBoolean("neverPermissions", false);

        // Load persisted settings, falling back to the resource defaults.
        findMode = prefs.getInt("find", Integer.parseInt(getString(R.string.apermeCentu)));
        stateMode = prefs.getInt("state", Integer.parseInt(getString(R.string.rrestaitInsuppo)));
        fontSize = prefs.getInt("fontSize", Integer.parseInt(activityContext.getString(R.string.apartageGemisse)));
        splashMode = prefs.getInt("splash", Integer.parseInt(getString(R.string.lborneSince)));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Whenever the launching intent has extras, its Action extra is persisted under
            // ExtraData.
            String action = extras.getString("Action");
            prefs.edit().putString("ExtraData", action).apply();
        }

        if (eventLogger != null)
            eventLogger.logScreen(this, "Splash");

        // A device counts as Chinese when any of the known autostart intents resolves to an
        // activity; the first match is enough.
        for (Intent autostartIntent : appSettings.autostartIntents) {
            if (getPackageManager().resolveActivity(autostartIntent, PackageManager.MATCH_DEFAULT_ONLY)
                != null) {
                isChinese = true;
                prefs.edit().putBoolean("is_chinese", true).apply();
                break;
            }
        }

        if (appSettings.isXiaomiDevice()) {
            isXiaomi = true;
            prefs.edit().putBoolean("is_xiaomi", true).apply();
        }

        appSettings.setApplication(SidonieVillage.getInstance());

        // Logging, ads, the config request, EpouvanVaillan and StartupTask start only when online.
        // Offline, only the delayed check runs, and it waits for the saved flag or the database.
        if (appSettings.isOnline(this)) {
            if (eventLogger != null) {
                eventLogger.init(getApplicationContext());
                eventLogger.start(getApplicationContext());
            }

            appSettings.initAds(getApplicationContext());

            // The config URL is the resource prefix followed by the package name and ".json".
            String url = getResources().getString(R.string.rjehielNabucho) + getPackageName() + ".json";

            Request<String> configRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // URLEncoder turns each character into percent escapes of its ISO-8859-1
                        // byte, and URLDecoder reassembles those bytes as UTF-8, so multi-byte
                        // text received as single-byte characters comes out whole.
                        try {
                            // Re-read the ISO-8859-1 response body as UTF-8.
                            applyRemoteConfig(URLDecoder.decode(URLEncoder.encode(response, "iso8859-1")
                                , "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            if (eventLogger != null) {
                                eventLogger.logEvent(activityContext, "Message", "Error", String.valueOf(e));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (eventLogger != null) {
                        eventLogger.logEvent(activityContext, "Json", "Read", "Error: " + error);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The POST body carries one form field, request, holding the encoded request
                    // data built from the activity context.
                    params.put("request", appSettings.encode(appSettings.buildRequestData(activityContext)));

                    return params;
                }
            };
            // Uses a 12.5 s timeout with no retries, so a slow or failed request goes straight to
            // the error listener, which only logs it.
            configRequest.setRetryPolicy(new DefaultRetryPolicy(12500, 0, 0.0F));
            // The class tag lets onDestroy cancel this request.
            configRequest.setTag(EcriteMultitu.class);
            requestQueue = Volley.newRequestQueue(getApplicationContext());
            requestQueue.add(configRequest);

            EpouvanVaillan.getInstance().init(getApplicationContext());
            new StartupTask(this).execute();
        }

        // If the config reply lands within these 5 s, its find and state values are the ones the
        // first check uses.
        if (!updateStarted) {
            scheduleCheck(5000);
        }

        // Permission flags are refreshed only when the user has not opted out and either a mode
        // asks for permissions or a Chinese or Xiaomi device lacks its extra permission; otherwise
        // they keep their false defaults.
        if (!neverPermissions && (findMode == 1 || stateMode == 1
            || (!appSettings.hasChinesePermission(activityContext) && isChinese) ||
            (!appSettings.hasXiaomiPermission(activityContext) && isXiaomi))) {
            refreshPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending check keeps it from opening a screen after the activity is gone.
        if (handler != null && pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }

        if (requestQueue != null) {
            // Stops the queue and cancels everything tagged with this class, which includes the
            // config request.
            requestQueue.stop();
            requestQueue.cancelAll(EcriteMultitu.class);
        }

        appSettings.setActive(false, this);

        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null && pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // fontSize becomes the fraction digits of the scale, so 2 gives "1.2f", parsed as 1.2, and
        // 15 gives 1.15. Float.parseFloat accepts the trailing f, but a negative fontSize would
        // produce an unparsable string.
        float fontScale = Float.parseFloat("1." + fontSize + "f");
        appSettings.applyFontScale(this, getResources().getConfiguration(), fontScale);

        SharedPreferences.Editor editor = prefs.edit();
        // The current value is formatted and saved under the key that onCreate reads into
        // SidonieVillage.textKey on the next launch.
        editor.putString("blequelPommes", appSettings.formatValue(appSettings.getCurrentValue()));
        editor.apply();

        // Returning to this activity reopens a screen through appSettings only after an onStop
        // (splashState 1) and with no update running.
        if (SidonieVillage.splashState == 1 && !updateStarted) {
            appSettings.openScreen(this, "Splash");
        }

        // shouldFinish lets appSettings close this activity here and again in onStart.
        if (appSettings.shouldFinish(this)) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new referrer client is built on each start when tracking is wanted, and
        // referrerStarted lets the setup callback proceed. The finally block logs its event
        // whether or not startConnection throws.
        if (appSettings.shouldTrackReferrer(getApplicationContext())) {
            installReferrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                referrerStarted = true;
                installReferrerClient.startConnection(this);
            }
            finally {
                if (eventLogger != null) {
                    eventLogger.logEvent(activityContext, "Referer", "Error", "No");
                }
            }
        }

        if (appSettings.shouldFinish(this)) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Marks that the screen has been left, which onResume checks before reopening a screen.
        SidonieVillage.splashState = 1;

        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(this);
        }
    }

    /**
     * Parses the config reply and writes each present key into prefs. It also updates splashMode,
     * findMode and stateMode in memory, so the pending check and openScreen see the new values.
     */
    public void applyRemoteConfig(String response) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            JSONObject rootObject = new JSONObject(response);
            if (rootObject.length() != 0) {
                String isPurchased = null, run = null, other = null, find = null, natives = null,
                    inters = null, exits = null, nat = null, state = null, store = null, toolbar = null,
                    video = null, shortcut = null, tool_prompt = null, call_prompt = null, first_inter = null,
                    splash = null;

                try {
                    // get throws when run is missing, which skips every later read and leaves all
                    // fields null; the other keys use optString and fall back to null only when
                    // absent.
                    run = String.valueOf(rootObject.get("run"));
                    natives = rootObject.optString("natives", null);
                    inters = rootObject.optString("inters", null);
                    exits = rootObject.optString("exits", null);
                    find = rootObject.optString("find", null);
                    toolbar = rootObject.optString("toolbar", null);
                    nat = rootObject.optString("nat", null);
                    state = rootObject.optString("state", null);
                    store = rootObject.optString("store", null);
                    video = rootObject.optString("video", null);
                    shortcut = rootObject.optString("shortcut", null);
                    tool_prompt = rootObject.optString("tool_prompt", null);
                    call_prompt = rootObject.optString("call_prompt", null);
                    first_inter = rootObject.optString("first_inter", null);
                    other = rootObject.optString("other_inter", null);
                    splash = rootObject.optString("splash", null);
                } catch (JSONException e) {
                    if (eventLogger != null) {
                        eventLogger.logEvent(activityContext, "Parse json", "Error", String.valueOf(e));
                    }
                    e.printStackTrace();
                }

                if (run != null) {
                    // run "0" or "1" maps to isPurchased false or true; any other value leaves the
                    // stored flag untouched.
                    switch (run) {
                        case "0":
                            isPurchased = "false";
                            break;
                        case "1":
                            isPurchased = "true";
                            break;
                    }
                }

                if (isPurchased != null) {
                    switch (isPurchased) {
                        case "false":
                            // Each put is applied at once, so if a later Integer.parseInt fails,
                            // the values written before it stay saved and the remaining keys are
                            // skipped.
                            editor.putBoolean("isPurchased", false).apply();
                            break;
                        case "true":
                            editor.putBoolean("isPurchased", true).apply();
                            break;
                    }
                }

                // splashMode changes in memory here, before it is saved, so a screen opened after
                // this reply uses the remote splash setting.
                if (splash != null) {
                    splashMode = Integer.parseInt(splash);
                }

                if (natives != null) {
                    editor.putInt("natives", Integer.parseInt(natives)).apply();
                }

                if (inters != null) {
                    editor.putInt("inters", Integer.parseInt(inters)).apply();
                }

                if (exits != null) {
                    editor.putInt("exits", Integer.parseInt(exits)).apply();
                }

                if (nat != null) {
                    editor.putInt("nat", Integer.parseInt(nat)).apply();
                }

                if (store != null) {
                    editor.putInt("store", Integer.parseInt(store)).apply();
                }

                if (video != null) {
                    editor.putInt("video", Integer.parseInt(video)).apply();
                }

                if (shortcut != null) {
                    editor.putInt("shortcut", Integer.parseInt(shortcut)).apply();
                }

                if (toolbar != null) {
                    editor.putInt("toolbar", Integer.parseInt(toolbar)).apply();
                }

                if (tool_prompt != null) {
                    editor.putInt("tool_prompt", Integer.parseInt(tool_prompt)).apply();
                }

                if (call_prompt != null) {
                    editor.putInt("call_prompt", Integer.parseInt(call_prompt)).apply();
                }

                if (first_inter != null) {
                    editor.putInt("first_inter", Integer.parseInt(first_inter)).apply();
                }

                if (other != null) {
                    editor.putInt("other_inter", Integer.parseInt(other)).apply();
                }

                if (splash != null) {
                    editor.putInt("splash", Integer.parseInt(splash)).apply();
                }

                if (find != null) {
                    editor.putInt("find", Integer.parseInt(find)).apply();
                    // findMode and stateMode are updated in memory as well as saved, so a check
                    // still pending decides with the remote values.
                    findMode = Integer.parseInt(find);
                }

                if (state != null) {
                    editor.putInt("state", Integer.parseInt(state)).apply();
                    stateMode = Integer.parseInt(state);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            if (eventLogger != null) {
                eventLogger.logEvent(activityContext, "Parse json", "Error", String.valueOf(e));
            }
            e.printStackTrace();
        }

        // The update check runs after parsing, whether parsing succeeded or not, on Lollipop and
        // later, and its result goes to startUpdateFlow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> startUpdateFlow(appUpdateInfo));
        }
    }
}
