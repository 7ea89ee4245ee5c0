package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.services.network.NetworkCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the entered OTP together with a user id for verification.
 */
public class VerifyOTPScreenInteractor extends BaseInteractor {
    public VerifyOTPScreenInteractor(Context context) {
        super(context);
    }


    /**
     * Generates json to be sent in body of Post web request
     * @param otp otp entered by the user
     * @param userId unique user ID provided to app
     * @return json json object which is ready to be sent to server.
     */
    private JSONObject generateVerifyOTPJSON(String otp, String userId){
        JSONObject jsonObject = new JSONObject();

        try {
            // Both values are sent as strings under the keys "otp" and "user_id".
            jsonObject.put("otp", otp);
            jsonObject.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Sends the otp to the server
     *
     * @param otp otp entered by the user
     * @param userId unique user ID provided to app
     * @param responseListener listener which communicates with interface to control UI as per required
     */
    public void performSignupOperation(String otp, String userId, final InteractorResponseListener responseListener){
        //Generate Json Object
        JSONObject jsonObject = generateVerifyOTPJSON(otp, userId);

        //Send the json to the server
        NetworkResponseListener listener = new NetworkResponseListener() {
            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }

            @Override
            public void onFailure(String error) {
                responseListener.onFailure(error);
            }

            @Override
            public void onResponse(String response) {
                // The reply body is discarded and success is reported with null. Callers learn
                // only that the request succeeded.
                responseListener.onResponse(null);
            }
        };

        NetworkCall.doPostRequest(context, NetworkConstants.URL_VERIFY_OTP, jsonObject, false, listener);
    }
}
