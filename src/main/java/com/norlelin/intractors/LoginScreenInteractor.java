package com.norlelin.intractors;

import android.content.Context;

import com.norlelin.constants.NetworkConstants;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.listener.NetworkResponseListener;
import com.norlelin.models.network.CountryCode;
import com.norlelin.services.network.NetworkCall;
import com.norlelin.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends login-screen requests and turns server replies into values for an
 * InteractorResponseListener. JSON parse errors are only printed and never reach onFailure.
 */
public class LoginScreenInteractor extends BaseInteractor {
    public LoginScreenInteractor(Context context) {
        super(context);
    }


    /**
     * Generates json to be sent in body of Post web request
     *
     * @param countryId   id of country of selected country
     * @param phoneNumber phone number in edit text
     * @param password    password ine edit text
     * @return json json object which is ready to be sent to server.
     */
    private JSONObject generateLoginJSON(String countryId, String phoneNumber, String password) {
        JSONObject jsonObject = new JSONObject();

        try {
            // The login body names this value "country_id", while the signup body sends its id
            // under "country_code".
            jsonObject.put("country_id", countryId);
            jsonObject.put("phone_number", phoneNumber);
            jsonObject.put("password", password);
            // A fixed hospital_id, sent as a string on every login whatever the arguments are.
            jsonObject.put("hospital_id", "20");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Checks form validation and returns accordingly in the listener.
     *
     * @param countryCode   country code from where user's country code will be detected
     * @param mobileNumber  Mobile Number entered by the User
     * @param password      password given in the Password Field
     * @param responseListener listener to which network call responds and uses for onFailure and onResponse.
     *
     */
    public void checkForFormValidations(String countryCode, String mobileNumber, String password, InteractorResponseListener responseListener){
        // Only the first failing check is reported, and emptiness is tested before format. An
        // empty password reports "Please enter password" even when the mobile number is also
        // invalid. All three strings must be non-null, since isEmpty is called on each. Success
        // calls onResponse with null.
        ValidationUtils validationUtils = new ValidationUtils();
        if(countryCode.isEmpty()){
            responseListener.onFailure("Please select country code");
        }
        else if(mobileNumber.isEmpty()){
            responseListener.onFailure("Please enter mobile number");
        }
        else if(password.isEmpty()){
            responseListener.onFailure("Please enter password");
        }
        else if(	!validationUtils.checkMobnoValidation(mobileNumber))			{
            responseListener.onFailure("Mobile number not valid");
        }
        else if(!validationUtils.checkPasswordValidation(password)){
            responseListener.onFailure("Password not valid");
        }
        else{
            responseListener.onResponse(null);
        }
    }


    /**
     * Fetches the country codes required for the application from the server. And Sends the
     * country code response back to the interface via Listener.
     *
     * @param responseListener listener to which network call responds and uses for onFailure and onResponse.
     */
    public void fetchCountryCodes(final InteractorResponseListener responseListener) {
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
                // A body that is not a JSON array gives an empty list through onResponse, not
                // onFailure. The list is in server order, so call sortCountryCodeList to order it.
                ArrayList<CountryCode> countryCodes = parseCountryList(response);
                responseListener.onResponse(countryCodes);
            }
        };
        NetworkCall.doGetRequest(context, NetworkConstants.URL_COUNTRY_LIST,null,false,listener);
    }


    /**
     * Generates the ArrayList<String> from the ArrayList<CountryCode> which we got from the parsing.
     *
     * @param countryCodes contains list of country code objects {id, country name, country code}
     *
     * @return ArrayList<String> of country codes
     */
    public ArrayList<String> generateCountryCodeList(ArrayList<CountryCode> countryCodes){
        ArrayList<String> countryCodeList = new ArrayList<>();
        // Output keeps input order and duplicates, so index i here matches index i in
        // countryCodes.
        for (CountryCode countryCode : countryCodes) {
            countryCodeList.add(countryCode.getCountryCode());
        }
        return countryCodeList;
    }


    /**
     * Extracts country code from the server json response.
     *
     * @param response the data that came from the server
     */
    private ArrayList<CountryCode> parseCountryList(String response) {
        ArrayList<CountryCode> countryCodeList = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonArray == null) {
            return countryCodeList;
        }

        // The loop stops at the first malformed entry and keeps the entries parsed before it. For
        // example, five entries where the third lacks "id" give a list of two.
        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject tempJson = jsonArray.getJSONObject(i);
                CountryCode countryCode = new CountryCode(tempJson.getInt("id"), tempJson.getString("country_name"), tempJson.getString("country_code"));
                countryCodeList.add(countryCode);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return countryCodeList;
    }


    /**
     * Sends the login request to the server.
     *
     * @param countryId    code of country as entered in the spinner in UI
     * @param phoneNumber  Mobile Number entered by the User
     * @param password     password given in the Password Field
     * @param responseListener listener which communicates with interface to control UI as per required
     */
    public void performLoginOperation(String countryId, String phoneNumber, String password, final InteractorResponseListener responseListener) {
        //Generate JSON
        JSONObject jsonObject = generateLoginJSON(countryId, phoneNumber, password);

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
                // Callers get an empty string, never null, when the body is not JSON or has no
                // session_id.
                String loginStatus = parseLoginStatus(response);
                responseListener.onResponse(loginStatus);
            }
        };

        NetworkCall.doPostRequest(context, NetworkConstants.URL_LOGIN, jsonObject, false, listener);
    }


    /**
     * Extracts login status data format out of server json response.
     *
     * @param response the data that came from the server
     */
    private String parseLoginStatus(String response) {
        JSONObject profileJson = null;
        String status =  "";

        try {
            profileJson = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (profileJson == null) {
            return status;
        }

        try {
            status = profileJson.getString("session_id");
        }catch (JSONException e){
            e.printStackTrace();
        }
        return status;
    }


    /**
     * Sorts the country codes list in ascending order
     *
     * @param countryCodeList js a list which contains list of country codes
     */
    public void sortCountryCodeList(ArrayList<CountryCode> countryCodeList){
        Collections.sort(countryCodeList, new Comparator<CountryCode>() {
            @Override
            public int compare(CountryCode cc1, CountryCode cc2) {
                // Every country code must parse as an int, or Integer.valueOf throws
                // NumberFormatException. Sorting is numeric, so "7" comes before "44", where
                // string order would put "44" first.
                return  Integer.valueOf(cc1.getCountryCode()) - Integer.valueOf(cc2.getCountryCode());
            }
        });
    }


    /**
     * Generates JSON of FCM registration ID.
     * @param fcmRegistrationId Firebase registration ID of the App. Must be received from Firebase.
     * @return JSONObject of the FCM registration ID
     */
    private JSONObject generateFCMUpdateJSON(String fcmRegistrationId){
        JSONObject jsonObject = new JSONObject();

        try {
            // The server receives the token under the key "gcm_token".
            jsonObject.put("gcm_token", fcmRegistrationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Sends the account's FCM registration ID to the server.
     *
     * @param fcmRegistrationId Firebase registration ID of the App. Must be received from Firebase.
     * @param responseListener listener which communicates with interface to control UI as per required
     */
    public void updateServerWithFCMToken(String fcmRegistrationId, final InteractorResponseListener responseListener){
        //Create json object to send to server
        JSONObject jsonObject = generateFCMUpdateJSON(fcmRegistrationId);

        //Send the json to server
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
                // The raw response body is forwarded without parsing.
                responseListener.onResponse(response);
            }
        };
        NetworkCall.doPostRequest(context, NetworkConstants.URL_FCM_UPDATE, jsonObject, true, listener);
    }
}
