package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.norlelin.activities.LoginScreen;
import com.norlelin.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, as the launcher does it: the README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherOpensLoginWithoutSession() {
        AppRun.api();
        LoginScreen login = AppRun.next(AppRun.launch(), LoginScreen.class);
        assertTrue(AppRun.text(login).length() > 0);
    }

    /** Location refused for good: the alert opens the app's settings, and granting it there goes on. */
    @Test
    public void locationGrantedInSettingsGoesOn() {
        AppRun.api();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.onRequestPermissionsResult(100, new String[0], new int[0]);   // the request was interrupted
        splash.onRequestPermissionsResult(100, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppRun.ok();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(splash).clearNextStartedActivities();   // the permission request of the start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppRun.next(splash, LoginScreen.class);
    }
}
