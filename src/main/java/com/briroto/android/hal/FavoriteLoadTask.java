/*
 * Loads the phone favorites for a PhoneFavoriteProvider and hands the result back through the
 * provider's handler. The constructor takes that handler from the provider. run fetches the list
 * with the static loadFavorites, then posts a FavoriteCompletionTask, so complete runs on the
 * handler's thread and not on the thread that ran this task.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPhoneFavorite;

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
        // Replaced in run on both success and failure.
        this.favorites = new GVector<GPhoneFavorite>();
    }

    @Override
    public void run()
    {
        // If loading throws, complete is still called, with an empty list of favorites.
        try
        {
            favorites = PhoneFavoriteProvider.loadFavorites(context);
        }
        catch (Exception ex)
        {
            favorites = new GVector<GPhoneFavorite>();
        }

        _handler.post(new FavoriteCompletionTask(provider, favorites));
    }
}
