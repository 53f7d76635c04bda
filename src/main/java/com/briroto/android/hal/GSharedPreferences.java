/*
 * Declares typed get and put for long and string values by key, plus removal; each getter takes a
 * default value.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Small persistent key-value store.
 */
public interface GSharedPreferences extends GCommon
{
    public void putLong(String key, long value);
    public long getLong(String key, long defaultValue);
    public void putString(String key, String value);
    public String getString(String key, String defaultValue);
    public void remove(String key);
}
