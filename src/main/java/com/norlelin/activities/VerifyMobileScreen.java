/*
 * Lets a new user confirm the one-time code sent during sign-up. onCreate reads the user id and
 * the sign-up fields from the launching intent and wires three buttons through onClick. Verify
 * sends the typed code with the user id to VerifyOTPScreenInteractor. On success it shows an alert
 * whose OK button runs performLogoutFromApp. Resend submits the whole sign-up again through
 * SignupScreenInteractor, using the stored fields. Each callback switches to the UI thread to hide
 * the loader and show alerts, and an auth failure logs out.
 */
package com.norlelin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.intractors.CommonInteractor;
import com.norlelin.intractors.SignupScreenInteractor;
import com.norlelin.intractors.VerifyOTPScreenInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.SharedPreferenceUtils;
import com.norlelin.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class VerifyMobileScreen extends BaseActivity implements View.OnClickListener{

    /**
     * Sent with the code so the interactor can tell which account is being verified.
     */
    private String userId;

    private EditText otpInputField;
    private TextView resendOTPButton;
    private Map<Integer, NorlelinFonts> typefaceHashMap;

    /**
     * Kept only so resend can repeat the sign-up with the same values. Each is null when its extra
     * is absent.
     */
    private String password,mobNo,name,email,countryId;

    /**
     * Same routing as the splash screen's version, but here onAuthFailure does nothing. This copy
     * calls equalsIgnoreCase on errorMessage directly.
     */
    private void checkForEnrollmentDetails() {
        new CommonInteractor(this).fetchEnrollmentDetails(new InteractorResponseListener<String[]>() {
            @Override
            public void onFailure(final String errorMessage) {
                if (errorMessage.equalsIgnoreCase("Sorry, You have not enrolled for remote monitoring services. Please contact us to enroll.")) {
                    openHomeScreen();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showErrorAlert(VerifyMobileScreen.this, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onResponse(String[] result) {
                new SharedPreferenceUtils().setEnrollmentID(VerifyMobileScreen.this, result[0]);
                new SharedPreferenceUtils().setMedicalProfileURL(VerifyMobileScreen.this, result[1]);
                openHomeScreen();
            }

            @Override
            public void onAuthFailure() {

            }
        });
    }

    private void openEnrollmentScreen() {
        Intent intent = new Intent(this, EnrollmentCheckScreen.class);
        startActivity(intent);
        finishAffinity();
    }

    private void openHomeScreen() {
        Intent intent = new Intent(this, HomeScreen.class);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * The OK handler logs out through performLogoutFromApp rather than opening a screen directly.
     */
    private void openSignUpSuccessScreen() {
        UIUtils.showAlert(this, getString(R.string.title_success), getString(R.string.message_otp_success), getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.performLogoutFromApp(VerifyMobileScreen.this);
            }
        });
    }

    /**
     * The button stays disabled until a success or failure callback re-enables it, which keeps
     * repeated taps from sending duplicate sign-ups. On auth failure the user is logged out
     * instead.
     */
    private void performResendOTPOperation()
    {
        resendOTPButton.setEnabled(false);
        UIUtils.showLoader(this);
        new SignupScreenInteractor(this).performSignupOperation(name, countryId, mobNo, email, password, new InteractorResponseListener<String>() {
            @Override
            public void onFailure(final String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resendOTPButton.setEnabled(true);
                        UIUtils.hideLoader();
                        UIUtils.showErrorAlert(VerifyMobileScreen.this, errorMessage);
                    }
                });
            }

            @Override
            public void onResponse(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resendOTPButton.setEnabled(true);
                        UIUtils.hideLoader();
                        performResendOTPSuccessOperation();
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(VerifyMobileScreen.this);
                    }
                });

            }
        });

    }

    private void performResendOTPSuccessOperation()
    {
        UIUtils.showSuccessAlert(this,getString(R.string.message_otp_resent_2));

    }
    /**
     * The loader shown here is hidden by the success and failure callbacks. The code text is sent
     * as typed, together with userId.
     */
    private void performVerifyOTPoperation()
    {
        UIUtils.showLoader(this);
        String otpcode=otpInputField.getText().toString();

        new VerifyOTPScreenInteractor(this).performSignupOperation(otpcode, userId,new InteractorResponseListener() {
            @Override
            public void onFailure(final String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        UIUtils.showErrorAlert(VerifyMobileScreen.this, errorMessage);
                    }
                });
            }

            @Override
            public void onResponse(Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideLoader();
                        openSignUpSuccessScreen();
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(VerifyMobileScreen.this);
                    }
                });

            }
        });
    }

    /**
     * Returns the map created in init, or null before init has run.
     */
    @Override
    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return typefaceHashMap;
    }

    /**
     * Creates an empty map, so getTypeFaces reports no font entries.
     */
    @Override
    public void init() {
        typefaceHashMap = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifymobile);

        Intent intent = getIntent();
        // With a null intent, every field stays null, and both verify and resend then pass nulls
        // to the interactors.
        if (intent != null) {
            userId = intent.getStringExtra("USER_ID");
            mobNo=intent.getStringExtra("MOBILE_NUMBER");
            password=intent.getStringExtra("PASSWORD");
            name=intent.getStringExtra("NAME");
            email=intent.getStringExtra("EMAIL");
            countryId=intent.getStringExtra("COUNTRY_ID");

        }

        // Views are looked up after setContentView, because findViewById searches only the
        // inflated layout.
        otpInputField=(EditText)findViewById(R.id.otp_input_field);
        findViewById(R.id.opt_verify_btn).setOnClickListener(this);

        resendOTPButton=(TextView)findViewById(R.id.resend_otp_btn);
        resendOTPButton.setOnClickListener(this);

        findViewById(R.id.verify_otp_back_button).setOnClickListener(this);
    }

    /**
     * Dispatches by view id. Back just calls onBackPressed.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.opt_verify_btn:
                performVerifyOTPoperation();
                break;

            case R.id.resend_otp_btn:
                performResendOTPOperation();
                break;

            case R.id.verify_otp_back_button:
                onBackPressed();
                break;
        }
    }
}
