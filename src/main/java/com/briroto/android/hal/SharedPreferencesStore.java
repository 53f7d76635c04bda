/*
 * Implements GSharedPreferences over a single private SharedPreferences file named by PREFS_NAME.
 * Reads go straight to the preferences. Each write or removal opens a fresh editor, applies one
 * change and commits it synchronously before returning.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesStore
        implements GSharedPreferences
{
    public SharedPreferencesStore(Context context)
    {
        _preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //
    // GSharedPreferences
    //

    @Override
    public void putLong(String key, long value)
    {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putLong(key, value);
        // commit() writes to storage before returning, so the value is persisted once putLong
        // returns.
        editor.commit();
    }

    @Override
    public long getLong(String key, long defaultValue)
    {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return _preferences.getLong(key, defaultValue);
    }

    @Override
    public void putString(String key, String value)
    {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public String getString(String key, String defaultValue)
    {
        return _preferences.getString(key, defaultValue);
    }

    @Override
    public void remove(String key)
    {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    private SharedPreferences _preferences;
    /**
     * Renaming this file name would leave any values already stored under the old name unread.
     */
    public static final String PREFS_NAME = "com.briroto.android.v2.preferences";
}
