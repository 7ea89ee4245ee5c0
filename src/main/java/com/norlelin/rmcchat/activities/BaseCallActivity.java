package com.norlelin.rmcchat.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the audio and video call screens. ChatService tells the screen through onDisconnect
 * when the call session is gone; the permission helpers decide when only the system settings can
 * still grant a permission.
 */
public abstract class BaseCallActivity extends AppCompatActivity {

    /** The call session ended (disconnected or the other side left); the screen closes itself. */
    public abstract void onDisconnect();

    /** Opens this app's page in the system settings, where a blocked permission can be granted. */
    public void openSettingsScreen() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 100);
    }

    /** After a denial, no rationale for RECORD_AUDIO means "don't ask again". */
    public boolean isAudioPermissionBlocked(Activity activity) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
    }

    /** After a denial, no rationale for CAMERA means "don't ask again". */
    public boolean isCameraPermissionBlocked(Activity activity) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }
}
