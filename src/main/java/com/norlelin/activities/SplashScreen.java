/*
 * Starts the app by checking location permission, connectivity and any notification data before
 * sending the user to the right screen. onCreate sets up Crashlytics and asks for coarse and fine
 * location with request code 100. Once both are granted, moveForward checks the network and
 * performNextOperation routes by the launching intent's notification extras. Call notifications
 * open HomeScreen's chat position and reminders open the dashboard; anything else waits two
 * seconds and then checks for a saved session. If the permission is denied for good, the user is
 * sent to the app's system settings, and onActivityResult checks again on return.
 */
package com.norlelin.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norlelin.norlelin.R;
import com.norlelin.intractors.CommonInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends AppCompatActivity {

    /**
     * Called only when a saved session id exists. On success, result[0] is stored as the
     * enrollment id and result[1] as the medical profile URL before home opens, so result needs at
     * least two entries. Alerts and logout are posted with runOnUiThread, while openHomeScreen is
     * called straight from the callback.
     */
    private void checkForEnrollmentDetails() {
        new CommonInteractor(this).fetchEnrollmentDetails(new InteractorResponseListener<String[]>() {
            @Override
            public void onFailure(final String errorMessage) {
                // The not-enrolled case is matched on the full message text, ignoring case, and
                // still goes home. Any other text, or a null message, shows an error alert
                // instead.
                if (errorMessage != null && errorMessage.equalsIgnoreCase("Sorry, You have not enrolled for remote monitoring services. Please contact us to enroll.")) {
                    openHomeScreen();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showErrorAlert(SplashScreen.this, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onResponse(String[] result) {
                new SharedPreferenceUtils().setEnrollmentID(SplashScreen.this, result[0]);
                new SharedPreferenceUtils().setMedicalProfileURL(SplashScreen.this, result[1]);
                openHomeScreen();
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(SplashScreen.this);
                    }
                });

            }
        });
    }

    /**
     * A null or empty session id counts as logged out and opens LoginScreen.
     */
    private void init() {
        String sessionId = new SharedPreferenceUtils().getSessionID(this);
        if (!TextUtils.isEmpty(sessionId)) {
            checkForEnrollmentDetails();
        } else {
            openLoginScreen();
        }
    }

    /**
     * Returns true only when both location permissions are granted, or always below API 23, where
     * no runtime grant is needed. When checkPermission is true and either permission is missing,
     * it also starts the system request with reqCode. The answer arrives in
     * onRequestPermissionsResult, and the context is cast to Activity for that request.
     */
    public static boolean isPermissionGranted(Context context, int reqCode, boolean checkPermission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission is revoked");
                if (checkPermission) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, reqCode);
                }
                return false;
            } else {
                Log.v("Permission", "Permission is granted");
                return true;
            }
        } else {
            Log.v("Permission", "Permission is granted");
            return true;
        }
    }

    /**
     * Without a network it shows an alert whose button has no listener, so this path schedules no
     * retry.
     */
    private void moveForward() {
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (fcmToken != null && !fcmToken.isEmpty())
            Log.d("FCM Token", fcmToken);

        if (NetworkCall.isNetworkAvailable(this)) {
            performNextOperation();
        } else {
            UIUtils.showAlert(this, getString(R.string.error_title_internet), getString(R.string.error_message_internet), getString(R.string.action_ok), null);
        }
    }

    /**
     * callType arrives as 200 or 100 from performNextOperation and callId as the notification key.
     * finishAffinity then clears this activity and those below it in the task, so Back does not
     * return to the splash.
     */
    private void openChatScreen(int callType, String callId) {
        Intent intent = new Intent(this, HomeScreen.class);
        intent.putExtra("SCREEN_POSITION", 4);
        intent.putExtra("CALL_ID", callId);
        intent.putExtra("CALL_TYPE", callType);
        startActivity(intent);
        finishAffinity();
    }

    private void openDashboardScreen() {
        Intent intent = new Intent(this, HomeScreen.class);
        intent.putExtra("SCREEN_POSITION", 0);
        intent.putExtra("FROM_NOTIFICATION", true);
        startActivity(intent);
        finishAffinity();
    }

    private void openEnrollmentScreen() {
        Intent intent = new Intent(this, EnrollmentCheckScreen.class);
        startActivity(intent);
        finishAffinity();
    }

    private void openHomeScreen() {
        Intent intent = new Intent(this, HomeScreen.class);
        startActivity(intent);
        finishAffinity();
    }

    private void openLoginScreen() {
        Intent intent = new Intent(this, LoginScreen.class);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Missing extras become empty strings, so equalsIgnoreCase never runs on null. Unknown or
     * empty types fall through to the delayed init. For example, notification_type "video_call"
     * with key "abc" calls openChatScreen(200, "abc").
     */
    private void performNextOperation() {
        final Intent intent = getIntent();
        if (intent != null) {
            String notificationType = intent.getStringExtra("notification_type");
            String notificationKey = intent.getStringExtra("key");
            if (notificationType == null)
                notificationType = "";
            if (notificationKey == null)
                notificationKey = "";

            // 200 = video call, 100 = audio call
            if (notificationType.equalsIgnoreCase("VIDEO_CALL")) {
                openChatScreen(200, notificationKey);
            } else if (notificationType.equalsIgnoreCase("AUDIO_CALL")) {
                openChatScreen(100, notificationKey);
            } else if (notificationType.equalsIgnoreCase("REMINDER")) {
                openDashboardScreen();
            } else {
                // The two-second delay keeps the splash layout on screen before the session check
                // runs init.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                init();
                            }
                        }, 2000
                );
            }

            // Notification id 0 is cancelled after every branch, including the delayed one, and
            // this runs right after the screen-opening call.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(0);

        } else {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            init();
                        }
                    }, 2000
            );
        }
    }

    /**
     * Returns true when the system would not show a rationale for either location permission. This
     * is called only after a denial, which is the case where the request can no longer be shown.
     */
    public boolean isLocationPermissionBlocked(Activity context) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        // Code 100 ties this request to the check in onRequestPermissionsResult and matches the
        // code used for the settings screen.
        if (isPermissionGranted(this, 100, true)) {
            moveForward();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // grantResults follows the order of the request array: index 0 is coarse and index 1 is
        // fine location. Both must be granted to continue. An interrupted request gives empty
        // arrays and nothing is done.
        if (grantResults.length < 2)
            return;
        if (requestCode == 100 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            moveForward();

        } else {
            // When a rationale can still be shown, no dialog appears here.
            if (isLocationPermissionBlocked(this)) {
                UIUtils.showAlert(this, getString(R.string.title_alert), getString(R.string.message_location_permission), getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettingsScreen();
                    }
                });
            }
        }
    }

    /**
     * Opens this app's details page in system settings. Request code 100 brings control back to
     * onActivityResult.
     */
    public void openSettingsScreen() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings page: go on if location is granted now, else ask again.
        if (requestCode == 100 && isPermissionGranted(this, 100, true)) {
            moveForward();
        }
    }
}
