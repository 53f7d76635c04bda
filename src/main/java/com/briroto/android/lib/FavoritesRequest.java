package com.briroto.android.lib;

/**
 * This class syncs favorites from the server and updates the favorites manager with the new values.
 *
 */
/* package */ class FavoritesRequest extends ServerRequest
{
    /**
     * Constructor
     *
     * @param briroto Briroto instance
     */
    public FavoritesRequest(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _response = new FavoritesResponse();
        result = _response;

    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        // Only another FavoritesRequest gets the nonzero answer 4; every other endpoint gets 0.
        return (endpoint instanceof FavoritesRequest) ? 4 : 0;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/favorites");
        // Fixed path with no query parameters; returns false.
        return false;
    }

    /**
     * Parses the value and updates the corresponding resource.
     */
    @Override
    public boolean process()
    {
        // result ok
        boolean success = _response.result.equals("ok");
        // Favorites change only when the result is "ok"; any other result leaves them untouched.
        if (success)
        {
            // update favorites
            GFavoritesManagerPrivate favoritesPrivate = (GFavoritesManagerPrivate)_briroto.getFavoritesManager();
            // data stays null if the response had no "data" object; -1L is passed as the third
            // argument.
            favoritesPrivate.updateFavorites(_response.data, _response.version, -1L);
        }

        return success;
    }

    /**
     * Resets the response.
     */
    @Override
    public void cancel()
    {
        // clear current response
        _response = new FavoritesResponse();

        // set as result
        result = _response;
    }

    /**
     * Briroto class that's used to process the response
     */
    private FavoritesResponse _response;

    /**
     * GBriroto instance
     */
    private GBrirotoPrivate _briroto;
}
