/*
 * Pushes the device's Firebase messaging token to the server whenever Firebase reports a new one.
 * onTokenRefresh reads the current token, skips null or empty values, and hands the token to
 * LoginScreenInteractor, which is given this service as its context.
 */
package com.norlelin.notification;

import android.util.Log;

import com.norlelin.intractors.LoginScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NorlelinInstanceIdService extends FirebaseInstanceIdService {

    private void updateServerWithFCMToken(String token) {
        Log.d("Token", token);
        // The response, auth-failure and failure callbacks are all empty, so the outcome of the
        // upload has no effect here.
        new LoginScreenInteractor(this).updateServerWithFCMToken(token, new InteractorResponseListener<String>() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onAuthFailure() {

            }

            @Override
            public void onFailure(String cause) {

            }
        });
    }

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken != null && !refreshedToken.isEmpty()) {
            Log.d("InstanceId", "Refreshed token: " + refreshedToken);
            updateServerWithFCMToken(refreshedToken);
        }
    }
}
