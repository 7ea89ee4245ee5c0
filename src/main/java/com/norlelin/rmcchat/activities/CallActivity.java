/*
 * Incoming-call screen that shows over the lock screen. onCreate fills the caller's name and photo
 * from intent extras and hands a video layout to the application's call handler. It then starts
 * the ringtone through BaseActivity and posts an ongoing notification. Accepting forwards
 * notification_type and key to SplashScreen and hides the ringer; the end buttons end the call
 * through NorlelinApplication and finish. HeadSetReceiver, registered on the first onResume and
 * unregistered in onDestroy, tracks headsetPlugged and the rl_headset prompt. The permission
 * helpers ask for missing call permissions and end the call on denial.
 */
package com.norlelin.rmcchat.activities;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norlelin.NorlelinApplication;
import com.norlelin.activities.SplashScreen;
import com.norlelin.norlelin.R;
import com.norlelin.fragments.ChatFragment;
import com.norlelin.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CallActivity extends BaseActivity {

    /**
     * Request code passed by grantPermission and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 4999;
    boolean headsetPlugged;

    @BindView(R.id.tv_caller)
    TextView tv_caller;

    @BindView(R.id.img_caller)
    ImageView img_caller;

    @BindView(R.id.rl_headset)
    RelativeLayout rl_headset;

    @BindView(R.id.localAudio)
    ImageButton mAudioBtn;

    @BindView(R.id.localVideo)
    ImageButton mVideoBtn;

    @BindView(R.id.cv_chat)
    RelativeLayout cv_chat;

    @BindView(R.id.img_chat)
    ImageView img_chat;

    ChatFragment chatFragment;

    private String notification_type = "";
    private String key = "";
    /**
     * Set false by grantPermission when any permission is missing, and set from the first grant
     * result in onRequestPermissionsResult.
     */
    public boolean ALL_PERMISSION_GRANTED;
    ImageView acceptButton;
    ImageView endCallButton;

    /**
     * Created on the first onResume only; the null check keeps later resumes from registering a
     * second receiver.
     */
    private HeadSetReceiver myReceiver;

    /*****************************
     * Init methods
     ********************************/

    public void initUi(){

    }

    private void initCallView(){
    }

    private class HeadSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                String message = "";
                // state is 0 for unplugged and 1 for plugged. Any other value, including the -1
                // default when the extra is absent, shows the rl_headset prompt. Unplugging clears
                // the flag but leaves the prompt as it is.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        headsetPlugged = false;
                        message = "Headset is unplugged";
                        break;
                    case 1:
                        headsetPlugged = true;
                        message = "Headset is plugged";

                        rl_headset.setVisibility(View.GONE);
                        break;
                    default:
                        rl_headset.setVisibility(View.VISIBLE);
                        headsetPlugged = false;
                        message = "I have no idea what the headset state is";
                }
                Log.d("HeadSEt", message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags go on the window before the content is set, so an incoming call wakes the
        // screen and appears over the keyguard.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ring);
        // Binding must precede setData, which writes to the bound tv_caller and img_caller.
        ButterKnife.bind(this);
        setData();

        chatFragment = new ChatFragment();


        acceptButton = (ImageView) findViewById(R.id.ll_call_accept);
        endCallButton = (ImageView) findViewById(R.id.ll_call_end);

        Intent intent = getIntent();

        // Either extra may be null; both are passed unchanged to SplashScreen on accept.
        notification_type = intent.getStringExtra("notification_type");

        key = intent.getStringExtra("key");

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCallAccept(notification_type,key);
            }
        });

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCallEnd();
            }
        });


        LinearLayout videoView = (LinearLayout) findViewById(R.id.ll_user_video);

        // Registers ll_user_video with the application's call handler before ringing starts.
        NorlelinApplication.getInstance().getCallHandler().setUserVideoView(videoView);

        // Also registers the end_call receiver, so that broadcast finishes this screen.
        startRinging();

        initCallView();

        showNotification();

    }


    public void setData(){

        // Only extras that are present are applied; otherwise the layout's defaults stay. Picasso
        // loads the photo asynchronously, showing the placeholder and cropping the result to a
        // circle.
        if (getIntent().hasExtra("name")){
            tv_caller.setText(getIntent().getStringExtra("name"));
        }

        if (getIntent().hasExtra("profile_pic")){
            Picasso
                    .with(CallActivity.this)
                    .load(getIntent().getStringExtra("profile_pic"))
                    .placeholder(R.drawable.img_profile_dummy)
                    .transform(new CircleTransform())
                    .into(img_caller);
        }

    }


    @Override
    protected void onDestroy() {

        // BaseActivity's onDestroy stops the ringtone and unregisters the end_call receiver. The
        // call is then ended through the application, so any route out of this screen ends it,
        // including the end_call broadcast.
        super.onDestroy();

        headsetPlugged = false;

        NorlelinApplication.getInstance().endCall();

        hideNotification();

        // myReceiver is the receiver that the first onResume registered.
        unregisterReceiver(myReceiver);


    }

    /**
     * Requests the runtime permissions needed for a call.
     */
    public void grantPermission() {

        // These five are checked together, and only the missing ones are requested.
        String[] perms = {Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS};

        grantPermission(perms);
    }

    /**
     * Requests those of the given permissions that are not granted yet.
     * @param permit
     */
    public void grantPermission(String[] permit) {
        // Before API 23 permissions come with the install, so nothing is requested and
        // ALL_PERMISSION_GRANTED is left as is.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        List<String> permissionsNeeded = new ArrayList<String>();

        // Collects only the missing permissions: with CAMERA alone missing, the request is
        // {CAMERA}.
        for (int i = 0; i < permit.length; i++) {
            if (checkSelfPermission(permit[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permit[i]);
                ALL_PERMISSION_GRANTED = false;

            }

        }
        String[] permission = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);

        // When every permission is already granted the array is empty and no request is made.
        if (permission != null && permission.length != 0) {
            requestPermissions(permission, REQUEST_CODE_ASK_PERMISSIONS);
        }

    }

    private void showNotification() {

        // Ongoing, so it cannot be swiped away; tapping it starts CallActivity through the
        // PendingIntent.
        Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(true)
                        .setContentTitle("Norlelin on going call")
                        .setContentText("Click here to get back to the call");

        Intent resultIntent = new Intent(this, CallActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

// Builds the notification and issues it.
        mNotifyMgr.notify(1985, mBuilder.build());
    }

    private void hideNotification(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the same id as showNotification, so it removes that notification.
        notificationManager.cancel(1985);
    }
    /*****************************
     * region ====All Button Click Methods====
     ********************************/
    public void hideChat(){

        img_chat.setImageResource(R.drawable.ic_chat);

        cv_chat.setVisibility(View.GONE);

    }

    @OnClick({R.id.cv_chat,R.id.img_chat})
    public void onClickChat(){

        img_chat.setImageResource(R.drawable.ic_chat);

        // Toggles the chat panel between visible and gone; the icon is reset either way.
        cv_chat.setVisibility(cv_chat.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

    }
    @OnClick(R.id.localVideo)
    public void onVideoSwitch() {
        // switchVideo's boolean result picks the icon: true shows video_icon, false no_video_icon.
        mVideoBtn.setImageResource(NorlelinApplication.getInstance().getCallHandler().switchVideo() ? R.drawable.video_icon : R.drawable.no_video_icon);
    }

    @OnClick(R.id.localAudio)
    public void onAudioSwitch() {

        // Same pattern: true from switchAudio shows the live mic icon, false the muted one.
        mAudioBtn.setImageResource(NorlelinApplication.getInstance().getCallHandler().switchAudio() ? R.drawable.mic_icon : R.drawable.muted_mic_icon);
    }

    @OnClick(R.id.camera_share)
    public void onClickSwapCamera(){
        NorlelinApplication.getInstance().getCallHandler().swapCamera();
    }

    @OnClick(R.id.end)
    public void onClickCallEnd(){
        // Stops the ringtone before finishing; onDestroy then calls endCall a second time.
        headsetPlugged = false;
        stopRinging();
        NorlelinApplication.getInstance().endCall();
        finish();

    }

    @OnClick(R.id.btnEndCall)
    public void onClickEndCall(){
        // Leaves stopping the ringtone to BaseActivity's onDestroy after finish.
        headsetPlugged = false;
        NorlelinApplication.getInstance().endCall();
        finish();
    }

    @OnClick(R.id.ok)
    public void onOkClick(){
        rl_headset.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the first result decides. For example, if grantPermission asked for
                // {CALL_PHONE, CAMERA} and only CALL_PHONE was granted, the flag becomes true and
                // no dialog shows.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Req Code", "- success - " + permissions);
                    ALL_PERMISSION_GRANTED = true;
                } else {
                    // Permission Denied
                    ALL_PERMISSION_GRANTED = false;
                    Log.e("Req Code", "- fail - " + permissions);

                    stopRinging();

                    // Not cancelable, so only OK closes it. OK ends the call through the
                    // application but does not finish this activity.
                    AlertDialog alertDialog = new AlertDialog.Builder(CallActivity.this)
                            .setTitle("Call will be disconnected")
                            .setMessage("You need to allow all the permissions for attending a call.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    NorlelinApplication.getInstance().endCall();

                                }
                            }).setCancelable(false)
                            .show();

                }
                break;
            default:
                break;
        }
    }

    public void onClickCallAccept(String notification_type,String key){

        // Hands notification_type and key to SplashScreen. hideRinger then hides the ring layout
        // and stops the tone, but this activity stays open. The application context starts
        // activities only in a new task.
        Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification_type",notification_type);
        intent.putExtra("key",key);
        getApplicationContext().startActivity(intent);
        hideRinger();
    }

    @Override
    public void onResume(){

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Because ACTION_HEADSET_PLUG is sticky, registration delivers the current headset state
        // at once.
        if (myReceiver == null) {
            myReceiver = new HeadSetReceiver();
            registerReceiver(myReceiver, filter);
        }

        super.onResume();

    }

}
