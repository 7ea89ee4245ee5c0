/*
 * Acts as a settings menu in which each button goes through onClick to one action. Those actions
 * open the change-password screen, open external pages through AppUtils.openExternalLinks, ask for
 * confirmation before logging out, or go back. initViews registers this activity as the click
 * listener for all six views. The class keeps no state of its own.
 */
package com.norlelin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlelin.norlelin.R;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

public class SettingsActivity extends BaseNewActivity implements View.OnClickListener {

    private void initViews() {
        findViewById(R.id.settings_changepassword_button).setOnClickListener(this);
        findViewById(R.id.settings_faq_button).setOnClickListener(this);
        findViewById(R.id.settings_termsandcondition_button).setOnClickListener(this);
        findViewById(R.id.settings_about_button).setOnClickListener(this);
        findViewById(R.id.settings_logout_button).setOnClickListener(this);
        // img_menu acts as a back button, handled in onClick.
        findViewById(R.id.img_menu).setOnClickListener(this);

    }

    private void performChangePasswordOperation() {
        // Change-password opens on top of settings, so going back returns here.
        startActivity(new Intent(this,ChangePasswordScreen.class));
    }

    private void performFAQSelectOperation() {
        AppUtils.openExternalLinks(this, "https://www.company.example/rmc-terms");
    }

    private void performTermsAndConditionSelectOperation() {
        AppUtils.openExternalLinks(this, "https://www.company.example/rmc-terms");
    }

    private void performAboutSelectOperation() {
        AppUtils.openExternalLinks(this, "https://www.company.example/about");
    }

    private void performUnsubscribeOperation() {

    }

    private void performLogoutOperation() {

        // The confirmation dialog is shown only while the activity is not finishing, since a
        // dialog needs a live activity window.
        if (!isFinishing()){

        // The logout action's listener calls AppUtils.logOut; the cancel side gets null, so
        // choosing it runs nothing here beyond closing the dialog.
        UIUtils.showAlert(this, getString(R.string.title_confirm),
                getString(R.string.messace_confirm_logout),
                getString(R.string.action_logout),
                getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AppUtils.logOut(SettingsActivity.this);

                    }
                }, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids with no case fall through and do nothing.
        switch (v.getId()){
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

            case R.id.img_menu:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();

    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back handling.
        super.onBackPressed();
    }
}
