/*
 * Declares saving, loading and removing string values by key, where each call states whether the
 * stored value is encrypted.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Store for secrets such as account credentials.
 */
public interface GKeychain extends GCommon
{
    public boolean save(String key, String value, boolean encrypt);
    public String load(String key, boolean encrypted);
    public boolean remove(String key, boolean encrypted);
}
