/*
 * Declares a provider lifecycle: start registers a listener and handler, refresh triggers loading,
 * getPhoneFavorites reads the latest result, and stop ends it.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPhoneFavorite;

/**
 * Loads the phone's starred contacts.
 */
public interface GPhoneFavoriteProvider extends GCommon
{
    public void start(GPhoneFavoriteListener listener, GHandler handler);
    public void stop();
    public void refresh(boolean force);
    public GArray<GPhoneFavorite> getPhoneFavorites();
}
