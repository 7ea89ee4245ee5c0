package com.norlelin;

import static org.junit.Assert.assertTrue;

import com.norlelin.activities.LoginScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as the launcher does it: the README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherOpensLoginWithoutSession() {
        AppRun.api();
        LoginScreen login = AppRun.next(AppRun.launch(), LoginScreen.class);
        assertTrue(AppRun.text(login).length() > 0);
    }
}
