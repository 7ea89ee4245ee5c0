/*
 * Collects the details for a new account, lets the user pick a country code, checks the form
 * through SignupScreenInteractor and submits it, then opens VerifyMobileScreen with what was
 * entered. onCreate starts loading the country codes: first from shared preferences, otherwise
 * from the network, in which case the result is cached. Tapping the sign-up button runs
 * performSignUpOperation, which shows a loader and validates. On success it chains into signUp and
 * then performSignupSuccessOperation. country_id is state shared by the country picker,
 * onItemSelected, the sign-up call and the next screen's extras. Each failure callback hides the
 * loader on the UI thread and shows an error alert; an auth failure logs out.
 */
package com.norlelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.intractors.SignupScreenInteractor;
import com.norlelin.listener.ActivityUIResponseListener;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.models.network.CountryCode;
import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SignUpScreen extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener {


    private EditText signup_mobileNumber;
    private EditText signup_password;
    private EditText signup_password_confirm;
    private TextView country_code;
    private EditText signup_email;
    private EditText signup_name;
    /**
     * Starts empty and is set only by the country picker callback or by onItemSelected; it is
     * passed unchanged to validation, sign-up and the next screen.
     */
    private String country_id = "";

    /**
     * Returned by getTypeFaces; init creates it empty, so this screen registers no font entries.
     */
    private Map<Integer, NorlelinFonts> typefaceHashMap;
    /**
     * Stays null until country codes are loaded; openCountryCodeList treats null as "not loaded
     * yet".
     */
    private ArrayList<CountryCode> countryCodeArrayList;

    private void openCountryCodeList() {
        // The keyboard is hidden first so it does not cover the option list.
        hideSoftKeyboard();
        if (countryCodeArrayList == null) {
            // If the list is not loaded yet, this tap only starts a retrieval and shows nothing; a
            // later tap opens the list once it is available.
            performCountryCodeRetreival();
        } else {
            UIUtils.createCountryCodeOption(this, countryCodeArrayList, new ActivityUIResponseListener<CountryCode>() {
                @Override
                public void result(CountryCode countryCode) {
                    // The id is stored as a string and the code is shown with a plus sign, so a
                    // country code of 44 is displayed as "+44".
                    country_id = String.valueOf(countryCode.getId());
                    country_code.setText("+" + countryCode.getCountryCode());
                }
            });
        }
    }

    private void openLoginScreen() {
        startActivity(new Intent(this, LoginScreen.class));
        // finish() removes sign-up from the back stack, so going back from login does not return
        // here.
        finish();
    }

    private void openPrivacyScreen() {
        AppUtils.openExternalLinks(this, "https://www.company.example/privacy");
    }

    private void updateUI() {

    }

    private void performCountryCodeRetreival() {
        SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
        ArrayList<CountryCode> countryCodes = sharedPreferenceUtils.getCountryCodeList(this);

        // A cached, non-empty list is used directly with no network call; a null or empty cache
        // falls through to a fetch.
        if ((countryCodes != null) && (countryCodes.size() > 0)) {
            countryCodeArrayList = countryCodes;
            return;
        }

        SignupScreenInteractor signupScreenInteractor = new SignupScreenInteractor(this);
        signupScreenInteractor.fetchCountryCodes(new InteractorResponseListener<ArrayList<CountryCode>>() {
            @Override
            public void onResponse(ArrayList<CountryCode> response) {
                /** Store the fetched country codes locally */
                SharedPreferenceUtils sharedPreferenceUtils = new SharedPreferenceUtils();
                // The response is cached first, so later retrievals on this or another screen are
                // served from shared preferences.
                sharedPreferenceUtils.saveCountryCodeList(SignUpScreen.this, response);

                // Assigned on the callback's thread, before updateUI is posted to the UI thread.
                countryCodeArrayList = response;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }

            @Override
            public void onFailure(final String exception) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        // The list stays null after a failure, so the next tap on the country code
                        // tries again.
                        UIUtils.showErrorAlert(SignUpScreen.this, exception);
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(SignUpScreen.this);
                        return;
                    }
                });
            }
        });
    }

    private void performSignUpOperation() {

        // The loader stays up across validation and sign-up; it is hidden only in the callbacks of
        // this chain.
        UIUtils.showLoader(this);
        final String mobileNumberStr = signup_mobileNumber.getText().toString();
        final String passwordStr = signup_password.getText().toString();
        final String fullNameStr = signup_name.getText().toString();
        final String emailStr = signup_email.getText().toString();
        // The confirmation is only checked during validation and is not sent to signUp.
        String passwordConfirm = signup_password_confirm.getText().toString();
        final SignupScreenInteractor interactor = new SignupScreenInteractor(SignUpScreen.this);
        interactor.checkForFormValidations(country_id, fullNameStr, emailStr, mobileNumberStr, passwordStr, passwordConfirm,
                new InteractorResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        // Validation success leads straight into the network sign-up without
                        // posting to the UI thread; the loader stays visible until signUp's
                        // callbacks hide it.
                        signUp(fullNameStr, emailStr, mobileNumberStr, passwordStr);
                    }

                    @Override
                    public void onFailure(final String exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.hideLoader();
                                UIUtils.showErrorAlert(SignUpScreen.this, exception);
                            }
                        });
                    }

                    @Override
                    public void onAuthFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.logOut(SignUpScreen.this);
                            }
                        });
                    }
                });
    }

    private void signUp(String fullNameStr, String emailStr, String mobileNumberStr, String passwordStr) {
        SignupScreenInteractor signupScreenInteractor = new SignupScreenInteractor(SignUpScreen.this);
        // country_id is read when this call is made, not when validation ran.
        signupScreenInteractor.performSignupOperation(fullNameStr, country_id, mobileNumberStr, emailStr, passwordStr,
                new InteractorResponseListener<String>() {
                    @Override
                    public void onResponse(final String userId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.hideLoader();
                            }
                        });
                        // Runs on the thread that delivered the response, right after hiding the
                        // loader has been posted to the UI thread.
                        performSignupSuccessOperation(userId);
                    }

                    @Override
                    public void onFailure(final String exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.hideLoader();
                                UIUtils.showErrorAlert(SignUpScreen.this, exception);
                            }
                        });
                    }

                    @Override
                    public void onAuthFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.logOut(SignUpScreen.this);
                            }
                        });
                    }
                });
    }

    private void performSignupSuccessOperation(String userId) {
        // The values are read from the fields again at this point rather than reusing the
        // validated strings, and then sent as string extras together with the user id and
        // country_id.
        String mobileNumber = signup_mobileNumber.getText().toString();
        String password = signup_password.getText().toString();
        String name = signup_name.getText().toString();
        String email = signup_email.getText().toString();
        Intent intent = new Intent(this, VerifyMobileScreen.class);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("MOBILE_NUMBER", mobileNumber);
        intent.putExtra("PASSWORD", password);
        intent.putExtra("NAME", name);
        intent.putExtra("EMAIL", email);
        intent.putExtra("COUNTRY_ID", country_id);
        // Sign-up is not finished here, so going back from verification returns to this form.
        startActivity(intent);
    }

    @Override
    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return typefaceHashMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        signup_mobileNumber = (EditText) findViewById(R.id.signup_mobile_number);
        signup_password = (EditText) findViewById(R.id.signup_password);
        signup_password_confirm = (EditText) findViewById(R.id.signup_password_confirm);
        signup_email = (EditText) findViewById(R.id.signup_email);
        signup_name = (EditText) findViewById(R.id.signup_name);

        country_code = (TextView) findViewById(R.id.signup_country_code);

        findViewById(R.id.signup_label_existingUserText).setOnClickListener(this);
        findViewById(R.id.signup_btn).setOnClickListener(this);
        country_code.setOnClickListener(this);
        country_code.setOnFocusChangeListener(this);

        findViewById(R.id.signup_label_privacy).setOnClickListener(this);
        performCountryCodeRetreival();
    }

    @Override
    public void init() {
        typefaceHashMap = new HashMap<Integer, NorlelinFonts>();
    }

    public void hideSoftKeyboard() {
        // getCurrentFocus is null when no view has focus; then there is no window token and
        // nothing is done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signup_btn:
                performSignUpOperation();
                break;

            case R.id.signup_label_existingUserText:
                openLoginScreen();
                break;

            case R.id.signup_country_code:
                openCountryCodeList();
                break;

            case R.id.signup_label_privacy:
                openPrivacyScreen();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.signup_country_code:
                // The country code is chosen from a list rather than typed, so focusing it only
                // hides the keyboard.
                if (hasFocus) {
                    hideSoftKeyboard();
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The position is mapped into countryCodeArrayList, so the list must be loaded and be in
        // the same order as the items of the selecting view.
        country_id = String.valueOf(countryCodeArrayList.get(i).getId());
        Log.i("Spinner", "Country id selected: " + country_id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
