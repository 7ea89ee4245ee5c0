/*
 * Turns incoming Firebase data messages into app actions. onMessageReceived passes a non-empty
 * data map to fetchData, which reads notification_type: VIDEO_CALL or AUDIO_CALL, in any letter
 * case, starts CallActivity at once, and REMINDER posts a system notification that opens
 * SplashScreen when tapped. Both paths copy notification_type and key from the payload into intent
 * extras. A notification payload is only logged.
 */
package com.norlelin.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norlelin.NorlelinApplication;
import com.norlelin.activities.SplashScreen;
import com.norlelin.norlelin.R;
import com.norlelin.rmcchat.activities.CallActivity;
import com.norlelin.rmcchat.activities.VideoCallActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NorlelinMessagingService extends FirebaseMessagingService {

    private final String TAG="Message";
    /**
     * Internal codes passed to showCalling and showNotification; showNotification uses them to
     * pick the sound and audio stream.
     */
    private final int NOTIFICATION_TYPE_CALL=1;
    private final int NOTIFICATION_TYPE_REMINDER=2;


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            fetchData(remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void fetchData(Map<String,String> data) {

        // A missing notification_type matches none of the types below, so the message is
        // dropped.
        String notification_type=data.get("notification_type");
        String subtitle=data.get("subtitle");
        String title=data.get("title");
        String key=data.get("key");

        // Calling equalsIgnoreCase on the literal keeps a null notification_type from throwing.
        if("VIDEO_CALL".equalsIgnoreCase(notification_type) || "AUDIO_CALL".equalsIgnoreCase(notification_type)){

            showCalling(NOTIFICATION_TYPE_CALL,title,subtitle,data);

        }

        else if("REMINDER".equalsIgnoreCase(notification_type)){

            showNotification(NOTIFICATION_TYPE_REMINDER,title,subtitle,data);

        }

    }


    /**
     * Sends to in-process receivers only, on action com.norlelin.fragments-chat, with extras CALL_ID
     * and CALL_TYPE.
     */
    private void informChatFragment(int type,String message){

        Intent intent = new Intent("com.norlelin.fragments-chat");
        // add data
        intent.putExtra("CALL_ID", message);
        intent.putExtra("CALL_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


    }


    private void showCalling(int type,String title,String subtitle,Map<String,String> data){


        // The application singleton's call handler is initialised before CallActivity is launched,
        // so its setup runs before the activity starts.
        NorlelinApplication.getInstance().initCallHandler();

        String notification_type=data.get("notification_type");
        String key=data.get("key");

        Intent intent = new Intent(getApplicationContext(), CallActivity.class);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; without it
        // Android refuses the launch with an exception.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification_type",notification_type);
        intent.putExtra("key",key);

        getApplicationContext().startActivity(intent);


    }


    private void showNotification(int type,String title,String subtitle,Map<String,String> data){


        String notification_type=data.get("notification_type");
        String key=data.get("key");



        Intent intent =  new Intent(this, VideoCallActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(subtitle);
        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(this, SplashScreen.class);


        notifyIntent.putExtra("notification_type",notification_type);
        notifyIntent.putExtra("key",key);

        // Adds the Intent that starts the Activity to the top of the stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The task stack holds only the SplashScreen intent, so tapping the notification opens
        // SplashScreen as the root of a new task.
        stackBuilder.addNextIntent(notifyIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each new reminder overwrite the extras of
        // the earlier pending intent instead of creating a second one.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT));


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Reminders use the default notification sound on the notification stream; any other type
        // gets the ringtone on the ring stream.
        if(type== NOTIFICATION_TYPE_REMINDER){
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),AudioManager.STREAM_NOTIFICATION);
        }
        else {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),AudioManager.STREAM_RING);

        }
        // The fixed id 0 makes each new notification replace one still shown, so only the latest
        // reminder stays visible.
        notificationManager.notify(0, mBuilder.build());


    }

    /**
     * Compares the package of the top running task's top activity with this app's package,
     * returning true only when they match, ignoring case.
     */
    public boolean checkActivityInForeground(){

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService (ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo .topActivity.getPackageName();
        if(!foregroundTaskPackageName.toString().equalsIgnoreCase(getApplicationContext().getPackageName().toString()))
            return false;
        else
            return true;

    }
}
