/*
 * Entry screen for password recovery with two actions: the back button returns to the previous
 * screen, and the mobile option opens ForgotPasswordMobileScreen.
 */
package com.norlelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.norlelin.norlelin.R;
import com.norlelin.models.ui.NorlelinFonts;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordScreen extends BaseActivity implements View.OnClickListener {

    private Map<Integer, NorlelinFonts> typefaceHashMap;

    /**
     * This screen is not finished here, so pressing back on the mobile screen returns here.
     */
    private void performForgotPasswordByMobile() {
        startActivity(new Intent(ForgotPasswordScreen.this, ForgotPasswordMobileScreen.class));
    }

    @Override
    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return typefaceHashMap;
    }

    /**
     * BaseActivity hook; the map stays empty and is returned by getTypeFaces.
     */
    @Override
    public void init() {
        typefaceHashMap=new HashMap<>();
    }

    /**
     * Clicks from ids other than the two wired in onCreate are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.forgot_password_back_button:
                onBackPressed();
                break;
            case R.id.forgot_password_mobile:
                performForgotPasswordByMobile();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);

        findViewById(R.id.forgot_password_mobile).setOnClickListener(this);
        findViewById(R.id.forgot_password_back_button).setOnClickListener(this);
    }
}
