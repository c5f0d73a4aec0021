/*
 * Runs the first-start walkthrough: a pager of intro pages. onCreate picks the pages from intent
 * extras and stored preferences, showing pages only for permissions that are still missing. The
 * chosen page numbers go to IntroPagerAdapter, and the tab strip follows the pager. The button
 * moves one page ahead; on the last page, whose label onPageSelected has switched to finish, it
 * hands off through appSettings.openScreen. onResume applies the stored font size as a font scale.
 */
package bible.catholique.audio.francais.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bible.catholique.audio.francais.BaseBibleActivity;
import bible.catholique.audio.francais.R;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import adapters.IntroPagerAdapter;

public class IntroActivity extends BaseBibleActivity {

    private ViewPager pager;
    private Button nextButton;
    /**
     * Permission flags come from intent extras and default to false, so a missing extra counts as
     * not granted.
     */
    private boolean permLocation;
    private boolean permState;
    private boolean permOverlay;
    private boolean permChinese;
    private boolean permXiaomi;
    /**
     * Preference switches: a value of 1 turns on the matching permission pages. The defaults come
     * from string resources that must parse as integers.
     */
    private int findValue;
    private int stateValue;
    /**
     * Taken from the adapter and used to tell when the last page is reached.
     */
    private int pageCount;
    private int fontSize;

    private boolean isChinese = false;
    private boolean isXiaomi = false;

    private List<Integer> pages = new ArrayList<Integer>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);
        appSettings.applyWindowStyle(activityContext, getWindow());

        if (eventLogger != null) {
            eventLogger.logScreen(this, "Intro");
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            permLocation = extras.getBoolean("Perm_Location");
            permState = extras.getBoolean("Perm_State");
            permOverlay = extras.getBoolean("Perm_Overlay");
            permChinese = extras.getBoolean("Perm_Chinese");
            permXiaomi = extras.getBoolean("Perm_Xiaomi");

            isChinese = extras.getBoolean("Is_Chinese");
            isXiaomi = extras.getBoolean("Is_Xiaomi");
        }

        // Without preferences, findValue and stateValue stay 0, so pages 1 to 3 are left out.
        if (prefs != null) {
            findValue = prefs.getInt("find", Integer.parseInt(getString(R.string.apermeCentu)));
            stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.rrestaitInsuppo)));
            fontSize = prefs.getInt("fontSize", Integer.parseInt(activityContext.getString(R.string.apartageGemisse)));
        }

        // Only the pages for permissions that are still missing are shown
        pages.add(0);
        if (!permLocation && findValue == 1) {
            pages.add(1);
        }
        if (!permState && stateValue == 1) {
            pages.add(2);
        }
        if (!permOverlay && stateValue == 1) {
            pages.add(3);
        }
        if (isChinese && !permChinese) {
            pages.add(4);
        }
        if (isXiaomi && !permXiaomi) {
            pages.add(5);
        }
        // Pages 0 and 6 are always first and last. Example: with only location missing and
        // findValue 1, the list is [0, 1, 6].
        pages.add(6);

        pager = findViewById(R.id.intro_pager);
        final TabLayout tabLayout = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);

        final IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pages);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        pageCount = adapter.getCount();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the finish label and the last position must hold. openScreen runs before
                // the page change below, and ViewPager clamps the index, so on the last page the
                // pager stays where it is.
                if (nextButton.getText().toString().equals(getResources().getString(R.string.intro_finish)) && pager.getCurrentItem() + 1 == pageCount) {
                    appSettings.openScreen(activityContext, "IntroActivity");
                }
                if (pager.getCurrentItem() < pageCount) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // The label follows the position; only the last index shows finish.
                if (position == pageCount - 1) {
                    nextButton.setText(R.string.intro_finish);
                } else {
                    nextButton.setText(R.string.intro_next);
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Font scale of the form 1.<fontSize>
        final String fontScaleText = "1." + fontSize + "f";
        // fontSize 3 gives a scale of 1.3.
        appSettings.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScaleText));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
