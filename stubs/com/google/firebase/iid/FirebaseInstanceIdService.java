/*
 * Stand-in for the Firebase Instance ID SDK's token service, which no registry serves. Starting
 * the service (as the SDK's token events would) runs onTokenRefresh once; the subclass reads the
 * token from FirebaseInstanceId.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
