package com.norlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlelin.activities.SplashScreen;
import com.norlelin.utils.SharedPreferenceUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.server.ApiServer;

/** Test helpers: the app's stand-in server, and following the app's screens as a user would. */
public final class AppRun {
    private static ApiServer api;

    /**
     * A fresh app web API stand-in for each test, on one port for the whole run, as NetworkConstants reads its
     * address from the setting once.
     */
    public static synchronized ApiServer api() {
        int port = api == null ? 0 : api.port();
        if (api != null) api.stop();
        api = ApiServer.start(port);
        System.setProperty("norlelin.api.url", api.baseUrl());
        return api;
    }

    /** Signs a user up on the server (India, country id 1) and verifies the OTP, without logging in. */
    public static void signUp(String mobile, String password) throws IOException {
        String user = post("user/signup", "{\"name\":\"Test User\",\"password\":\"" + password + "\",\"country_code\":\"1\",\"number\":\""
                + mobile + "\",\"email\":\"user@mail.example\"}").getAsJsonObject("data").get("user_id").getAsString();
        post("user/verify_otp", "{\"otp\":\"" + api.lastOtp(mobile) + "\",\"user_id\":\"" + user + "\"}");
    }

    /** Signs a user up (see signUp) and stores the session, as a login does. */
    public static String signIn(String mobile, String password) throws IOException {
        signUp(mobile, password);
        String session = post("user/login", "{\"country_id\":\"1\",\"phone_number\":\"" + mobile + "\",\"password\":\"" + password
                + "\",\"hospital_id\":\"20\"}").getAsJsonObject("data").get("session_id").getAsString();
        new SharedPreferenceUtils().setSessionID(RuntimeEnvironment.getApplication(), session);
        return session;
    }

    private static JsonObject post(String path, String json) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(api.baseUrl() + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (Reader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** Runs the main looper, its clock 100 ms a step, while the app's network threads work, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as the launcher does, location granted (with a stored session it goes on to HomeScreen). */
    public static SplashScreen launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        print(splash);
        return splash;
    }

    /** The dialog shown last (support AlertDialogs too), once it is showing. */
    public static Dialog dialog() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the screen that {@code from} (a screen, a service or the app) starts, and opens it as Android would. */
    public static <T extends Activity> T next(ContextWrapper from, Class<T> type) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        print(screen);
        return screen;
    }

    /** Once {@code screen} has finished, goes back to {@code caller}, which started it for a result, as Android does. */
    public static void back(Activity screen, Activity caller) {
        until(screen::isFinishing);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(caller);   // it was behind screen
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        instrumentation.callActivityOnResume(caller);
    }

    /** Moves the default time zone so that the local clock reads hour:30: the dashboard shows that hour's schedules. */
    public static void clockAt(int hour) {
        ZonedDateTime utc = Instant.now().atZone(ZoneOffset.UTC);
        int minutes = Math.floorMod(hour * 60 + 30 - (utc.getHour() * 60 + utc.getMinute()), 24 * 60);
        if (minutes > 12 * 60) minutes -= 24 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    /** Takes the device's network down or brings it back, and announces the change as Android does. */
    public static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(info).setConnectionStatus(up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The text of the dialog shown last, if it is still showing, else "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Presses the positive button of the dialog shown last. */
    public static void ok() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text that a screen shows, one line a view. */
    public static String text(Activity screen) {
        return text(screen.getWindow().getDecorView());
    }

    /** The text that a view (a dialog's window, a list row) shows, one line a view. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The patient's report page (medical_profile_url), which lists the results the server holds. */
    public static String report() throws Exception {
        try (InputStream in = new URL(new SharedPreferenceUtils().getMedicalProfileURL(RuntimeEnvironment.getApplication())).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("&quot;", "\"");
        }
    }

    public static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + "\n" + text(screen));
    }
}
