package com.ixviza.sanketlife.development;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wraps the private "app" SharedPreferences file with string and string-list access. A list is
 * stored as one string joined with a fixed three-character separator, so an entry that contains
 * that separator comes back split into pieces.
 */
class PrefsStore {
    private final SharedPreferences prefs;

    PrefsStore(Context context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);

    }

    /**
     * Only putStringList calls this; the getters and remove pass the key straight to
     * SharedPreferences.
     */
    private void checkKey(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
    }

    /**
     * A missing key reads as "", and TextUtils.split returns an empty array for empty text, so the
     * result is an empty list rather than one empty entry. A saved empty list reads back the same
     * way, and so does a list holding a single empty string.
     */
    ArrayList<String> getStringList(String key) {
        final String dsb = prefs.getString(key, "");
        final String[] split = TextUtils.split(dsb, "\u201A\u2017\u201A");
        return new ArrayList<>(Arrays.asList(split));
    }

    void putStringList(String key, ArrayList<String> data) {
        checkKey(key);
        final String[] myStringList = data.toArray(new String[data.size()]);
        // apply() writes to disk asynchronously, but later reads through the same preferences see
        // the new value at once.
        prefs.edit().putString(key, TextUtils.join("\u201A\u2017\u201A", myStringList)).apply();
    }

    /**
     * Returns "" for a missing key, so an absent key and a stored empty string look the same;
     * contains tells them apart.
     */
    String getString(String key) {
        return prefs.getString(key, "");
    }

    void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    boolean contains(String key) {
        return prefs.contains(key);
    }
}
