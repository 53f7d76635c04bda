/*
 * Declares the single callback a favorite provider uses, passing itself so the listener can read
 * its list.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told when a phone favorite provider has loaded its favorites.
 */
public interface GPhoneFavoriteListener extends GCommon
{
    public void phoneFavoritesReady(GPhoneFavoriteProvider provider);
}
