/*
 * Drives the forgot-password flow for a mobile number. checkForFormValidations checks the country
 * code and number locally, forgotPasswordMobileNumberSubmit calls the forgot-password endpoint and
 * passes back the "otp" field of its reply, and verifyOTP posts the number with an OTP and hands
 * back the raw response. Network failures and auth failures are forwarded to the caller's listener
 * unchanged.
 */
package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.ValidationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordInteractor extends BaseInteractor {
    public ForgotPasswordInteractor(Context context) {
        super(context);
    }

    //region Helper Functions
    private JSONObject generateForgotPasswordVerifyOTPJSON(String mob_no, String otp) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile_number", mob_no);
            jsonObject.put("otp", otp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
    //endregion

    //region parser functions
    private String parseMobileNumberSubmitResponse(String data) {
        String otp = "";

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null)
            return otp;

        try {
            otp = jsonObject.getString("otp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return otp;
    }
    //endregion

    //region interface implementation
    public void checkForFormValidations(String countryCode, String mobileNumber, InteractorResponseListener listener) {
        // Checks run in order: empty country code, then empty number, then checkMobnoValidation;
        // the first failure's message goes to onFailure, and success calls onResponse(null). Both
        // strings must be non-null because isEmpty is called on them.
        String errorMessage = "";
        ValidationUtils validationUtils = new ValidationUtils();

        if (countryCode.isEmpty()) {
            errorMessage = "Please enter country code";
        } else if (mobileNumber.isEmpty()) {
            errorMessage = "Please enter mobile number";
        } else {
            boolean mobileNumberValid = validationUtils.checkMobnoValidation(mobileNumber);
            if (!mobileNumberValid) {
                errorMessage = "Mobile number not valid";
            } else {
                listener.onResponse(null);
                return;
            }
        }

        listener.onFailure(errorMessage);
    }

    public void forgotPasswordMobileNumberSubmit(String mobileNumber, String countryID, final InteractorResponseListener listener) {
        // This map is passed in the same argument slot that the other GET calls in these
        // interactors fill with query parameters.
        Map<String, String> headers = new HashMap<>();
        headers.put("mobile_number", mobileNumber);
        headers.put("country_id", countryID);

        NetworkCall.doGetRequest(context, NetworkConstants.URL_FORGOT_PASSWORD, headers, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(parseMobileNumberSubmitResponse(response));
            }

            @Override
            public void onFailure(String errorMessage) {
                listener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                listener.onAuthFailure();
            }
        });
    }

    public void verifyOTP(String mobileNumber, String otp, final InteractorResponseListener listener) {
        JSONObject jsonObject = generateForgotPasswordVerifyOTPJSON(mobileNumber, otp);

        // The raw response body is returned without parsing, so callers interpret the result
        // themselves.
        NetworkCall.doPostRequest(context, NetworkConstants.URL_FORGOT_PASSWORD_VERIFY, jsonObject, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }

            @Override
            public void onFailure(String errorMessage) {
                listener.onFailure(errorMessage);
            }

            @Override
            public void onAuthFailure() {
                listener.onAuthFailure();
            }
        });
    }
    //endregion
}
