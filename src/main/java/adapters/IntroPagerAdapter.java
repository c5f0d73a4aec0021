/*
 * Feeds the intro pager. Each position maps to a fragment built from that position's page value
 * and the total page count. The state adapter saves and rebuilds slide fragments as the user
 * swipes.
 */
package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.intro.IntroPermissionFragment;

/**
 * One intro slide per entry of pages; each entry is the slide index IntroPermissionFragment shows.
 */
public class IntroPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Integer> pages;

    public IntroPagerAdapter(@NonNull FragmentManager fm, int behavior, List<Integer> pages) {
        super(fm, behavior);
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The list is read at each call, so it must match what getCount last reported.
        return IntroPermissionFragment.newInstance(pages.get(position), pages.size());
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
