/*
 * Wraps one private SharedPreferences file with string and boolean getters and setters. The
 * setters use apply, so disk writes are queued while later reads already see the new value.
 */
package com.quatavex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatavex.constant.Constant;

/**
 * The app's settings, kept in the SharedPreferences named Constant.PREFRENCE. A string that was
 * never set reads as "false", which SplachScreenActivity checks lastDate against.
 */
public class Preference {

    private SharedPreferences sharedPreferences;

    public Preference(Context context) {
        sharedPreferences = context.getSharedPreferences(Constant.PREFRENCE, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // The "false" default applies to every key, so an unset key reads the same as one stored
        // as "false".
        return sharedPreferences.getString(key, "false");
    }

    public void set(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
