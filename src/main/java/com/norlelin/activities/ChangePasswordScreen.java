/*
 * Sets a new password in one of two modes, chosen by the FORGOT_PASSWORD intent extra. Submit
 * reads both fields and runs the interactor's form checks. Only when they pass does changePassword
 * send either the mobile number and new password in forgot mode, or, after a match check, the new
 * and confirm passwords. A successful change shows an alert whose OK logs out through AppUtils;
 * failures show an error alert, and an authentication failure logs out.
 */
package com.norlelin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlelin.norlelin.R;
import com.norlelin.intractors.ChangePasswordInteractor;
import com.norlelin.listener.InteractorResponseListener;
import com.norlelin.models.ui.NorlelinFonts;
import com.norlelin.utils.AppUtils;
import com.norlelin.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity lets the user set a new password, either as a logged in user or
 * after a forgotten password flow using the mobile number.
 */
public class ChangePasswordScreen extends BaseActivity implements View.OnClickListener {
    /**
     * map of view id and associated {@link NorlelinFonts} object
     */
    private Map<Integer, NorlelinFonts> typefaceHashMap;
    /**
     * False means a logged-in change; the value is set from the FORGOT_PASSWORD extra in onCreate.
     */
    private boolean isFromForgotPassword = false;
    /**
     * Sent only in forgot-password mode; getStringExtra returns null if the MOBILE_NUMBER extra is
     * absent, which replaces this empty default.
     */
    private String mobileNumber = "";
    /**
     * Built with this activity as its context when the instance is created, and reused for
     * validation and for both kinds of request.
     */
    private ChangePasswordInteractor interactor = new ChangePasswordInteractor(this);
    private EditText changePasswordNewPassword,changePasswordConfirmPassword;
    /**
     * Performs activity initialisation related tasks.<br>
     * <b>Note:</b> Widget referencing should be done in this method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity's setContentView runs init first, so the empty font map exists before fonts
        // are applied.
        setContentView(R.layout.activity_changepassword);
        TextView txtViewsubmit=(TextView)findViewById(R.id.change_password_submit_btn);
        changePasswordNewPassword =(EditText)findViewById(R.id.change_password_new_password);
        changePasswordConfirmPassword =(EditText)findViewById(R.id.change_password_confirm_password);
        findViewById(R.id.img_back).setOnClickListener(this);
        txtViewsubmit.setOnClickListener(this);

        Intent previousScreenIntent = getIntent();

        if (previousScreenIntent != null) {
            // A missing extra leaves the screen in logged-in mode.
            isFromForgotPassword = previousScreenIntent.getBooleanExtra("FORGOT_PASSWORD", false);
            mobileNumber = previousScreenIntent.getStringExtra("MOBILE_NUMBER");
        }
    }

    @Override
    public Map<Integer, NorlelinFonts> getTypeFaces() {
        return typefaceHashMap;
    }

    @Override
    public void init() {
        // No ids are registered, so BaseActivity styles only text views that carry a font tag.
        typefaceHashMap = new HashMap<>();
    }

    @Override
    public void onClick(View view) {
        // Submit begins validation and the back arrow leaves the screen.
        switch (view.getId()) {
            case R.id.change_password_submit_btn:
                performPasswordChangeOperation();
                break;
            case R.id.img_back:
                onBackPressed();
                break;
        }
    }

    /**
     * In forgot-password mode the confirm value is neither compared here nor sent. Only the
     * logged-in branch rejects a mismatch, through validatePasswords, before calling
     * performChangePassword. Each callback moves its work to the UI thread before touching
     * dialogs.
     */
    private void changePassword(final String newPassoword,final String confirmPassword){
        if (isFromForgotPassword) {
            interactor.performChangePasswordWithMobNo(mobileNumber,
                    newPassoword,
                    new InteractorResponseListener<String>() {
                        @Override
                        public void onResponse(String response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onChangePasswordSuccess();
                                }
                            });

                        }

                        @Override
                        public void onFailure(final String error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UIUtils.showErrorAlert(ChangePasswordScreen.this, error);
                                }
                            });

                        }

                        @Override
                        public void onAuthFailure() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.logOut(ChangePasswordScreen.this);
                                }
                            });
                        }
                    });
        } else if (!interactor.validatePasswords(newPassoword,confirmPassword)){
            UIUtils.showErrorAlert(ChangePasswordScreen.this, getString(R.string.error_message_pasword_confirm_mismatch));
            return;
        }else {
            // The logged-in request carries both values, so the interactor receives the confirm
            // password as well.
            interactor.performChangePassword(newPassoword,
                    confirmPassword,
                    new InteractorResponseListener<String>() {
                        @Override
                        public void onResponse(String response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onChangePasswordSuccess();
                                }
                            });

                        }

                        @Override
                        public void onFailure(final String error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UIUtils.showErrorAlert(ChangePasswordScreen.this, error);
                                }
                            });

                        }

                        @Override
                        public void onAuthFailure() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.logOut(ChangePasswordScreen.this);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Tapping OK on the success alert runs AppUtils.performLogoutFromApp rather than returning to
     * the previous screen.
     */
    private void onChangePasswordSuccess() {

        UIUtils.showAlert(this, getString(R.string.title_success),
                getString(R.string.message_password_change_success), getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppUtils.performLogoutFromApp(ChangePasswordScreen.this);
                    }
                });
    }

    /**
     * Field values are read once and captured as finals, so the asynchronous callback hands
     * exactly these strings to changePassword.
     */
    private void performPasswordChangeOperation() {
        final String newPassword = changePasswordNewPassword.getText().toString();
        final String confirmPassword = changePasswordConfirmPassword.getText().toString();

        // A failure message from the form checks is shown as an alert on the UI thread; success
        // passes straight on to changePassword.
        interactor.checkForFormValidations(newPassword, confirmPassword, new InteractorResponseListener() {
            @Override
            public void onResponse(Object response) {
               changePassword(newPassword,confirmPassword);
            }

            @Override
            public void onFailure(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showErrorAlert(ChangePasswordScreen.this, error);
                    }
                });
            }

            @Override
            public void onAuthFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logOut(ChangePasswordScreen.this);
                    }
                });
            }
        });

    }


}
