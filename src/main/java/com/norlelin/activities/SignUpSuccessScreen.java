/*
 * Shows a confirmation screen after sign-up whose one registered button opens HomeScreen and
 * closes this screen. init fills a font map for two labels, keyed by view id, and getTypeFaces
 * exposes it. performSignUpOperation opens VerifyMobileScreen instead and likewise finishes.
 */
package com.norlelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlelin.norlelin.R;
import com.norlelin.models.ui.NorlelinFonts;

import java.util.HashMap;
import java.util.Map;

public class SignUpSuccessScreen extends BaseActivity implements View.OnClickListener {
    private Map<Integer, NorlelinFonts> typefaceHashMap;

    private void openDashboardScreen() {
        startActivity(new Intent(this, HomeScreen.class));
        // finish() drops this screen from the back stack, so going back from the dashboard does
        // not return here.
        finish();
    }

    private void performSignUpOperation() {

        startActivity(new Intent(this, VerifyMobileScreen.class));
        finish();
    }

    @Override
    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return typefaceHashMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_success);

        findViewById(R.id.build_profile_btn).setOnClickListener(this);
    }

    @Override
    public void init() {
        typefaceHashMap = new HashMap<Integer, NorlelinFonts>();
        // Each entry ties a label's view id to a NorlelinFonts value built from a font name and
        // two numbers.
        typefaceHashMap.put(R.id.signup_success_label_signup, new NorlelinFonts("Montserrat-Bold", 101, 24));
        typefaceHashMap.put(R.id.signup_success_label_message, new NorlelinFonts("Karla-Regular", 100, 12));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // build_profile_btn leads to the dashboard; other ids do nothing.
            case R.id.build_profile_btn:
                openDashboardScreen();
                break;
        }
    }
}
