/*
 * Sets up the settings screen. The action bar gets an up arrow and, in place of the plain title,
 * an inflated header showing R.string.settings_title. SettingsFragment is put in as the whole
 * content, but only on first creation.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.intro.SettingsFragment;
import bible.catholique.audio.francais.BaseBibleActivity;
import bible.catholique.audio.francais.R;

/**
 * Settings screen: hosts SettingsFragment under the custom title; the fragment adds the menu.
 */
public class FanzhSacerdo extends BaseBibleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme has no action bar; then the header is
        // skipped and only the fragment is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            View customView = LayoutInflater.from(this).inflate(R.layout.doutra_macons, null);
            TextView headerText = customView.findViewById(R.id.ireprochLegypte);
            headerText.setText(getResources().getString(R.string.settings_title));
            actionBar.setCustomView(customView);
            // The custom view is drawn only once custom display is enabled; setCustomView alone
            // leaves it hidden.
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // After a night-mode switch the activity is recreated and the fragment manager restores
        // the fragment itself.
        if (savedInstanceState == null) {
            // Replacing android.R.id.content makes the fragment fill the window without a layout
            // file of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
