/*
 * Validates a new password pair and changes the password on the server through two chained
 * requests. performChangePassword checks that both entries match, fetchMobileNumberAndCountryCode
 * reads the enrollment details to get the account's phone number, and
 * performChangePasswordWithMobNo posts that number with the new password. Network failures and
 * auth failures at either step go straight to the caller's listener, and only the final POST's raw
 * body reaches onResponse. checkForFormValidations is a separate synchronous check that reports
 * through the same listener interface.
 */
package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordInteractor extends BaseInteractor {

    public ChangePasswordInteractor(Context context) {
        super(context);
    }

    //region helper functions

    private void fetchMobileNumberAndCountryCode(final String password, final InteractorResponseListener responseListener) {
        NetworkCall.doGetRequest(context, NetworkConstants.URL_ENROLLMENT_DETAILS, null, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                String mobileNumber = parseEnrollmentDetails(response);
                performChangePasswordWithMobNo(mobileNumber, password, responseListener);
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
     * Builds a body holding only "new_password"; a JSONException from put is printed and the
     * object is still returned as built so far.
     */
    private JSONObject generatePasswordChangeJSON(final String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("new_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private JSONObject generatePasswordChangeWithMobNoJSON(String mobileNumber, final String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile_number", mobileNumber);
            jsonObject.put("new_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Reads patient_profile.phone_number; returns "" when the body is not JSON or either the outer
     * object or the inner field is missing.
     */
    private String parseEnrollmentDetails(String data) {
        String mobileNumber = "";

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null)
            return mobileNumber;

        try {
            JSONObject patientProfileObject = jsonObject.getJSONObject("patient_profile");
            mobileNumber = patientProfileObject.getString("phone_number");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mobileNumber;
    }

    /**
     * Posts the same body to the same endpoint as performChangePasswordWithMobNo and relays the
     * three outcomes unchanged.
     */
    private void sendDetailsToServer(String mobileNumber, String password, final InteractorResponseListener responseListener) {
        JSONObject jsonObject = generatePasswordChangeWithMobNoJSON(mobileNumber, password);
        NetworkCall.doPostRequest(context, NetworkConstants.URL_CHANGE_PASSWORD, jsonObject, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                responseListener.onResponse(response);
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
    //endregion

    //region interface implementation
    public void checkForFormValidations(String password, String confirmPassword, InteractorResponseListener responseListener) {

        String errorMessage = "";
        ValidationUtils validationUtils = new ValidationUtils();

        if (password.isEmpty() || confirmPassword.isEmpty()) {
            errorMessage = "Please enter password";
        } else if (!password.equals(confirmPassword)) {
            errorMessage = "Your password and confirm password do not match.";
        } else {
            boolean passwordValid = validationUtils.checkPasswordValidation(password)
                    && validationUtils.checkPasswordValidation(confirmPassword);
            if (!passwordValid) {
                errorMessage = "Password not valid";
            } else {
                // Success is signalled with a null payload, so the listener must not dereference
                // it.
                responseListener.onResponse(null);
                return;
            }
        }

        // Reached only when one of the three checks has set errorMessage.
        responseListener.onFailure(errorMessage);
    }

    /**
     * Plain case-sensitive equality; password must be non-null.
     */
    public boolean validatePasswords(String password, String confirmPassword) {
        return password.equals(confirmPassword);
    }

    /**
     * A mismatch stops here with onFailure before any network call; otherwise the lookup-then-post
     * chain starts.
     */
    public void performChangePassword(String password, String confirmPassword, InteractorResponseListener responseListener) {
        String passwordEntered = "";
        if (validatePasswords(password, confirmPassword)) {
            passwordEntered = password;
        } else {
            responseListener.onFailure("Your password and confirm password do not match.");
            return;
        }
        fetchMobileNumberAndCountryCode(passwordEntered, responseListener);
    }

    /**
     * Sends mobile_number and new_password to the change-password endpoint and hands the raw
     * response body to onResponse; failures pass through unchanged.
     */
    public void performChangePasswordWithMobNo(final String mobileNumber, final String password, final InteractorResponseListener responseListener) {
        JSONObject jsonObject = generatePasswordChangeWithMobNoJSON(mobileNumber, password);
        NetworkCall.doPostRequest(context, NetworkConstants.URL_CHANGE_PASSWORD, jsonObject, true, new NetworkResponseListener() {
            @Override
            public void onResponse(String response) {
                responseListener.onResponse(response);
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
    //endregion
}
