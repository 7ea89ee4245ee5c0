/*
 * Runs an audio-only call. onCreate wires the end button and checks RECORD_AUDIO. Once it is
 * granted, either at once or in onRequestPermissionsResult, init takes the shared ChatService and
 * starts a session from the API key, session id and token in the launching intent. onPause,
 * onResume and onDestroy forward to the session only after init has set chatService. Ending the
 * call stops it in ChatService, then asks ChatScreenInteractor to disconnect call_id; that
 * success, or onDisconnect, finishes the activity.
 */
package com.norlelin.rmcchat.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norlelin.norlelin.R;
import com.norlelin.intractors.ChatScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.rmcchat.Constants;
import com.norlelin.rmcchat.services.ChatService;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

public class AudioCallActivity extends BaseCallActivity implements View.OnClickListener {

    private ChatService chatService;
    /**
     * Call id from the launching intent, sent with the disconnect request. It stays empty if init
     * never ran, and getStringExtra gives null when the extra is missing.
     */
    private String call_id="";

    private void init() {
        chatService = ChatService.getInstance(AudioCallActivity.this);
        // Both view containers are null here, where the video activity passes its publisher and
        // subscriber layouts.
        chatService.provideContext(null, null);
        Intent intent = getIntent();
        if (intent != null) {
            String KEY_APIKEY = intent.getStringExtra(Constants.KEY_INTENT_APIKEY);
            String KEY_TOKEN = intent.getStringExtra(Constants.KEY_INTENT_TOKEN);
            String KEY_SESSIONID = intent.getStringExtra(Constants.KEY_INTENT_SESSIONID);
            call_id = intent.getStringExtra(Constants.KEY_INTENT_CALLID);
            chatService.initializeSession(KEY_APIKEY, KEY_SESSIONID, KEY_TOKEN);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the answer is true. Otherwise a missing
     * RECORD_AUDIO gives false. When showDialog is set, it also starts a request whose answer
     * arrives in onRequestPermissionsResult under requestCode, and context must then be an
     * Activity or the cast throws.
     */
    public static boolean isPermissionGranted(Context context,int requestCode,boolean showDialog) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission","Permission is revoked");

                if (showDialog)
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);

                return false;
            } else {
                Log.v("Permission","Permission is granted");
                return true;
            }
        } else {
            Log.v("Permission","Permission is granted");
            return true;
        }
    }

    private void onDisconnectCallSuccess() {
        this.finish();
    }

    /**
     * The local call is ended first if init ran, and the server disconnect is sent either way.
     * Failure and auth failure are posted to the UI thread before showing an alert or logging out;
     * on failure the activity stays open.
     */
    private void performEndCallOperation() {
        if (chatService != null) {
            chatService.endCall();
        }

        ChatScreenInteractor chatScreenInteractor = new ChatScreenInteractor(AudioCallActivity.this);

        chatScreenInteractor.performDisconnectCall(call_id,new InteractorResponseListener() {
            @Override
            public void onResponse(Object object) {
                onDisconnectCallSuccess();
            }

            @Override
            public void onFailure(final String s) {
                AudioCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showErrorAlert(AudioCallActivity.this, s);
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                AudioCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(AudioCallActivity.this);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.end_audiocall_button:
                performEndCallOperation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audiocall);
        Button endCallButton = (Button) findViewById(R.id.end_audiocall_button);

        endCallButton.setOnClickListener(this);

        // The first check requests the permission when it is missing; the second only re-checks
        // without asking. If isAudioPermissionBlocked also reports true, an alert sends the user
        // to the settings screen; otherwise init waits for the request result.
        if (isPermissionGranted(AudioCallActivity.this,Constants.CALL_TYPE_AUDIO,true)) {
            init();
        }
        else if (!isPermissionGranted(AudioCallActivity.this,Constants.CALL_TYPE_AUDIO,false)) {
            if (isAudioPermissionBlocked(AudioCallActivity.this)) {
                UIUtils.showAlert(AudioCallActivity.this,getString(R.string.title_alert),getString(R.string.message_audio_permission),
                        getString(R.string.action_ok),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openSettingsScreen();
                            }
                        });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects the session only when init has run; otherwise chatService is still null.
        super.onDestroy();
        if (chatService != null) {
            chatService.sessionDisconnect();
        }
    }

    /**
     * Overrides the base class hook and finishes the same way a successful server disconnect does.
     */
    @Override
    public void onDisconnect() {
        onDisconnectCallSuccess();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (chatService != null) {
            chatService.sessionPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only CALL_TYPE_AUDIO is handled; that request asked for RECORD_AUDIO alone, so
        // grantResults[0] is that permission.
        switch (requestCode) {
            case Constants.CALL_TYPE_AUDIO: {
                // The results are empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatService != null) {
            chatService.sessionResume();
        }
    }
}
