/*
 * Fetches the phone's favorite contacts once and sends them to the peer as a favorites list.
 * requestFavorites starts a provider on the briroto handler, with a new watcher as its listener,
 * and asks it to refresh. The ready callback reads the list, stops the provider, and sends the
 * list only when it is non-empty.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GPhoneFavoriteListener;
import com.briroto.android.hal.GPhoneFavoriteProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GPhoneFavorite;

class PhoneFavoritesWatcher implements GPhoneFavoriteListener
{
    private GMessageGateway gateway;
    private GConnection connection;
    private GBrirotoPrivate briroto;
    private GPhoneFavoriteProvider provider;


    public static void requestFavorites(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto)
    {
        GPhoneFavoriteProvider provider = HalFactory.createPhoneFavoriteProvider(briroto.getContextHolder().getContext());
        provider.start(new PhoneFavoritesWatcher(gateway, connection, briroto, provider), briroto.getHandler());
        provider.refresh(false);
    }


    private PhoneFavoritesWatcher(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, GPhoneFavoriteProvider provider)
    {
        this.gateway = gateway;
        this.connection = connection;
        this.briroto = briroto;
        this.provider = provider;
    }


    public void phoneFavoritesReady(GPhoneFavoriteProvider provider)
    {
        // Reads from the provider stored at construction rather than the argument, and stops it
        // right after reading, so each request is a single fetch.
        GArray<GPhoneFavorite> favorites = this.provider.getPhoneFavorites();
        this.provider.stop();

        // A null or empty list sends nothing, so the peer gets no reply for that request.
        if (null != favorites && 0 != favorites.length()) {
            GRpcMethod call = new PhoneFavoritesListMethod();
            call.call(this.gateway, this.connection, RpcMessages.packParameters(this.briroto, favorites));
        }
    }
}
