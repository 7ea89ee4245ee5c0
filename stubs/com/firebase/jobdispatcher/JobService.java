/*
 * Stand-in for firebase-jobdispatcher's JobService, which no registry serves. The stand-in
 * FirebaseJobDispatcher creates the service itself, attaches the application context and calls
 * onCreate and onStartJob on the main thread.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Returns true while work is still going on after the method returns. */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    void attach(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
