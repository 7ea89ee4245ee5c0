/*
 * Checks two push paths against the stub API server, counting the app's logged replies to the
 * schedule list. The reminder test waits for the dashboard's first fetch, starts the messaging
 * service with a REMINDER intent and checks the posted notification's text. Sending that
 * notification's content intent must lead through SplashScreen to HomeScreen, remove the
 * notification and raise the fetch count from 1 to 3. The token test starts the instance-id
 * service and waits until the server holds the same token that Firebase returns.
 */
package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.SplashScreen;
import com.norlelin.notification.NorlelinInstanceIdService;
import com.norlelin.notification.NorlelinMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

/** Push messages other than calls: a reminder, and the refresh of the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String MOBILE = "9876543210";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reminderNotificationOpensDashboardAndRefreshesIt() throws Exception {
        AppRun.api();
        AppRun.signIn(MOBILE, "secret12");
        AppRun.next(AppRun.launch(), HomeScreen.class);
        // One fetch from the first dashboard is the baseline, so the later count of 3 means two
        // more fetches.
        AppRun.until(() -> scheduleFetches() == 1);

        Intent message = new Intent(app, NorlelinMessagingService.class).putExtra("notification_type", "REMINDER")
                .putExtra("title", "Time for your tests").putExtra("subtitle", "Your BP test is due");
        // startCommand passes the message intent to onStartCommand with flags 0 and start id 1, as
        // when a push arrives.
        Robolectric.buildService(NorlelinMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is looked up under notification id 0.
        Notification reminder = shadowOf(notifications).getNotification(0);
        assertEquals("Your BP test is due", reminder.extras.getString(Notification.EXTRA_TEXT));

        reminder.contentIntent.send();
        HomeScreen home = AppRun.next(AppRun.next(app, SplashScreen.class), HomeScreen.class);
        // The notification is gone once the dashboard opened from it is showing.
        assertNull(shadowOf(notifications).getNotification(0));
        // the new dashboard loads today's schedule, and the reminder's refresh loads it again
        AppRun.until(() -> scheduleFetches() == 3);
    }

    @Test
    public void refreshedTokenReachesServer() throws IOException {
        stubs.server.ApiServer api = AppRun.api();
        AppRun.signIn(MOBILE, "secret12");
        Robolectric.buildService(NorlelinInstanceIdService.class).create().startCommand(0, 1);
        AppRun.until(() -> FirebaseInstanceId.getInstance().getToken().equals(api.fcmToken(MOBILE)));
    }

    /** How many replies to today's schedule list the app has logged. */
    private static int scheduleFetches() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Response")) {
            // Only DEBUG entries count, so other log levels naming the same path do not change the
            // total.
            if (item.type == Log.DEBUG && item.msg.contains("patient/schedules?")) n++;
        }
        return n;
    }
}
