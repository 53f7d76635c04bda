/*
 * Delivers a loaded list of phone favorites to its PhoneFavoriteProvider; FavoriteLoadTask posts
 * it on the provider's handler, and run passes the list to complete.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.GPhoneFavorite;

class FavoriteCompletionTask implements Runnable
{
    private PhoneFavoriteProvider provider = null;
    private GVector<GPhoneFavorite> favorites = null;

    public FavoriteCompletionTask(PhoneFavoriteProvider provider, GVector<GPhoneFavorite> favorites)
    {
        this.provider = provider;
        this.favorites = favorites;
    }

    @Override
    public void run()
    {
        provider.complete(favorites);
    }
}
