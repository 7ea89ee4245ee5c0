/*
 * Hosts a two-tab pager of TestsFragment and ReportFragment under the child fragment manager, with
 * a menu button that opens the HomeScreen navigation drawer. uploadImage lets the host forward a
 * picked file and its test to the tests page when that page is the one currently shown.
 */
package com.norlelin.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlelin.activities.HomeScreen;
import com.norlelin.adapters.MonitorTabAdapter;
import com.norlelin.norlelin.R;
import com.norlelin.models.ui.Test;

import java.util.List;

public class MonitorFragment extends BaseNewFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private void initViews(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The cast requires the host activity to be HomeScreen.
        view.findViewById(R.id.img_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreen) getActivity()).openNavigationDrawer();
            }
        });
    }

    private void setupTabs(){
        tabLayout.addTab(tabLayout.newTab().setText("TESTS"));
        tabLayout.addTab(tabLayout.newTab().setText("REPORTS"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        MonitorTabAdapter adapter = new MonitorTabAdapter(getChildFragmentManager());

        adapter.addFragment(new TestsFragment(), "TESTS");
        adapter.addFragment(new ReportFragment(), "REPORTS");
        viewPager.setAdapter(adapter);
        // Links the tab strip to the pager so that swiping pages and tapping tabs stay in step.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor, container,
                false);

        initViews(view);
        setupTabs();

        return view;
    }

    /**
     * Does nothing when test is null or the current page is not a TestsFragment. It indexes
     * getFragments by the pager position, so it assumes the child manager lists the pages in pager
     * order, with position 0 mapping to the TESTS fragment.
     */
    public void uploadImage(Uri fileUri, Test test) {
        if (test != null) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            Fragment fragment = fragments.get(viewPager.getCurrentItem());
            if(fragment != null && fragment instanceof TestsFragment){
                // A test named "other" in any letter case goes to loadOtherImages. Every other
                // test goes to uploadImage.
                if(test.getName().equalsIgnoreCase("other"))
                    ((TestsFragment) fragment).loadOtherImages(fileUri, test);
                else
                    ((TestsFragment) fragment).uploadImage(fileUri, test);
            }
        }
    }
}
