/*
 * Stand-in for firebase-jobdispatcher's Google Play driver, which no registry serves. There is no
 * Play services scheduler here; the driver only carries the context that FirebaseJobDispatcher
 * runs its jobs with.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
