/*
 * Hosts a three-tab profile screen whose pages are created only after enrollment details arrive
 * from ProfileScreenInteractor. onCreateView links the pager to the tab strip with swiping off and
 * starts the fetch. Each listener callback posts its work to the UI thread with runOnUiThread: a
 * response leads to updateUI, which builds the personal, kit and medical fragments around one
 * shared argument bundle; an auth failure logs the user out; any other failure shows an error
 * alert. Each callback returns early when the activity is null or finishing.
 */
package com.norlelin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlelin.customui.CustomViewPager;
import com.norlelin.customui.PageAdapter;
import com.norlelin.norlelin.R;
import com.norlelin.intractors.ProfileScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.models.network.EnrollmentDetails;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

public class ProfileFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {


    private Toolbar toolbar;
    private CustomViewPager mViewPager;
    private TabLayout tabLayout;

    private EnrollmentDetails enrollmentDetails;

    /**
     * Titles by tab position; setupTabIcons indexes this array with each tab index, so it needs at
     * least as many entries as updateUI adds pages, currently three.
     */
    private String[] titleList = {"Personal Details", "Kit Details", "Medical Details"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        mViewPager = (CustomViewPager) rootView.findViewById(R.id.profile_view_pager);
        mViewPager.setSwipeEnabled(false);
        mViewPager.addOnPageChangeListener(this);
        tabLayout = (TabLayout) rootView.findViewById(R.id.profile_tabs);
        // The tab strip is linked before any adapter exists; its tabs appear only once updateUI
        // sets the adapter, and setupTabIcons then sets their text.
        tabLayout.setupWithViewPager(mViewPager);
        fetchProfileDetails();

        return rootView;
    }

    private void fetchProfileDetails() {

        // A fresh interactor is built for every fetch; nothing keeps a reference to it beyond the
        // call.
        ProfileScreenInteractor mInteractor = new ProfileScreenInteractor(getContext());

        mInteractor.fetchEnrollmentDetails(new InteractorResponseListener<EnrollmentDetails>() {
            @Override
            public void onAuthFailure() {
                // The activity is checked before posting and again inside the Runnable, because it
                // can finish between the two.
                if(getActivity() == null || getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(getActivity() == null || getActivity().isFinishing())
                            return;

                        AppUtils.logOut(getActivity());
                    }
                });
            }

            @Override
            public void onFailure(final String message) {
                // This Runnable, unlike the others, does not check the activity again before
                // showing the alert.
                if(getActivity() == null || getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        UIUtils.showErrorAlert(ProfileFragment.this,message);

                    }
                });
            }

            @Override
            public void onResponse(EnrollmentDetails response) {
                // The response is stored before the activity check, so the field holds the latest
                // details even when no UI update follows.
                enrollmentDetails = response;

                if(getActivity() == null || getActivity().isFinishing())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });


            }
        });


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setupTabIcons() {

        // Runs after setAdapter has recreated the tabs, so these texts replace whatever titles the
        // tab strip took from the adapter.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setText(titleList[i]);
        }

    }


    /**
     * Checked again because the posted Runnable may run after the activity began finishing.
     */
    private void updateUI() {
        if(getActivity() == null || getActivity().isFinishing())
            return;
        Bundle bundle = new Bundle();
        // One bundle is shared by all three pages; each child reads it under the
        // "enrollmentDetails" key.
        bundle.putParcelable("enrollmentDetails", enrollmentDetails);


        PersonalProfileFragment personalProfileFragment = new PersonalProfileFragment();
        KitProfileFragment kitProfileFragment = new KitProfileFragment();
        MedicalProfileFragment medicalProfileFragment = new MedicalProfileFragment();

        personalProfileFragment.setArguments(bundle);
        kitProfileFragment.setArguments(bundle);
        medicalProfileFragment.setArguments(bundle);

        PageAdapter pageAdapter = new PageAdapter(getChildFragmentManager());
        pageAdapter.addItem(personalProfileFragment);
        pageAdapter.addItem(kitProfileFragment);
        pageAdapter.addItem(medicalProfileFragment);
        // The limit equals the page count, three, so every page stays alive while another tab is
        // shown.
        mViewPager.setOffscreenPageLimit(pageAdapter.getCount());
        mViewPager.setAdapter(pageAdapter);
        setupTabIcons();
        // Asks the kit page to reapply its fonts right after the adapter is set.
        kitProfileFragment.updateTypefaces();
    }

    @Override
    public void onClick(View v) {

    }

}
