/*
 * Lets the user retry fetching enrollment details or go to login. A successful fetch stores the
 * enrollment id and the medical profile URL in shared preferences and opens the home screen.
 * Failures show an alert, and an authentication failure logs out. It extends AppCompatActivity
 * directly, so BaseActivity font styling does not apply.
 */
package com.norlelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.norlelin.norlelin.R;
import com.norlelin.intractors.CommonInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;

/**
 * This activity is exposed to the user to check the enrollment details and continue to the
 * app using the same identifier.
 */
public class EnrollmentCheckScreen extends AppCompatActivity implements View.OnClickListener {


    /**
     * The response array must hold at least two entries: index 0 is the enrollment id and index 1
     * the medical profile URL.
     */
    private void checkForEnrollmentDetails() {

        CommonInteractor interactor = new CommonInteractor(this);
        interactor.fetchEnrollmentDetails(new InteractorResponseListener<String[]>() {
            @Override
            public void onResponse(final String[] response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                    }
                });

                // Both values are written before openHomeScreen starts HomeScreen.
                new SharedPreferenceUtils().setEnrollmentID(EnrollmentCheckScreen.this, response[0]);
                new SharedPreferenceUtils().setMedicalProfileURL(EnrollmentCheckScreen.this, response[1]);

                openHomeScreen();
            }

            @Override
            public void onFailure(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showErrorAlert(EnrollmentCheckScreen.this, error);
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(EnrollmentCheckScreen.this);
                    }
                });

            }
        });
    }

    private void openHomeScreen() {
        Intent homeScreenIntent = new Intent(this, HomeScreen.class);
        startActivity(homeScreenIntent);
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back from the home screen does not return here.
        finishAffinity();
    }

    private void openLoginScreen() {
        Intent loginScreenIntent = new Intent(this, LoginScreen.class);
        startActivity(loginScreenIntent);
        // As with the home screen, the earlier activities are finished, so back from login leaves
        // rather than returning here.
        finishAffinity();
    }


    /**
     * Performs activity initialisation related tasks.<br>
     * <b>Note:</b> Widget referencing should be done in this method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the two buttons are wired, and nothing is fetched until retry is tapped.
        setContentView(R.layout.activity_enrollment_check);

        findViewById(R.id.enrollment_retry).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enrollment_retry:
                checkForEnrollmentDetails();
                break;

            case R.id.login_button:
                openLoginScreen();
                break;
        }
    }
}
