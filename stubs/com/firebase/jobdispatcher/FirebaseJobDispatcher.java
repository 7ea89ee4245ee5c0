/*
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher, which no registry serves. It runs
 * each scheduled job once in this process: on the main thread, right away, or, for a job with
 * Constraint.ON_ANY_NETWORK while the device is offline, when a CONNECTIVITY_ACTION broadcast
 * arrives with a network connected. Scheduling a tag again replaces a job of that tag that is
 * still waiting for the network.
 */
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private static final Map<String, BroadcastReceiver> WAITING = new HashMap<>();

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(final Job job) {
        stopWaiting(job.getTag());
        if (!job.needsNetwork() || isNetworkConnected()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runJob(job);
                }
            });
            return SCHEDULE_RESULT_SUCCESS;
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (isNetworkConnected() && stopWaiting(job.getTag()) == this) {
                    runJob(job);
                }
            }
        };
        synchronized (WAITING) {
            WAITING.put(job.getTag(), receiver);
        }
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return SCHEDULE_RESULT_SUCCESS;
    }

    /** Unregisters the receiver waiting for the network on behalf of tag, if any, and returns it. */
    private BroadcastReceiver stopWaiting(String tag) {
        BroadcastReceiver receiver;
        synchronized (WAITING) {
            receiver = WAITING.remove(tag);
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        return receiver;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private void runJob(Job job) {
        JobService service;
        try {
            service = job.getService().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + job.getService().getName(), e);
        }
        service.attach(context);
        service.onCreate();
        if (!service.onStartJob(job)) {
            service.onDestroy();
        }
    }
}
