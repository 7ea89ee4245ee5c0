/*
 * Keeps a title list parallel to the fragment list inherited from PageAdapter, so page i's title
 * is the title at index i.
 */
package com.norlelin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norlelin.customui.PageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitor tab's pages with their titles; TabLayout.setupWithViewPager builds the tabs from
 * getPageTitle.
 */
public class MonitorTabAdapter extends PageAdapter {

    private final List<String> titles = new ArrayList<>();

    public MonitorTabAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Adds to both lists together to keep indices aligned; calling addItem directly would shift
     * every later title.
     */
    public void addFragment(Fragment fragment, String title) {
        addItem(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
