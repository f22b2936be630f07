/*
 * Decides when to show a rating dialog by counting calls in default shared preferences against a
 * threshold taken from the application's authenticator. A boolean preference, on by default, can
 * switch the prompt off.
 */
package com.draviria.apple1.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.apple1.BaseApplication;

public class RatingManager {
	private static RatingManager instance;
	private RatingManager() {}
	public static RatingManager getInstance() {
		if (instance == null) {
			instance = new RatingManager();
		}
		return instance;
	}
	
	/**
	 * Falls back to 4 when no context is given.
	 */
	private int getRatingThreshold(Context context) {
		return context != null ? ((BaseApplication) context.getApplicationContext())
				.getAuthenticator().getRateThreshold() : 4;
	}
	
	private boolean isRatingEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_rating_dialog_enabled", true);
	}
	
	public void setRatingEnabled(Context context, boolean enable) {
		if (context != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("key_rating_dialog_enabled", enable);
			editor.apply();
		}
	}
	
	/**
	 * Each call below the threshold raises the stored counter, which starts at 1. With a threshold
	 * of 4, the first three calls return false and store 2, 3 and 4; the fourth returns true and
	 * keeps doing so until resetRatingCounter removes the counter.
	 */
	public boolean shouldShowRatingDialog(Context context) {
		if (isRatingEnabled(context)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int count = pref.getInt("key_rating_counter", 1);
			if (count >= getRatingThreshold(context)) {
				return true;
			} else {
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("key_rating_counter", count + 1);
				editor.apply();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Removing the key makes the next count start again from the default of 1.
	 */
	public void resetRatingCounter(Context context) {
		if (context != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.remove("key_rating_counter");
			editor.apply();
		}
	}
}
