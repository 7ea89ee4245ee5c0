/*
 * Runs password recovery by mobile number in two steps: the user picks a country code and enters a
 * number, receives a one-time code, and after verifying it moves to ChangePasswordScreen with that
 * number. The int field state chooses what the main button does: 0 validates the form and requests
 * a code, and 1 verifies the typed code. Country codes come from the SharedPreferenceUtils cache,
 * or from LoginScreenInteractor when the cache is empty, and the fetched list is cached again. UI
 * work from interactor callbacks is posted with runOnUiThread, and an auth failure in any of them
 * logs the user out.
 */
package com.norlelin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.intractors.ForgotPasswordInteractor;
import com.norlelin.intractors.LoginScreenInteractor;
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

public class ForgotPasswordMobileScreen extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Null until codes are loaded from the cache or the network; openCountryCodeList uses null to
     * decide whether to fetch instead of showing the picker.
     */
    private ArrayList<CountryCode> countryCodeArrayList;

    /**
     * Created empty in init and returned to BaseActivity through getTypeFaces; no entries are
     * added in this class.
     */
    private Map<Integer, NorlelinFonts> typefaceHashMap;

    private RelativeLayout forgotPasswordMobilePanel;
    private RelativeLayout forgotPasswordOTPPanel;

    private EditText forgotPasswordMobileInput;
    private ImageView forgotPasswordOTPVerified;
    private EditText forgotPasswordOTPInput;
    private TextView forgotPasswordOTPResend;

    private TextView country_code;

    /**
     * Id of the chosen country as text. It stays empty until the picker returns a CountryCode, and
     * it is sent to both form validation and the code request.
     */
    private String country_id="";

    /**
     * Step selector read by performForgotPasswordOperation. It starts at 0, and is set to 1 when a
     * code request succeeds or when resend is tapped.
     */
    private int state=0;

    /**
     * If the code panel is already visible, an earlier code was sent, so this success is reported
     * as a resend before the panel is shown.
     */
    private void onMobileNumberSubmitSuccessful() {
        if (forgotPasswordOTPPanel.getVisibility() == View.VISIBLE) {
            UIUtils.showAlert(ForgotPasswordMobileScreen.this, getString(R.string.title_resend), getString(R.string.message_otp_resent), getString(R.string.action_ok), null);
        }
        forgotPasswordOTPPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The number is read from the input again at this point and passed with FORGOT_PASSWORD set to
     * true. finish() removes this screen, so back from the next screen does not return here.
     */
    private void onVerifyOTPSuccessful() {
        String mobile=forgotPasswordMobileInput.getText().toString();
        Intent intent=new Intent(this,ChangePasswordScreen.class);
        intent.putExtra("FORGOT_PASSWORD",true);
        intent.putExtra("MOBILE_NUMBER",mobile);
        startActivity(intent);
        finish();
    }

    /**
     * The keyboard is hidden first so the picker is not drawn under it. If codes are not loaded
     * yet, this tap only starts loading and no picker appears. A selection stores the id and shows
     * "+" before the code, so code 91 is shown as "+91".
     */
    private void openCountryCodeList() {
        hideSoftKeyboard();
        if (countryCodeArrayList == null) {
            performCountryCodeRetreival();
        } else {
            UIUtils.createCountryCodeOption(ForgotPasswordMobileScreen.this, countryCodeArrayList, new ActivityUIResponseListener<CountryCode>() {
                @Override
                public void result(CountryCode countryCode) {
                    country_id = String.valueOf(countryCode.getId());
                    country_code.setText("+"+countryCode.getCountryCode());
                }
            });
        }
    }

    /**
     * The cached list wins whenever it is non-null and has at least one entry, and only then is
     * the network skipped. A fetched list is stored in the cache and the field without any UI
     * update, so no picker opens by itself.
     */
    private void performCountryCodeRetreival() {
        ArrayList<CountryCode> codes = new SharedPreferenceUtils().getCountryCodeList(this);
        if (codes != null && codes.size() > 0) {
            countryCodeArrayList = codes;
        } else {
            LoginScreenInteractor loginScreenInteractor=new LoginScreenInteractor(ForgotPasswordMobileScreen.this);
            loginScreenInteractor.fetchCountryCodes(new InteractorResponseListener<ArrayList<CountryCode>>() {
                @Override
                public void onAuthFailure() {
                    ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.logOut(ForgotPasswordMobileScreen.this);
                        }
                    });
                }

                @Override
                public void onFailure(final String errorMessage) {
                    ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showErrorAlert(ForgotPasswordMobileScreen.this,errorMessage);
                        }
                    });
                }

                @Override
                public void onResponse(ArrayList<CountryCode> result) {
                    new SharedPreferenceUtils().saveCountryCodeList(ForgotPasswordMobileScreen.this,result);
                    countryCodeArrayList=result;
                }
            });
        }
    }

    /**
     * States other than 0 and 1 make the main button do nothing.
     */
    private void performForgotPasswordOperation(){
        if (state==0){
            sendOTPToMobile();
        }else if(state==1){
            verifyOTP();
        }
    }

    /**
     * Uses the same validate-then-send path as the first request. state becomes 1 at once, before
     * the request finishes, so the main button turns to verification whatever the request's
     * outcome.
     */
    private void performResendOTP(){
        sendOTPToMobile();
        state=1;
    }

    /**
     * The loader is shown before the request. The failure and success callbacks both hide it on
     * the UI thread before showing their result.
     */
    private void sendOTP(final String mobile) {
        UIUtils.showLoader(ForgotPasswordMobileScreen.this);
        ForgotPasswordInteractor forgotPasswordInteractor = new ForgotPasswordInteractor(ForgotPasswordMobileScreen.this);
        forgotPasswordInteractor.forgotPasswordMobileNumberSubmit(mobile, country_id, new InteractorResponseListener<String>() {
            @Override
            public void onAuthFailure() {
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(ForgotPasswordMobileScreen.this);
                    }
                });
            }

            @Override
            public void onFailure(final String errorMessage) {
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        UIUtils.showErrorAlert(ForgotPasswordMobileScreen.this, errorMessage);
                    }
                });
            }

            @Override
            public void onResponse(String result) {
                // Set on the callback's thread before the UI runnable runs, so the next
                // main-button press verifies the code.
                state=1;
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        onMobileNumberSubmitSuccessful();
                    }
                });
            }
        });
    }

    /**
     * Local validation of country_id and the number runs first, and sendOTP runs only if it
     * succeeds. The loader appears only inside sendOTP, so validation errors show an alert without
     * one.
     */
    private void sendOTPToMobile() {
        final String mobile = forgotPasswordMobileInput.getText().toString();
        ForgotPasswordInteractor forgotPasswordInteractor = new ForgotPasswordInteractor(ForgotPasswordMobileScreen.this);
        forgotPasswordInteractor.checkForFormValidations(country_id, mobile, new InteractorResponseListener() {
            @Override
            public void onAuthFailure() {
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(ForgotPasswordMobileScreen.this);
                    }
                });
            }

            @Override
            public void onFailure(final String errorMessage) {
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showErrorAlert(ForgotPasswordMobileScreen.this, errorMessage);
                    }
                });
            }

            // Uses the number captured when validation started, not the number in the input at
            // response time.
            @Override
            public void onResponse(Object result) {
                sendOTP(mobile);
            }
        });
    }

    /**
     * Only the number and the typed code are sent, without country_id. On success the loader is
     * hidden and the flow continues to the password change screen.
     */
    private void verifyOTP(){
        UIUtils.showLoader(this);
        String mobile=forgotPasswordMobileInput.getText().toString();
        String otp=forgotPasswordOTPInput.getText().toString();
        ForgotPasswordInteractor interactor=new ForgotPasswordInteractor(this);
        interactor.verifyOTP(mobile, otp, new InteractorResponseListener<String>() {
            @Override
            public void onAuthFailure() {
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(ForgotPasswordMobileScreen.this);
                    }
                });
            }

            @Override
            public void onFailure(final String errorMessage) {
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        UIUtils.showErrorAlert(ForgotPasswordMobileScreen.this, errorMessage);
                    }
                });
            }

            @Override
            public void onResponse(String response) {
                ForgotPasswordMobileScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        onVerifyOTPSuccessful();
                    }
                });
            }
        });
    }


    @Override
    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return typefaceHashMap;
    }

    /**
     * With no focused view there is no window token, so nothing is hidden.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * BaseActivity hook; builds the empty font map that getTypeFaces returns.
     */
    @Override
    public void init() {
        typefaceHashMap=new HashMap<>();
    }

    /**
     * Handles the four views wired in onCreate; clicks from any other id fall through and do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.forgot_password_mobile_back_button:
                onBackPressed();
                break;
            case R.id.forgot_password_otp_resend:
                performResendOTP();
                break;
            case R.id.forgot_password_country_code:
                openCountryCodeList();
                break;
            case R.id.forgot_password_button:
                performForgotPasswordOperation();
                break;
        }
    }

    /**
     * Binds the views and the click and focus listeners, then starts loading country codes early
     * so the picker usually has data by the first tap.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword_mobilenumber);

        forgotPasswordMobileInput=(EditText)findViewById(R.id.forgot_password_mobile_input);
        forgotPasswordOTPInput=(EditText)findViewById(R.id.forgot_password_otp_input);
        forgotPasswordOTPResend=(TextView)findViewById(R.id.forgot_password_otp_resend);
        forgotPasswordOTPVerified=(ImageView)findViewById(R.id.forgot_password_otp_verified);

        forgotPasswordMobilePanel=(RelativeLayout) findViewById(R.id.forgot_password_mobile_panel);
        forgotPasswordOTPPanel=(RelativeLayout)findViewById(R.id.forgot_password_otp_panel);
        country_code=(TextView)findViewById(R.id.forgot_password_country_code);

        findViewById(R.id.forgot_password_button).setOnClickListener(this);
        country_code.setOnClickListener(this);
        // The country code view takes focus instead of text input, so gaining focus hides the
        // keyboard through onFocusChange.
        country_code.setOnFocusChangeListener(this);
        findViewById(R.id.forgot_password_mobile_back_button).setOnClickListener(this);
        findViewById(R.id.forgot_password_otp_resend).setOnClickListener(this);

        performCountryCodeRetreival();
    }

    /**
     * Reacts only when the country code view gains focus; losing focus and other views are
     * ignored.
     */
    @Override
    public void onFocusChange(View view, boolean isFocussed) {
        if (view.getId()==R.id.forgot_password_country_code && isFocussed){
            hideSoftKeyboard();
        }
    }
}
