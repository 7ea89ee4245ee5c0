/*
 * Settings screen whose five buttons all route through one onClick switch on the view id.
 * onCreateView registers this fragment as the listener for each button, maps every button id to
 * the same font settings and returns the view produced by updateTypeFaces. Change password starts
 * ChangePasswordScreen, terms and about open fixed web pages through AppUtils, and logout asks for
 * confirmation before logging out.
 */
package com.norlelin.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlelin.activities.ChangePasswordScreen;
import com.norlelin.norlelin.R;
import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Font settings keyed by view id and passed to updateTypeFaces; put overwrites by id, so
     * building the view again does not grow the map.
     */
    Map<Integer, NorlelinFonts> fontsById3 = new HashMap<>();

    @Override
    public void onClick(View v) {
        // Ids outside these five cases fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.settings_changepassword_button:
                performChangePasswordOperation();
                break;

            case R.id.settings_faq_button:
                performFAQSelectOperation();
                break;

            case R.id.settings_termsandcondition_button:
                performTermsAndConditionSelectOperation();
                break;

            case R.id.settings_about_button:
                performAboutSelectOperation();
                break;

            case R.id.settings_logout_button:
                performLogoutOperation();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        /*** Click Listeners Starts ***/

        rootView.findViewById(R.id.settings_changepassword_button).setOnClickListener(this);
        rootView.findViewById(R.id.settings_faq_button).setOnClickListener(this);
        rootView.findViewById(R.id.settings_termsandcondition_button).setOnClickListener(this);
        rootView.findViewById(R.id.settings_about_button).setOnClickListener(this);
        rootView.findViewById(R.id.settings_logout_button).setOnClickListener(this);

        /*** Click Listeners Ends ***/


        /*Initializing of fonts Starts*/

        fontsById3.put(R.id.settings_changepassword_button, new NorlelinFonts("Montserrat-Regular", 100, 14));
        // All five buttons get identical font settings.
        fontsById3.put(R.id.settings_faq_button, new NorlelinFonts("Montserrat-Regular", 100, 14));
        fontsById3.put(R.id.settings_termsandcondition_button, new NorlelinFonts("Montserrat-Regular", 100, 14));
        fontsById3.put(R.id.settings_about_button, new NorlelinFonts("Montserrat-Regular", 100, 14));
        fontsById3.put(R.id.settings_logout_button, new NorlelinFonts("Montserrat-Regular", 100, 14));

        /*Initializing of fonts Ends*/

        return updateTypeFaces(rootView,  fontsById3);
    }

    /**
     * Returns early when the fragment has no live activity; the intent is built from the
     * fragment's context but started by its activity.
     */
    private void performChangePasswordOperation() {

        if(getActivity() == null || getActivity().isFinishing())
            return;

        Intent changePasswordIntent = new Intent(getContext(), ChangePasswordScreen.class);
        getActivity().startActivity(changePasswordIntent);
    }

    private void performFAQSelectOperation() {
    }

    private void performTermsAndConditionSelectOperation() {

        // Opens the terms page through AppUtils with the fragment's context.
        AppUtils.openExternalLinks(getContext(),"https://www.healthcare.example/rmc-terms");
    }

    private void performAboutSelectOperation() {

        // Opens the about page the same way as the terms page.
        AppUtils.openExternalLinks(getContext(),"https://www.healthcare.example/about");
    }

    /**
     * Logout happens only after the user confirms; the last argument is null, so no extra listener
     * is given for the cancel action.
     */
    private void performLogoutOperation() {

        if(getActivity() == null || getActivity().isFinishing())
            return;

        UIUtils.showAlert(getActivity(),getString(R.string.title_confirm),getString(R.string.messace_confirm_logout),getString(R.string.action_logout),getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // getActivity is read when the button is pressed, not when the dialog was built.
                AppUtils.logOut(getActivity());
            }
        },null);

    }

    private void performUnsubscribeOperation() {

    }


}
