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
 * Validates the signup form, fetches country codes and sends the signup request. Country code
 * parsing and sorting behave the same as on the login screen.
 */
public class SignupScreenInteractor extends BaseInteractor {
    public SignupScreenInteractor(Context context){
        super(context);
    }

    /**
     * Generates json to be sent in body of Post web request
     *
     * @param patientName     name of the user
     * @param countryCodeID   id of country of selected country
     * @param phoneNumber phone number in edit text
     * @param emailId         email id given in edit text
     * @param password        password ine edit text
     * @return json json object which is ready to be sent to server.
     */
    private JSONObject generateSignupJSON(String patientName, String countryCodeID, String phoneNumber, String emailId, String password){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name", patientName);
            jsonObject.put("password", password);
            // The id goes under "country_code" here, while the login body names its country value
            // "country_id".
            jsonObject.put("country_code", countryCodeID);
            jsonObject.put("number", phoneNumber);
            jsonObject.put("email", emailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Checks form validation and returns accordingly in the listener.
     *
     * @param countryCode   country code from where user's country code will be detected
     * @param patientName  Name entered by the User
     * @param emailId      Email entered by the User
     * @param mobileNumber mobile number entered by the User
     * @param responsePassword password given in the Password Field
     *
     */
    public void checkForFormValidations(String countryCode, String patientName, String emailId,
                                        String mobileNumber, String responsePassword,
                                        String confirmPassword, InteractorResponseListener responseListener){
        // Checks run in a fixed order and only the first failure is reported. The order is
        // presence of name, country, mobile and password, then email, mobile and name format, then
        // the confirmation checks. Every string must be non-null, but emailId may be empty.
        ValidationUtils validationUtils = new ValidationUtils();
        if(patientName.isEmpty()){
            responseListener.onFailure("Please enter name");
        }
        else if(countryCode.isEmpty()){
            responseListener.onFailure("Please select country code");
        }
        else if(mobileNumber.isEmpty()){
            responseListener.onFailure("Please enter mobile number");
        }
        else if(responsePassword.isEmpty()){
            responseListener.onFailure("Please enter password");
        }
        else if(!emailId.isEmpty() && !validationUtils.checkEmailValidation(emailId)){
            responseListener.onFailure("Email not valid");
        }else if(!validationUtils.checkMobnoValidation(mobileNumber))			{
            responseListener.onFailure("Mobile number not valid");
        }
        else if(!validationUtils.checkNameValidation(patientName)){
            responseListener.onFailure("Name not valid");
        }
        else if(!responsePassword.isEmpty()){
            if(confirmPassword.isEmpty()){
                responseListener.onFailure("Please enter password for confirmation");
            }
            else if(!validationUtils.checkPasswordValidation(responsePassword)){
                responseListener.onFailure("Password not valid");
            }
            else if(!validationUtils.checkPasswordValidation(confirmPassword)){
                responseListener.onFailure("Confirmation Password not valid");
            }
            else if(!responsePassword.equals(confirmPassword)){
                responseListener.onFailure("Your password and confirm password do not match.");
            }
            else{
                // Success passes null, since there is no value to return.
                responseListener.onResponse(null);
            }
        }
        else{
            responseListener.onFailure("Please enter password");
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
                // onFailure.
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

        // The loop stops at the first malformed entry and keeps the entries before it. For
        // example, four entries with a bad second one give a list of one.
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
     * Makes changes to server data as per the account created.
     *
     * @param patientName     name of the user
     * @param countryCodeID   id of country of selected country
     * @param phoneNumber phone number in edit text
     * @param emailId         email id given in edit text
     * @param password        password ine edit text
     * @param responseListener listener which communicates with interface to control UI as per required
     */
    public void performSignupOperation(String patientName, String countryCodeID, String phoneNumber, String emailId, String password, final InteractorResponseListener responseListener){
        //Generate JSON
        JSONObject signupJSON = generateSignupJSON(patientName, countryCodeID, phoneNumber, emailId, password);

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
                // user_id is the only value kept from the reply. It is an empty string, never
                // null, when the body is not JSON or lacks the key.
                String userId = parseSignupStatus(response);
                responseListener.onResponse(userId);
            }
        };

        NetworkCall.doPostRequest(context, NetworkConstants.URL_SIGNUP, signupJSON, false, listener);
    }

    /**
     * Extracts signup status data format out of server json response.
     *
     * @param response the data that came from the server
     */
    private String parseSignupStatus(String response){
        JSONObject profileJson = null;
        String status = "";

        try {
            profileJson = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(profileJson == null){
            return status;
        }
        try {
            status = profileJson.getString("user_id");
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
                // Codes must parse as ints, or NumberFormatException is thrown. Ordering is
                // numeric, so "7" sorts before "44".
                return  Integer.valueOf(cc1.getCountryCode()) - Integer.valueOf(cc2.getCountryCode());
            }
        });
    }
}
