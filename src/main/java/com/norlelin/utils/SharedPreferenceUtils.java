/*
 * Persists app values in the private "SHARED" preferences file. The country code list is stored as
 * one JSON string, serialized and parsed through AppUtils; the other values are plain strings
 * under fixed keys. The string getters return "" when a key was never set, while
 * getCountryCodeList returns null. Every write uses commit, so it is written to storage before the
 * call returns.
 */
package com.norlelin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlelin.models.network.CountryCode;

import java.util.ArrayList;
import java.util.Arrays;

public class SharedPreferenceUtils {

    /**
     * Preference key holding the whole country code list as one JSON string.
     */
    private static final String KEY_COUNTRY_CODES = "country_codes";

    /**
     * Reads the string under key and turns it into a single cls instance through
     * AppUtils.toJsonObject; a missing or empty value gives null.
     */
    private Object getDataAsJson(Context context, String key, Class cls) {
        if (context.getSharedPreferences("SHARED", Context.MODE_PRIVATE) != null) {
            String data = context.getSharedPreferences("SHARED", Context.MODE_PRIVATE)
                    .getString(key, null);
            if (data != null && data.length() > 0) {
                return AppUtils.toJsonObject(data, cls);
            }
        }
        return null;
    }

    /**
     * Same as getDataAsJson but parses a JSON array; getCountryCodeList casts the result to
     * CountryCode[], so AppUtils.arrayToJsonObject must return an array of cls.
     */
    private Object getDataAsJsonArray(Context context, String key, Class cls) {
        if (context.getSharedPreferences("SHARED", Context.MODE_PRIVATE) != null) {
            String data = context.getSharedPreferences("SHARED", Context.MODE_PRIVATE)
                    .getString(key, null);
            if (data != null && data.length() > 0) {
                return AppUtils.arrayToJsonObject(data, cls);
            }
        }
        return null;
    }

    /**
     * The object is turned into JSON by AppUtils.toJsonString, and commit blocks the calling
     * thread until the value is written.
     */
    private void saveDataAsJson(Context context, String key, Object data) {
        if (context.getSharedPreferences("SHARED", Context.MODE_PRIVATE) != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("SHARED",
                    Context.MODE_PRIVATE).edit();
            editor.putString(key, AppUtils.toJsonString(data));
            editor.commit();
        }
    }

    /**
     * The list is saved as a whole, replacing any list stored before.
     */
    public void saveCountryCodeList(Context context, ArrayList<CountryCode> countryCodes) {
        saveDataAsJson(context, KEY_COUNTRY_CODES, countryCodes);
    }

    public ArrayList<CountryCode> getCountryCodeList(Context context) {
        Object obj = getDataAsJsonArray(context, KEY_COUNTRY_CODES, CountryCode.class);
        if (null != obj) {
            // The items are copied into a new ArrayList because Arrays.asList gives a fixed-size
            // view, and callers get a list they can grow or shrink.
            CountryCode[] items = (CountryCode[]) obj;
            return new ArrayList<CountryCode>(Arrays.asList(items));
        }

        // Null means nothing was stored or the stored string was empty, so callers must check for
        // it.
        return null;
    }


    /**
     * Returns "" rather than null when no session ID has been stored.
     */
    public String getSessionID(Context mActivity) {
        String sessionID = mActivity.getSharedPreferences(
                "SHARED", Context.MODE_PRIVATE).getString("SESSION_ID", "");
        return sessionID;
    }

    public void setSessionID(Context mActivity, String sessionID) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously; the boolean it returns is discarded.
        editor.putString("SESSION_ID", sessionID).commit();
    }

    public void setMedicalProfileURL(Context mActivity, String profileURL) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PROFILE_URL", profileURL).commit();
    }

    /**
     * Reads the "PROFILE_URL" key and returns "" when it is unset.
     */
    public String getMedicalProfileURL(Context mActivity) {
        String sessionID = mActivity.getSharedPreferences(
                "SHARED", Context.MODE_PRIVATE).getString("PROFILE_URL", "");
        return sessionID;
    }

    /**
     * Reads the "API_KEY" key and returns "" when it is unset.
     */
    public String getAPIKey(Context mActivity) {
        String sessionID = mActivity.getSharedPreferences(
                "SHARED", Context.MODE_PRIVATE).getString("API_KEY", "");
        return sessionID;
    }

    public void setAPIKey(Context mActivity, String apiKey) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("API_KEY", apiKey).commit();
    }

    /**
     * Reads the "ENROLLMENT_ID" key and returns "" when it is unset.
     */
    public String getEnrollmentID(Context mActivity) {
        String enrollmentId = mActivity.getSharedPreferences(
                "SHARED", Context.MODE_PRIVATE).getString("ENROLLMENT_ID", "");
        return enrollmentId;
    }

    public void setEnrollmentID(Context mActivity, String enrollmentId) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ENROLLMENT_ID", enrollmentId).commit();
    }

    /**
     * The flag is stored as a string, not a boolean, so isRegistred hands back exactly what was
     * passed here.
     */
    public void setRegistred(Context mActivity, String flag) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PREFERENCES_REGISTERED", flag).commit();
    }

    /**
     * Returns the stored flag string or "" if it was never set, so callers compare strings rather
     * than test a boolean.
     */
    public String isRegistred(Context mActivity) {
        String flag = mActivity.getSharedPreferences(
                "SHARED", Context.MODE_PRIVATE).getString("PREFERENCES_REGISTERED", "");
        return flag;
    }

}
