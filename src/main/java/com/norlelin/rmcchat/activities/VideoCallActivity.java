/*
 * Runs a video call along the same lines as the audio one, but needs both CAMERA and RECORD_AUDIO
 * and gives ChatService the publisher and subscriber FrameLayouts. onCreate requests the pair with
 * code 100 and calls init at once if both are granted. Otherwise init waits until
 * onRequestPermissionsResult sees both granted, and a still-missing, blocked permission leads to
 * an alert pointing to settings. Lifecycle callbacks forward to the session once init has run.
 * Ending the call ends it locally, then disconnects call_id on the server.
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
import android.widget.FrameLayout;

import com.norlelin.norlelin.R;
import com.norlelin.intractors.ChatScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.rmcchat.Constants;
import com.norlelin.rmcchat.services.ChatService;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

public class VideoCallActivity extends BaseCallActivity implements View.OnClickListener {

    private ChatService chatService;
    /**
     * Call id from the intent for the disconnect request; empty until init runs.
     */
    private String call_id = "";

    private void init() {
        // Both containers come from activity_videocall and must reach ChatService before the
        // session is initialized.
        FrameLayout publisherContainer = (FrameLayout) findViewById(R.id.publisher_container);
        FrameLayout subscriberContainer = (FrameLayout) findViewById(R.id.subscriber_container);

        chatService = ChatService.getInstance(VideoCallActivity.this);
        chatService.provideContext(publisherContainer, subscriberContainer);
        Intent intent = getIntent();
        if (intent != null) {
            String KEY_APIKEY = intent.getStringExtra(Constants.KEY_INTENT_APIKEY);
            String KEY_TOKEN = intent.getStringExtra(Constants.KEY_INTENT_TOKEN);
            String KEY_SESSIONID = intent.getStringExtra(Constants.KEY_INTENT_SESSIONID);
            call_id = intent.getStringExtra(Constants.KEY_INTENT_CALLID);

            // Arguments go in the order API key, session id, token, unlike the order in which they
            // are read.
            chatService.initializeSession(KEY_APIKEY, KEY_SESSIONID, KEY_TOKEN);
        }
    }

    /**
     * Checks one permission without requesting it; onRequestPermissionsResult uses this and the
     * audio check to pick which alert to show. Below API 23 the answer is true.
     */
    public static boolean isCameraPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission","Permission is revoked");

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

    /**
     * Same check for RECORD_AUDIO, used after a denial to choose the audio alert.
     */
    public static boolean isAudioPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission","Permission is revoked");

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

    /**
     * If either permission is missing and showDialog is set, both are requested together under
     * requestCode, so results arrive as CAMERA then RECORD_AUDIO. The context must then be an
     * Activity.
     */
    public static boolean isPermissionGranted(Context context,int requestCode,boolean showDialog) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission","Permission is revoked");

                if (showDialog)
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO}, requestCode);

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

    /**
     * Closes the call screen; reached from a successful server disconnect and from onDisconnect.
     */
    private void onDisconnectCallSuccess() {
        this.finish();
    }

    private void performEndCallOperation() {

        // Without init there is no session, so nothing is ended, no server disconnect is sent and
        // the activity stays open.
        if (chatService == null) {
            return;
        }

        chatService.endCall();

        ChatScreenInteractor chatScreenInteractor = new ChatScreenInteractor(VideoCallActivity.this);

        // Success finishes the activity; failure and auth failure are moved to the UI thread to
        // show an alert or log out.
        chatScreenInteractor.performDisconnectCall(call_id, new InteractorResponseListener() {
            @Override
            public void onResponse(Object object) {
                onDisconnectCallSuccess();
            }

            @Override
            public void onFailure(final String s) {
                VideoCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showErrorAlert(VideoCallActivity.this, s);
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                VideoCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(VideoCallActivity.this);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the end button is routed here.
        switch (view.getId()) {
            case R.id.end_videocall_button:
                performEndCallOperation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocall);
        Button endCallButton = (Button) findViewById(R.id.end_videocall_button);

        endCallButton.setOnClickListener(this);

        // 100 is the request code that onRequestPermissionsResult tests for.
        if (isPermissionGranted(VideoCallActivity.this,100,true)) {
            init();
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects only when init has created the session.
        super.onDestroy();
        if (chatService != null) {
            chatService.sessionDisconnect();
        }
    }

    /**
     * Finishes the same way a successful server disconnect does.
     */
    @Override
    public void onDisconnect() {
        onDisconnectCallSuccess();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause and resume are forwarded only after init has set chatService.
        if (chatService != null) {
            chatService.sessionPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results are empty when the request was interrupted
        if (requestCode == 100 && grantResults.length > 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            init();
        }
        else if (!isCameraPermissionGranted(VideoCallActivity.this) && isCameraPermissionBlocked(VideoCallActivity.this)) {
            UIUtils.showAlert(VideoCallActivity.this,getString(R.string.title_alert),getString(R.string.message_camera_permission),
                    getString(R.string.action_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openSettingsScreen();
                        }
                    });
        }
        else if (!isAudioPermissionGranted(VideoCallActivity.this) && isAudioPermissionBlocked(VideoCallActivity.this)) {
            UIUtils.showAlert(VideoCallActivity.this,getString(R.string.title_alert),getString(R.string.message_audio_permission),
                    getString(R.string.action_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openSettingsScreen();
                        }
                    });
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
