/*
 * Runs the login screen: it collects a country code, mobile number and password, then chains
 * server calls that end on the home screen. A tap on the login button shows a loader and validates
 * the form. Valid input goes on to the login call, which saves the session id; the messaging token
 * update comes next, then the enrollment lookup, and finally the home screen opens. Each step
 * starts the next one from its success callback, and failures hide the loader and usually show an
 * alert. The country code list is read from shared preferences, or fetched and cached there, and
 * the chosen entry's id is sent with the login.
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
import com.norlelin.intractors.CommonInteractor;
import com.norlelin.intractors.LoginScreenInteractor;
import com.norlelin.listener.ActivityUIResponseListener;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.models.network.CountryCode;
import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginScreen extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private ArrayList<CountryCode> countryCodeArrayList;
    /**
     * Starts empty and is set only by choosing a country; validation and login receive whatever is
     * stored here.
     */
    private String country_id = "";
    private TextView country_code;
    private EditText mobileNumber;
    private EditText password;
    /**
     * Stays null until init runs, and getTypeFaces returns it as is.
     */
    private Map<Integer, NorlelinFonts> typefaceHashMap;

    private void checkForEnrollmentDetails() {
        // On success, the two array entries are stored in order, enrollment id then medical
        // profile URL, before the home screen opens.
        new CommonInteractor(this).fetchEnrollmentDetails(new InteractorResponseListener<String[]>() {
            public void onFailure(final String error) {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        UIUtils.hideLoader();
                        // The server's "not enrolled" message is not treated as a blocking error:
                        // the user still reaches the home screen. Only other errors keep the user
                        // here with an alert.
                        if (error.contains("Sorry, You have not enrolled for remote monitoring services. Please contact us to enroll.")) {
                            LoginScreen.this.openHomeScreen();
                        } else {
                            UIUtils.showErrorAlert(LoginScreen.this, error);
                        }
                    }
                });
            }

            public void onAuthFailure() {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.logOut(LoginScreen.this);
                    }
                });
            }

            public void onResponse(String[] response) {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        UIUtils.hideLoader();
                    }
                });
                new SharedPreferenceUtils().setEnrollmentID(LoginScreen.this, response[0]);
                new SharedPreferenceUtils().setMedicalProfileURL(LoginScreen.this, response[1]);
                LoginScreen.this.openHomeScreen();
            }
        });
    }

    private void logIn(String mobile, String password) {
        // The loader stays visible from validation until this call or a later step in the chain
        // ends.
        new LoginScreenInteractor(this).performLoginOperation(this.country_id, mobile, password, new InteractorResponseListener<String>() {
            public void onFailure(final String error) {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        UIUtils.hideLoader();
                        UIUtils.showErrorAlert(LoginScreen.this, error);
                    }
                });
            }

            public void onAuthFailure() {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.logOut(LoginScreen.this);
                    }
                });
            }

            public void onResponse(String response) {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        UIUtils.hideLoader();
                    }
                });
                String str = "SessionID";
                Log.d(str, "Session ID received");
                // The session id has to be saved before the token update and enrollment calls run,
                // since they follow from here.
                new SharedPreferenceUtils().setSessionID(LoginScreen.this, response);
                LoginScreen.this.performLoginSuccessOperation();
            }
        });
    }

    /**
     * Hides the keyboard first. If the list has not loaded yet, it starts loading instead of
     * opening the picker, so the user has to tap again once the list arrives.
     */
    private void openCountryCodeList() {
        hideSoftKeyboard();
        if (this.countryCodeArrayList == null) {
            performCountryCodeRetreival();
        } else {
            UIUtils.createCountryCodeOption(this, this.countryCodeArrayList, new ActivityUIResponseListener<CountryCode>() {
                public void result(CountryCode selectedType) {
                    LoginScreen.this.country_id = String.valueOf(selectedType.getId());
                    // The displayed code gets a plus sign, so a code of 44 shows "+44", while the
                    // id stored for login is the entry's separate id.
                    LoginScreen.this.country_code.setText("+" + selectedType.getCountryCode());
                }
            });
        }
    }

    private void openEnrollmentScreen() {
        // finishAffinity closes this activity and the ones below it in the task, so Back does not
        // return to login.
        startActivity(new Intent(this, EnrollmentCheckScreen.class));
        finishAffinity();
    }

    private void openHomeScreen() {
        startActivity(new Intent(this, HomeScreen.class));
        finishAffinity();
    }

    private void openSignUpScreen() {
        // Only this screen is finished here, unlike the home and enrollment routes, which clear
        // the whole task.
        startActivity(new Intent(this, SignUpScreen.class));
        finish();
    }

    private void performCountryCodeRetreival() {
        // A cached list that is null or empty counts as missing and triggers a network fetch. A
        // non-empty cache is used without any server call.
        ArrayList<CountryCode> countryCodes = new SharedPreferenceUtils().getCountryCodeList(this);
        if (countryCodes == null || countryCodes.size() <= 0) {
            new LoginScreenInteractor(this).fetchCountryCodes(new InteractorResponseListener<ArrayList<CountryCode>>() {
                public void onFailure(final String error) {
                    LoginScreen.this.runOnUiThread(new Runnable() {
                        public void run() {
                            UIUtils.showErrorAlert(LoginScreen.this, error);
                        }
                    });
                }

                public void onAuthFailure() {
                    LoginScreen.this.runOnUiThread(new Runnable() {
                        public void run() {
                            AppUtils.logOut(LoginScreen.this);
                        }
                    });
                }

                public void onResponse(ArrayList<CountryCode> response) {
                    // The fetched list is cached before the field is set, so later launches skip
                    // the network call.
                    new SharedPreferenceUtils().saveCountryCodeList(LoginScreen.this, response);
                    LoginScreen.this.countryCodeArrayList = response;
                    LoginScreen.this.runOnUiThread(new Runnable() {
                        public void run() {
                            LoginScreen.this.updateUI();
                        }
                    });
                }
            });
        } else {
            this.countryCodeArrayList = countryCodes;
        }
    }

    private void performForgotPasswordOperation() {
        startActivity(new Intent(this, ForgotPasswordScreen.class));
    }

    private void performLoginOperation() {
        // The loader shown here is hidden only by the failure callbacks or by a later success
        // step, not by a successful validation.
        UIUtils.showLoader(this);
        final String mobileNum = this.mobileNumber.getText().toString();
        final String pass = this.password.getText().toString();
        // Validation receives the same country id and values as the login call, and success passes
        // them on through the captured final copies.
        new LoginScreenInteractor(this).checkForFormValidations(this.country_id, mobileNum, pass, new InteractorResponseListener() {
            public void onFailure(final String error) {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        UIUtils.hideLoader();
                        UIUtils.showErrorAlert(LoginScreen.this, error);
                    }
                });
            }

            public void onAuthFailure() {
                LoginScreen.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.logOut(LoginScreen.this);
                    }
                });
            }

            public void onResponse(Object response) {
                LoginScreen.this.logIn(mobileNum, pass);
            }
        });
    }

    private void performLoginSuccessOperation() {
        updateServerWithFCMToken();
    }

    /**
     * The chain continues when no token exists yet, or when the server accepts it. On a server failure
     * the loader is hidden, no alert is shown, and the user stays on this screen.
     */
    private void updateServerWithFCMToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            String str = "Token";
            Log.d(str, token);
            new LoginScreenInteractor(this).updateServerWithFCMToken(token, new InteractorResponseListener<String>() {
                public void onFailure(String error) {
                    LoginScreen.this.runOnUiThread(new Runnable() {
                        public void run() {
                            UIUtils.hideLoader();
                        }
                    });
                }

                public void onAuthFailure() {
                    LoginScreen.this.runOnUiThread(new Runnable() {
                        public void run() {
                            AppUtils.logOut(LoginScreen.this);
                        }
                    });
                }

                public void onResponse(String response) {
                    LoginScreen.this.checkForEnrollmentDetails();
                }
            });
        } else {
            checkForEnrollmentDetails();
        }
    }

    private void updateUI() {
    }

    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return this.typefaceHashMap;
    }

    /**
     * Uses the focused view's window token; with nothing focused there is no keyboard to hide, so
     * nothing is done.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void init() {
        this.typefaceHashMap = new HashMap();
    }

    /**
     * Dispatches the four views that onCreate registers with this listener; any other id is
     * ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginButton:
                performLoginOperation();
                return;
            case R.id.login_country_code:
                openCountryCodeList();
                return;
            case R.id.login_label_forgot_password:
                performForgotPasswordOperation();
                return;
            case R.id.login_label_newUserText:
                openSignUpScreen();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.country_code = (TextView) findViewById(R.id.login_country_code);
        this.mobileNumber = (EditText) findViewById(R.id.login_mobile_number);
        this.password = (EditText) findViewById(R.id.login_password);
        this.country_code.setOnClickListener(this);
        this.country_code.setOnFocusChangeListener(this);
        findViewById(R.id.login_label_newUserText).setOnClickListener(this);
        findViewById(R.id.loginButton).setOnClickListener(this);
        findViewById(R.id.login_label_forgot_password).setOnClickListener(this);
        // Fills the country list early so the first tap on the country code can open the picker
        // straight away when a cached list exists.
        performCountryCodeRetreival();
    }

    /**
     * When the country code field gains focus, the keyboard is hidden, because choosing a code
     * uses the picker rather than typing.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.login_country_code:
                if (hasFocus) {
                    hideSoftKeyboard();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long id) {
        // The position indexes countryCodeArrayList directly, so the list must be loaded and in
        // the same order as the adapter showing it.
        this.country_id = String.valueOf(((CountryCode) this.countryCodeArrayList.get(position)).getId());
    }

    public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long id) {
        this.country_id = String.valueOf(((CountryCode) this.countryCodeArrayList.get(position)).getId());
        String str = "Spinner";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Country id selected: ");
        stringBuilder.append(this.country_id);
        Log.i(str, stringBuilder.toString());
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
