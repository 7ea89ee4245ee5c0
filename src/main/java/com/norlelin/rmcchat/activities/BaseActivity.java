/*
 * Base activity that plays the default ringtone and finishes when an end_call broadcast arrives.
 * startRinging registers callEndReceiver and starts a MediaPlayer, and stopRinging releases the
 * player. onDestroy does both cleanups, unregistering only when callEndRegistered shows a
 * registration.
 */
package com.norlelin.rmcchat.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.norlelin.norlelin.R;

public class BaseActivity extends AppCompatActivity {

    public static String ACTION_END_CALL = "end_call";

    private MediaPlayer mp;

    private boolean callEndRegistered;

    public void hideRinger(){
        // Needs a layout with R.id.rl_call; the end_call receiver stays registered.
        findViewById(R.id.rl_call).setVisibility(View.GONE);

        stopRinging();
    }

    BroadcastReceiver callEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            stopRinging();

            finish();
        }
    };
    /*****************************
     * Call Receiver
     ********************************/

    public void registerCallEndReciver(){
        registerReceiver(callEndReceiver,new IntentFilter(ACTION_END_CALL));
        callEndRegistered = true;
    }

    public void startRinging(){

        registerCallEndReciver();

        // MediaPlayer.create returns null when the ringtone cannot be prepared, so ringing is then
        // skipped.
        mp = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);

        if (mp != null)
            mp.start();
    }

    public void stopRinging(){
        if (mp != null) {
            mp.stop();
            mp.release();
            // Clearing the reference makes a second call do nothing, such as the one from
            // onDestroy after hideRinger.
            mp = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        // Unregistering a receiver that was never registered throws, hence the flag check.
        if (callEndRegistered)
            unRegisterCallEndReciver();
        super.onDestroy();
    }

    public void unRegisterCallEndReciver(){

        if (callEndReceiver != null){
            unregisterReceiver(callEndReceiver);
            callEndRegistered = false;
        }

    }

}
