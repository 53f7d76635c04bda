package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPhoneFavorite;

/**
 * Loads favorites, then posts the result through the provider's handler so that complete runs
 * there.
 */
class FavoriteLoadTask implements Runnable
{
    private PhoneFavoriteProvider provider = null;
    private Context context = null;
    private GHandler _handler = null;
    private GVector<GPhoneFavorite> favorites = null;

    public FavoriteLoadTask(PhoneFavoriteProvider provider, Context context)
    {
        this.provider = provider;
        this.context = context;
        this._handler = provider._handler;
        this.favorites = new GVector<GPhoneFavorite>();
    }

    @Override
    public void run()
    {
        // If loading or posting throws, the exception is swallowed and complete is never called.
        try
        {
            favorites = PhoneFavoriteProvider.loadFavorites(context);

            _handler.post(new FavoriteCompletionTask(provider, favorites));
        }
        catch (Exception ex)
        {
            // No-op
        }
    }
}
