/*
 * Keeps the child safety PIN and the flags child_safety_pre_enter and child_safety_post_enter in
 * the default shared preferences. Each setter commits synchronously, and flags that were never set
 * read as false.
 */
package com.draviria.apple1.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class ChildSafety {

    /**
     * The PIN is stored as given, without checks. A null or empty PIN makes hasChildSafetyPin
     * report none.
     */
    public static final void setChildSafetyPin(Context context, String pin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("child_safety_pin_code", pin);
        editor.commit();
    }

    public static final void setChildSafetyPreEnter(Context context, boolean newValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("child_safety_pre_enter", newValue);
        editor.commit();
    }

    public static boolean isChildSafetyPreEnter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("child_safety_pre_enter", false);
    }

    public static final void setChildSafetyPostEnter(Context context, boolean newValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("child_safety_post_enter", newValue);
        editor.commit();
    }

    public static boolean isChildSafetyPostEnter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("child_safety_post_enter", false);
    }

    /**
     * Returns an empty string when no PIN was saved.
     */
    public static final String getChildSafetyPin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pin = prefs.getString("child_safety_pin_code", "");
        return pin;
    }

    /**
     * An empty stored PIN counts as no PIN, the same as a missing key.
     */
    public static final boolean hasChildSafetyPin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pin = prefs.getString("child_safety_pin_code", null);
        return !TextUtils.isEmpty(pin);
    }
}
