package com.norlelin.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norlelin.fragments.ProfileFragment;
import com.norlelin.norlelin.R;

/**
 * The drawer's "profile" entry: hosts ProfileFragment (personal, kit and medical details of the
 * enrolment).
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.profile_fragment_container, new ProfileFragment())
                    .commit();
        }
    }
}
