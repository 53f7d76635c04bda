/*
 * String key-value store backed by a SharedPreferences file named PREFS_NAME. save and remove
 * write with commit, which blocks until the data is stored, and they return true without checking
 * commit's result. load returns null for a missing key.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

class KeychainPrefs implements GKeychain {

    public static final String PREFS_NAME = "com.briroto.android.v2.keychain";

    public KeychainPrefs(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean save(String key, String value, boolean encrypt) {
        // We do not encrypt prefs.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
        return true;
    }

    @Override
    public String load(String key, boolean encrypted) {
        return prefs.getString(key, null);
    }

    @Override
    public boolean remove(String key, boolean encrypted) {
        // We do not encrypt prefs.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
        return true;
    }

    private SharedPreferences prefs;
}
