package com.norlelin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.norlelin.activities.LoginScreen;
import com.norlelin.services.network.NetworkCall;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: logging out, links, permissions, JSON (Gson) and small conversions.
 */
public class AppUtils {

    private static final Gson GSON = new Gson();

    /** The preference keys that belong to the signed-in user ("SHARED" file, see SharedPreferenceUtils). */
    private static final String[] USER_KEYS = {"SESSION_ID", "ENROLLMENT_ID", "PROFILE_URL", "API_KEY"};

    /**
     * Ends the session on this device: forgets the session and the user's enrolment data, then
     * shows LoginScreen as the only screen. The cached country list stays. The app has no logout
     * call on the server; a stale session simply stops being sent. Safe from any thread.
     */
    public static void logOut(final Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("SHARED", Context.MODE_PRIVATE).edit();
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.hideLoader();
                Intent intent = new Intent(activity, LoginScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * After a finished account step (mobile verified, password changed) the user signs in again:
     * the same as logOut.
     */
    public static void performLogoutFromApp(Activity activity) {
        logOut(activity);
    }

    /** Opens the URL in whatever app handles it (a browser). */
    public static void openExternalLinks(Context context, String url) {
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("AppUtils", "No app to open " + url);
        }
    }

    /**
     * Turns the server's "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") date into "dd MMM yyyy", e.g.
     * "05 Mar 2019". Anything else is returned as it came; null gives "".
     */
    public static String getFormattedDate(String date) {
        if (date == null) {
            return "";
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                Date parsed = in.parse(date.trim());
                return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(parsed);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return date;
    }

    /**
     * True when READ_EXTERNAL_STORAGE is granted. Otherwise asks for it under requestCode (the
     * answer comes to the activity's onRequestPermissionsResult) and returns false.
     */
    public static boolean isStoragePermissionGranted(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /** After a denial, no rationale means "don't ask again": only the settings screen can grant it. */
    public static boolean isStoragePermissionBlocked(Activity activity) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Gson: JSON text to an object of cls, or null for text that does not parse. */
    public static Object toJsonObject(String json, Class cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (RuntimeException e) {
            Log.e("AppUtils", "Not JSON of " + cls.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Gson: a JSON array to an array of cls (cls[]), or null for text that does not parse. */
    public static Object arrayToJsonObject(String json, Class cls) {
        try {
            return GSON.fromJson(json, Array.newInstance(cls, 0).getClass());
        } catch (RuntimeException e) {
            Log.e("AppUtils", "Not a JSON array of " + cls.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Gson: any object (a list gives a JSON array) to JSON text. */
    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }

    /** dp to pixels with the display's density (no Context needed). */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isNetworkAvailable(Context context) {
        return context != null && NetworkCall.isNetworkAvailable(context);
    }

    private AppUtils() {
    }
}
