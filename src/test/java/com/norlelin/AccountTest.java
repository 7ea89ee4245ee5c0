package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norlelin.activities.ChangePasswordScreen;
import com.norlelin.activities.ForgotPasswordMobileScreen;
import com.norlelin.activities.ForgotPasswordScreen;
import com.norlelin.activities.HomeScreen;
import com.norlelin.activities.LoginScreen;
import com.norlelin.activities.SettingsActivity;
import com.norlelin.activities.SignUpScreen;
import com.norlelin.activities.SplashScreen;
import com.norlelin.activities.VerifyMobileScreen;
import com.norlelin.norlelin.R;
import com.norlelin.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ApiServer;

/** The account jobs, from the app's start, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signUpVerifiesTheOtpAndReturnsToLogin() {
        ApiServer api = AppRun.api();
        LoginScreen login = AppRun.next(start(), LoginScreen.class);
        login.findViewById(R.id.login_label_newUserText).performClick();
        SignUpScreen signUp = AppRun.next(login, SignUpScreen.class);
        fillSignUp(signUp, "Anil Kumar", "anil@mail.example", "9123456780", "secret1", "secret1");
        signUp.findViewById(R.id.signup_btn).performClick();
        VerifyMobileScreen verify = AppRun.next(signUp, VerifyMobileScreen.class);
        // Kept so the resend can be shown to issue a new OTP rather than repeat this one.
        String first = api.lastOtp("9123456780");
        verify.findViewById(R.id.resend_otp_btn).performClick();
        // alert() also presses OK, which matters because latestAlert picks the newest AlertDialog
        // and the next alert() waits for one that is showing.
        assertEquals("OTP has been sent again.", alert());
        assertNotEquals(first, api.lastOtp("9123456780"));
        type(verify, R.id.otp_input_field, api.lastOtp("9123456780"));
        verify.findViewById(R.id.opt_verify_btn).performClick();
        assertEquals("Your mobile number has been verified. Please log in.", alert());
        AppRun.next(verify, LoginScreen.class);
    }

    @Test
    public void signUpFormRefusesBadInputBeforeSending() {
        ApiServer api = AppRun.api();
        LoginScreen login = AppRun.next(start(), LoginScreen.class);
        login.findViewById(R.id.login_label_newUserText).performClick();
        SignUpScreen signUp = AppRun.next(login, SignUpScreen.class);
        // The confirm password differs, so the match check fires first even though every other
        // field is valid.
        fillSignUp(signUp, "Anil Kumar", "anil@mail.example", "9123456780", "secret1", "secret2");
        signUp.findViewById(R.id.signup_btn).performClick();
        assertEquals("Your password and confirm password do not match.", alert());
        // Each round fixes the field just refused and breaks another, showing the checks run as
        // password match, then email, then name.
        type(signUp, R.id.signup_password_confirm, "secret1");
        type(signUp, R.id.signup_email, "anil@mail");
        signUp.findViewById(R.id.signup_btn).performClick();
        assertEquals("Email not valid", alert());
        type(signUp, R.id.signup_email, "anil@mail.example");
        type(signUp, R.id.signup_name, "");
        signUp.findViewById(R.id.signup_btn).performClick();
        assertEquals("Please enter name", alert());
        // No OTP for the number means the form never reached the server's sign-up.
        assertNull(api.lastOtp("9123456780"));
        assertFalse(loaderShowing());
    }

    @Test
    public void logInStoresTheSessionSendsTheTokenAndOpensHome() throws Exception {
        ApiServer api = AppRun.api();
        // The user exists on the server but no session is stored, so the app starts at the login
        // screen.
        AppRun.signUp(PATIENT, "secret1");
        LoginScreen login = AppRun.next(start(), LoginScreen.class);
        pickCountry(login, R.id.login_country_code, "India");
        type(login, R.id.login_mobile_number, PATIENT);
        type(login, R.id.login_password, "wrong12");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Invalid mobile number or password", alert());
        // The wrong password must also take the progress dialog down, or the retry would happen
        // behind it.
        assertFalse(loaderShowing());
        logIn(login, PATIENT, "secret1");
        // The app's stored session must be one the server issued, not just any non-empty value.
        assertTrue(api.hasSession(prefs("SESSION_ID")));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), api.fcmToken(PATIENT));
        assertEquals("12", prefs("ENROLLMENT_ID"));
    }

    @Test
    public void storedSessionStartsAtHomeEnrolledOrNot() throws Exception {
        AppRun.api();
        AppRun.signIn("9123456780", "secret1");
        AppRun.next(start(), HomeScreen.class);
        // prefs returns "" for a missing key too, so this passes whether the key was cleared or
        // never written.
        assertEquals("", prefs("ENROLLMENT_ID"));
        // Signing in again overwrites the stored session with the enrolled patient's one on the
        // same server.
        AppRun.signIn(PATIENT, "secret1");
        AppRun.next(start(), HomeScreen.class);
        assertEquals("12", prefs("ENROLLMENT_ID"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordByOtp() throws Exception {
        ApiServer api = AppRun.api();
        AppRun.signUp(PATIENT, "secret1");
        LoginScreen login = AppRun.next(start(), LoginScreen.class);
        login.findViewById(R.id.login_label_forgot_password).performClick();
        ForgotPasswordScreen forgot = AppRun.next(login, ForgotPasswordScreen.class);
        forgot.findViewById(R.id.forgot_password_mobile).performClick();
        ForgotPasswordMobileScreen mobile = AppRun.next(forgot, ForgotPasswordMobileScreen.class);
        pickCountry(mobile, R.id.forgot_password_country_code, "India");
        type(mobile, R.id.forgot_password_mobile_input, PATIENT);
        mobile.findViewById(R.id.forgot_password_button).performClick();
        // The first tap requests the OTP and shows the OTP panel; the same button then submits the
        // OTP.
        AppRun.until(() -> mobile.findViewById(R.id.forgot_password_otp_panel).getVisibility() == View.VISIBLE);
        type(mobile, R.id.forgot_password_otp_input, api.lastOtp(PATIENT));
        mobile.findViewById(R.id.forgot_password_button).performClick();
        ChangePasswordScreen change = AppRun.next(mobile, ChangePasswordScreen.class);
        assertEquals("Your password has been changed. Please log in again.", changePassword(change, "newpass9"));
        logIn(AppRun.next(change, LoginScreen.class), PATIENT, "newpass9");
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        AppRun.api();
        AppRun.signIn(PATIENT, "secret1");
        SettingsActivity settings = settings(AppRun.next(start(), HomeScreen.class));
        settings.findViewById(R.id.settings_changepassword_button).performClick();
        ChangePasswordScreen change = AppRun.next(settings, ChangePasswordScreen.class);
        assertEquals("Your password has been changed. Please log in again.", changePassword(change, "newpass9"));
        LoginScreen login = AppRun.next(change, LoginScreen.class);
        // The session must be gone once the password changes, so the app cannot go on with the old
        // one.
        assertEquals("", prefs("SESSION_ID"));
        logIn(login, PATIENT, "newpass9");
    }

    @Test
    public void logOutFromSettingsAndOnAStaleSession() throws Exception {
        AppRun.api();
        String session = AppRun.signIn(PATIENT, "secret1");
        SettingsActivity settings = settings(AppRun.next(start(), HomeScreen.class));
        settings.findViewById(R.id.settings_logout_button).performClick();
        // alert() answers this confirmation with its first button, Logout, which is what carries
        // the logout through.
        assertEquals("Are you sure you want to log out?", alert());
        AppRun.next(settings, LoginScreen.class);
        assertEquals("", prefs("SESSION_ID"));
        // With the session cleared, a fresh launch stops at login instead of going home.
        AppRun.next(start(), LoginScreen.class);

        AppRun.api();                                   // a fresh server has never seen the session: 401
        // The old session is written straight into preferences, so the app starts with a value the
        // new server rejects.
        new SharedPreferenceUtils().setSessionID(RuntimeEnvironment.getApplication(), session);
        AppRun.next(start(), LoginScreen.class);
        // Landing at login is not enough: the rejected session must also be removed from storage.
        assertEquals("", prefs("SESSION_ID"));
    }

    // ---------------------------------------------------------------- helpers

    private static final String PATIENT = "9876543210"; // enrolled in stubs/server-data.json

    /** Logs in on the login screen (India) and waits for HomeScreen. */
    private static HomeScreen logIn(LoginScreen login, String mobile, String password) {
        pickCountry(login, R.id.login_country_code, "India");
        type(login, R.id.login_mobile_number, mobile);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.loginButton).performClick();
        return AppRun.next(login, HomeScreen.class);
    }

    /** Enters the new password twice, submits, and answers the resulting alert; returns its message. */
    private static String changePassword(ChangePasswordScreen change, String password) {
        type(change, R.id.change_password_new_password, password);
        type(change, R.id.change_password_confirm_password, password);
        change.findViewById(R.id.change_password_submit_btn).performClick();
        return alert();
    }

    /** Opens Settings from the home screen's drawer. */
    private static SettingsActivity settings(HomeScreen home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return AppRun.next(home, SettingsActivity.class);
    }

    /**
     * Reads the "SHARED" file the app writes to; "" stands for both a missing key and an empty
     * value.
     */
    private static String prefs(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHARED", Context.MODE_PRIVATE).getString(key, "");
    }

    private static boolean loaderShowing() {
        // Only a ProgressDialog still showing counts; shown dialogs that were dismissed stay in
        // the shadow's list.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    private static SplashScreen start() {
        return AppRun.launch();
    }

    private static void fillSignUp(SignUpScreen screen, String name, String email, String mobile, String password, String confirm) {
        type(screen, R.id.signup_name, name);
        type(screen, R.id.signup_email, email);
        type(screen, R.id.signup_mobile_number, mobile);
        // The country is picked after the text fields, so filling them cannot be undone by the
        // country dialog.
        pickCountry(screen, R.id.signup_country_code, "India");
        type(screen, R.id.signup_password, password);
        type(screen, R.id.signup_password_confirm, confirm);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the country field and picks the country from the list the server sent. */
    private static void pickCountry(Activity screen, int id, String country) {
        TextView field = screen.findViewById(id);
        // Taps again on each 100 ms looper step until some dialog is showing, as the first tap may
        // not open it.
        AppRun.until(() -> {
            field.performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.country_code_list);
        // A RecyclerView has no child rows until measured and laid out; only rows that fit in 480
        // by 1600 exist, so a country further down the list is not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Prefix match: a row whose code text begins with "India" is chosen, whatever follows
            // it.
            if (((TextView) row.findViewById(R.id.countryCode)).getText().toString().startsWith(country)) {
                row.performClick();
                return;
            }
        }
        // Reached when no laid-out row matches, which fails the test instead of leaving the field
        // empty.
        throw new AssertionError(country + " not in the country list");
    }

    private static AlertDialog latestAlert() {
        // Searches newest first and skips dialogs that are not support AlertDialogs, such as a
        // ProgressDialog shown later.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d instanceof AlertDialog) return (AlertDialog) d;
        }
        return null;
    }

    /** Waits for an alert on the screen, answers it with its first button (OK, Logout) and returns its message. */
    private static String alert() {
        AppRun.until(() -> latestAlert() != null && latestAlert().isShowing());
        AlertDialog alert = latestAlert();
        // The message is read before the button press, which dismisses the dialog.
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }
}
