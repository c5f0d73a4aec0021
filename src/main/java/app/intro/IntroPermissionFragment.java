/*
 * Shows one slide of an intro pager and lets the user grant the permission or system setting that
 * slide is about. The slide index from the arguments picks a title, description, image and
 * background from four parallel seven-entry arrays. The title id also selects which action a tap
 * on the image or the give-up text runs through applyActionAt. Slides pass a pending action
 * through the application object: on becoming visible, a slide runs the action it read in onCreate
 * and then publishes its own title id, and onDestroyView withdraws that id if the application
 * still holds it. Runtime permission results return through EasyPermissions to the granted and
 * denied callbacks, which log analytics keyed by request codes 25 and 35.
 */
package app.intro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import bible.catholique.audio.francais.R;
import bible.catholique.audio.francais.SidonieVillage;
import bible.catholique.audio.francais.arreteeolivier.AnalyticsTracker;
import bible.catholique.audio.francais.arreteeolivier.AppSettings;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment to introduce and request all needed permissions
 */
public class IntroPermissionFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Indexed by sliderPosition, which must be 0 to 6. Entries 1 to 5 are the keys that
     * applyActionAt, applyActionRes and setUserVisibleHint dispatch on. Entry 0 hides the give-up
     * text, and entry 6 turns it into the never-ask button.
     */
    private static final int[] titleIds = new int[]{R.string.mravageGuerira, R.string.jensevHeros, R.string.osenvoleBiens, R.string.vtombesPierres, R.string.henverrCultiv, R.string.pacquierPressa, R.string.waudevanAisemen};
    /**
     * Parallel to titleIds; positions 4 and 5 share the same description.
     */
    private static final int[] descriptionIds = new int[]{R.string.unabuchAudes, R.string.ltapheDevenu, R.string.bcrecheSeleva, R.string.wtobiePhallu, R.string.dmochoAssur, R.string.dmochoAssur,R.string.omauvaiHeberit};

    private static final int[] imageIds = new int[]{R.drawable.prince_condui, R.drawable.taisait_rapidem, R.drawable.trompe_eclater,R.drawable.mesur_ecouter, R.drawable.tourm_champ, R.drawable.seigne_invent, R.drawable.lespri_chacun};
    /**
     * All seven slides use the same background drawable.
     */
    private static final int[] backgroundIds = new int[]{R.drawable.recois_simeon, R.drawable.recois_simeon, R.drawable.recois_simeon, R.drawable.recois_simeon, R.drawable.recois_simeon, R.drawable.recois_simeon, R.drawable.recois_simeon};

    /**
     * Read from the slide-position argument in onCreate; it stays 0 when there are no arguments,
     * which shows the first slide.
     */
    private int sliderPosition;
    /**
     * Digits appended after "1." to form the font scale in onResume.
     */
    private int fontSize;
    private SharedPreferences prefs;
    private Context context;
    private Runnable pendingRunnable;
    private final AnalyticsTracker analytics = AnalyticsTracker.jlheritaBien;
    /**
     * Shared AppSettings instance that supplies preferences, permission request building, overlay
     * requests, autostart intents and font scaling.
     */
    private final AppSettings permissionHelper = AppSettings.jlheritaBien;
    /**
     * Position and count go into the arguments Bundle rather than fields, so the values survive
     * when the system recreates the fragment through the empty constructor.
     */
    public static IntroPermissionFragment newInstance(int sliderPosition, int sliderQuantity) {
        IntroPermissionFragment fragment = new IntroPermissionFragment();
        Bundle args = new Bundle();
        args.putInt("slider-position", sliderPosition);
        args.putInt("slider-quantity", sliderQuantity);
        fragment.setArguments(args);
        return fragment;
    }
    private final WeakHandler handler = new WeakHandler(this);
    public IntroPermissionFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context is cached once. When getContext returns null, prefs stays null and fontSize
        // stays 0, which is why later code checks prefs for null.
        this.context = getContext();
        if (this.context != null) {
            this.prefs = permissionHelper.getPreferences(this.context);
            // The default comes from a string resource parsed as an int, so that resource must
            // hold a plain integer or parseInt throws NumberFormatException.
            this.fontSize = prefs.getInt("fontSize", Integer.parseInt(this.context.getString(R.string.apartageGemisse)));
        }
        // Snapshot of the action the application holds at creation time; setUserVisibleHint runs
        // this value later, not the application's current one.
        this.pendingActionRes = ((SidonieVillage) requireActivity().getApplication()).getPendingActionRes();
        if (getArguments() != null) {
            this.sliderPosition = getArguments().getInt("slider-position");
            int sliderQuantity = getArguments().getInt("slider-quantity");
        }
    }
    /**
     * Runs the action for a title resource id rather than a slide position. Unlike applyActionAt,
     * it ignores the overlay request's result and cancels no runnable. An id of 0 matches no
     * branch, so nothing happens.
     */
    private void applyActionRes(int actionRes) {
        if (actionRes == R.string.jensevHeros) {
            requestLocationPermission();
        } else if (actionRes == R.string.osenvoleBiens) {
            requestPhonePermission();
        } else if (actionRes == R.string.vtombesPierres) {
            permissionHelper.requestOverlayPermission(context, this);
        } else if (actionRes == R.string.henverrCultiv) {
            // Launches only the first intent the package manager can resolve with
            // MATCH_DEFAULT_ONLY, then breaks. If none resolve, nothing is launched and neither
            // flag is written.
            for (Intent intent : permissionHelper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (prefs != null) {
                        // The flags are written right after startActivity, so they record that the
                        // settings screen was opened, not what the user chose there.
                        prefs.edit().putInt("chinesePermission", 1).apply();
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (actionRes == R.string.pacquierPressa) {
            // Targets the security center's permission editor by explicit class name and passes
            // this app's package name as the extra.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            startActivity(intent);
            if (prefs != null) {
                prefs.edit().putInt("xiaomiPermission", 1).apply();
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.lallian_coutume, container, false);

    }
    /**
     * Action read from the application in onCreate and consumed when this slide becomes visible; 0
     * means none.
     */
    private int pendingActionRes = 0;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        // Clears this slide's own pending action so a later visit does not replay it; a pending
        // action that another slide set stays for the next slide.
        pendingActionRes = 0;
        final SidonieVillage app = (SidonieVillage) requireActivity().getApplication();
        if (app.getPendingActionRes() == titleIds[sliderPosition]) {
            app.setPendingActionRes(pendingActionRes);
        }

    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Slide 0 neither runs nor publishes a pending action.
        if (isVisibleToUser) {
            if (sliderPosition > 0) {
                // Runs the earlier snapshot before publishing this slide's id, so an action fires
                // on the slide that follows the one that set it. Example: if onCreate read
                // osenvoleBiens, becoming visible on the overlay slide requests the phone
                // permission and then publishes vtombesPierres.
                applyActionRes(pendingActionRes);
                // Each branch publishes the id it tests, so this sets the application to
                // titleIds[sliderPosition] for the five action slides only. The last slide runs a
                // pending action but publishes none.
                if (titleIds[sliderPosition] == R.string.jensevHeros) {
                    ((SidonieVillage) requireActivity().getApplication()).setPendingActionRes(R.string.jensevHeros);
                } else if (titleIds[sliderPosition] == R.string.osenvoleBiens) {
                    ((SidonieVillage) requireActivity().getApplication()).setPendingActionRes(R.string.osenvoleBiens);
                } else if (titleIds[sliderPosition] == R.string.vtombesPierres) {
                    ((SidonieVillage) requireActivity().getApplication()).setPendingActionRes(R.string.vtombesPierres);
                } else if (titleIds[sliderPosition] == R.string.henverrCultiv) {
                    ((SidonieVillage) requireActivity().getApplication()).setPendingActionRes(R.string.henverrCultiv);
                } else if (titleIds[sliderPosition] == R.string.pacquierPressa) {
                    ((SidonieVillage) requireActivity().getApplication()).setPendingActionRes(R.string.pacquierPressa);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (context != null) {
            // Builds the scale as text: fontSize 2 gives "1.2f", which Float.parseFloat accepts
            // with its f suffix as 1.2, and fontSize 15 gives 1.15. A negative fontSize yields
            // text such as "1.-3f", which fails to parse and throws NumberFormatException.
            String fontScale = "1." + fontSize + "f";
            permissionHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(fontScale));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A sliderPosition outside 0 to 6 throws ArrayIndexOutOfBoundsException here, before any
        // view is bound.
        view.setBackground(ContextCompat.getDrawable(context, backgroundIds[sliderPosition]));

        TextView title = view.findViewById(R.id.gtpfskSaint);
        TextView description = view.findViewById(R.id.description);
        ImageView image = view.findViewById(R.id.badmireQuelque);
        title.setText(titleIds[sliderPosition]);
        description.setText(descriptionIds[sliderPosition]);
        image.setImageResource(imageIds[sliderPosition]);

        final TextView giveUp = view.findViewById(R.id.apaienneVeutell);
        if (giveUp != null) {
            // The first slide has no give-up action. The last one relabels it as the never-ask
            // choice, which the click handler below recognises by its text.
            if (titleIds[sliderPosition] == R.string.mravageGuerira) {
                giveUp.setVisibility(View.GONE);
            } else if (titleIds[sliderPosition] == R.string.waudevanAisemen) {
                giveUp.setText(getString(R.string.vtrentenChalde));
            }
        }
        if (giveUp != null) {
            giveUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Chooses the branch by comparing the shown text with the never-ask string, so
                    // only a label equal to that string opens the dialog; every other slide runs
                    // its own action.
                    if (giveUp.getText().toString().equals(context.getText(R.string.vtrentenChalde).toString())) {
                        // The dialog is not cancelable, so the user must choose. The negative
                        // button has no listener and just closes the dialog.
                        new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                                .setTitle(context.getString(R.string.rrgpzsDetai))
                                .setMessage(context.getString(R.string.cgardeSorte)).setCancelable(false)
                                .setPositiveButton(context.getString(R.string.htechappLinter), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (prefs != null) {
                                            // Stores the opt-out flag in the helper's preferences;
                                            // when prefs is null, only the analytics event is
                                            // sent.
                                            prefs.edit().putBoolean("neverPermissions", true).apply();
                                        }
                                        analytics.logEvent(context, "Intro", "Click", "Never permissions");
                                    }
                                }).setNegativeButton(context.getString(R.string.tdecouvMerveil), null).show();
                    } else {
                        applyActionAt(sliderPosition);
                    }
                }
            });
        }

        // Tapping the image runs the same action as the give-up text does on the other slides.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyActionAt(sliderPosition);
            }
        });
    }
    /**
     * Request phone state permission
     */
    private void requestPhonePermission() {
        // Requests only when the permission is not yet granted, so an already granted permission
        // produces no callback and no analytics event.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            EasyPermissions.requestPermissions(permissionHelper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
        }
    }
    /**
     * Request coarse location permission, matched as 25 in the result callbacks.
     */
    private void requestLocationPermission() {
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            EasyPermissions.requestPermissions(permissionHelper.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
        }
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Codes 25 and 35 come from the two request methods; any other code logs nothing.
        if (requestCode == 25) {
            analytics.logEvent(context, "Permission", "Location", "Granted");
        }
        else if (requestCode == 35) {
            analytics.logEvent(context, "Permission", "State", "Granted");
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 25) {
            analytics.logEvent(context, "Permission", "Location", "Denied");
        }
        else if (requestCode == 35) {
            analytics.logEvent(context, "Permission", "State", "Denied");
        }
        // The toast shows for every denied request, whatever its code.
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.pneclaEchouen)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which splits it into the granted and denied
        // callbacks above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores requestCode and resultCode. On API 23 and later, any result arriving here shows
        // the failure toast while drawing over other apps is still not allowed.
        // Settings.canDrawOverlays exists only from API 23, so older versions check nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.pneclaEchouen)), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Public entry for the clicks set up in onViewCreated. It dispatches on titleIds[position], so
     * position must be 0 to 6; positions 0 and 6 match no branch and do nothing.
     */
    public void applyActionAt(int position) {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
            if (titleIds[position] == R.string.jensevHeros) {
                requestLocationPermission();
            } else if (titleIds[position] == R.string.osenvoleBiens) {
                requestPhonePermission();
            } else if (titleIds[position] == R.string.vtombesPierres) {
                // Logs Granted only when the helper returns true; a false return logs nothing
                // here.
                if (permissionHelper.requestOverlayPermission(context, this)) {
                    analytics.logEvent(context, "Permission", "Overlay", "Granted");
                }
            } else if (titleIds[position] == R.string.henverrCultiv) {
                for (final Intent intent : permissionHelper.autostartIntents) {
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        if (prefs != null) {
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        }
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putBoolean("pref_perm_autostart", true).apply();
                        break;
                    }
                }
            } else if (titleIds[position] == R.string.pacquierPressa) {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", context.getPackageName());
                startActivity(intent);
                if (prefs != null) {
                    prefs.edit().putInt("xiaomiPermission", 1).apply();
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("pref_perm_startinbg", true).apply();
            }
        }

    /**
     * The implicit no-argument Handler constructor binds it to the Looper of the thread that
     * constructs the fragment. The handler keeps no field pointing to the fragment.
     */
    private static class WeakHandler extends Handler {

        public WeakHandler(IntroPermissionFragment introFragment) {
            WeakReference<IntroPermissionFragment> fragmentRef = new WeakReference<>(introFragment);
        }
    }

}
