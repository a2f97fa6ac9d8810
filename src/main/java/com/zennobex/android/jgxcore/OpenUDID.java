package com.zennobex.android.jgxcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A per-install unique id, made once and kept in the app's SharedPreferences so that later starts
 * report the same id.
 */
public class OpenUDID {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	
	private static String mOpenUDID = null;
	
	/**
	 * Loads the kept id, making and keeping a new one on the first start.
	 */
	public static void syncContext(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = generateOpenUDID();
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		mOpenUDID = id;
	}
	
	/**
	 * The id loaded by syncContext, or null before it ran.
	 */
	public static String getOpenUDIDInContext() {
		return mOpenUDID;
	}
	
	/**
	 * A new random id: 32 hex digits.
	 */
	public static String generateOpenUDID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
