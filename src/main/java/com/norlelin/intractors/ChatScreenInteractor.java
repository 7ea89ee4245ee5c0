/*
 * Wraps the call-related server endpoints: requesting an audio or video call, reading a call's
 * status, disconnecting it, and fetching call configuration. Each public method issues one GET,
 * turns a successful body into a small value through a parser, and forwards failure and
 * auth-failure callbacks unchanged. The status and disconnect methods take a call id as a string
 * and send it as the "call_id" query parameter. Parsers catch JSON errors, print them and fall
 * back to empty, zero or null values.
 */
package com.norlelin.intractors;

import android.content.Context;
import android.util.Log;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.services.network.NetworkCall;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatScreenInteractor extends BaseInteractor {

    public ChatScreenInteractor(Context context) {
        super(context);
    }

    //region parser functions
    private String parseCallConfigResponse(String data) {
        String apiKey = "";

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null)
            return apiKey;

        try {

            apiKey = jsonObject.getString("api_key");

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return apiKey;
    }

    /**
     * Returns {token, sessionId} in that order, or null only when the body is not a JSON object.
     * Missing keys still give an array: token is read first, so if it is absent neither value is
     * set and both stay "".
     */
    private String[] parseCallStatusResponse(String data) {

        String sessionId = "";
        String token = "";

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Callers must null-check the result before indexing it.
        if (jsonObject == null)
            return null;

        try {
            token = jsonObject.getString("call_patient_token");
            sessionId = jsonObject.getString("call_session");

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return new String[]{token, sessionId};
    }

    /**
     * Returns the integer "call_id" as a decimal string; an unparsable body or missing key yields
     * "0".
     */
    private String parseRequestCallResponse(String data) {
        int callId = 0;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null)
            return String.valueOf(callId);

        try {

            callId = jsonObject.getInt("call_id");

        } catch (JSONException e) {
            e.printStackTrace();

        }
        String call_id_String = String.valueOf(callId);
        return call_id_String;
    }
    //endregion

    //region interface implementation
    public void performDisconnectCall(String callId, final InteractorResponseListener responseListener) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("call_id", callId);
        NetworkCall.doGetRequest(context, NetworkConstants.URL_DISCONNECT_CALL, queryParams, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                responseListener.onResponse(parseCallStatusResponse(response));
            }

            @Override
            public void onFailure(String errorMessage) {
                // Logs under the tag "Failure" before forwarding; retrieveCallStatus does the
                // same, the request and config methods do not.
                Log.e("Failure", errorMessage);
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });
    }

    public void requestForAudioCall(final InteractorResponseListener responseListener) {
        Map<String, String> queryParams = new HashMap<>();
        // The only difference from requestForVideoCall is this call_mode value, "AUDIO".
        queryParams.put("call_mode", "AUDIO");
        NetworkCall.doGetRequest(context, NetworkConstants.URL_REQUEST_CALL, queryParams, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                // Delivers the new call id as a String, "0" when parsing fails.
                responseListener.onResponse(parseRequestCallResponse(response));
            }

            @Override
            public void onFailure(String errorMessage) {
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });
    }

    /**
     * Same flow as requestForAudioCall with call_mode set to "VIDEO".
     */
    public void requestForVideoCall(final InteractorResponseListener responseListener) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("call_mode", "VIDEO");
        NetworkCall.doGetRequest(context, NetworkConstants.URL_REQUEST_CALL, queryParams, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                responseListener.onResponse(parseRequestCallResponse(response));
            }

            @Override
            public void onFailure(String errorMessage) {
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });
    }


    public void retrieveCallConfig(final InteractorResponseListener responseListener) {
        // No query parameters are sent; the map argument is null.
        NetworkCall.doGetRequest(context, NetworkConstants.URL_CALL_CONFIG, null, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                responseListener.onResponse(parseCallConfigResponse(response));
            }

            @Override
            public void onFailure(String errorMessage) {
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });
    }

    /**
     * callId is sent unchanged as the call_id query parameter; a success delivers {token,
     * sessionId} or null, the same shape as performDisconnectCall.
     */
    public void retrieveCallStatus(String callId, final InteractorResponseListener responseListener) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("call_id", callId);
        NetworkCall.doGetRequest(context, NetworkConstants.URL_CALL_STATUS, queryParams, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                responseListener.onResponse(parseCallStatusResponse(response));
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e("Failure", errorMessage);
                responseListener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                responseListener.onAuthFailure();
            }
        });
    }
    //endregion
}
