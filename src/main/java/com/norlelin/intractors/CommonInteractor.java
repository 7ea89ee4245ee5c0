/*
 * Fetches the enrollment record and hands the caller its id and medical profile URL.
 * fetchEnrollmentDetails sends the GET and parseEnrollmentDetails reduces the body to a
 * two-element array. A null from the parser becomes an onFailure with a fixed message instead of a
 * null payload.
 */
package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.services.network.NetworkCall;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonInteractor extends BaseInteractor {


    public CommonInteractor(Context context) {
        super(context);
    }

    //region parser functions
    private String[] parseEnrollmentDetails(String data) {

        String enrollmentId = "";
        String medicalProfileURL = "";

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null)
            return null;

        try {
            enrollmentId = jsonObject.getString("enrollment_id");
            medicalProfileURL = jsonObject.getString("medical_profile_url");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;

        }

        return new String[]{enrollmentId, medicalProfileURL};
    }
    //endregion

    //region interface implementation
    public void fetchEnrollmentDetails(final InteractorResponseListener responseListener) {
        NetworkCall.doGetRequest(context, NetworkConstants.URL_ENROLLMENT_DETAILS, null, true, new NetworkResponseListener() {

            @Override
            public void onResponse(String response) {
                // A null result means the response could not be used; turning it into onFailure
                // means onResponse only receives a full array.
                String[] enrollmentDetails = parseEnrollmentDetails(response);
                if (enrollmentDetails == null) {
                    responseListener.onFailure("Invalid enrollment details response");
                    return;
                }
                responseListener.onResponse(enrollmentDetails);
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

    public void makeDecisionForScreenTraversal() {

    }

    //endregion
}
