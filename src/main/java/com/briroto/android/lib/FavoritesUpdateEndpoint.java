package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Endpoint to push favorite updates to server
 */
class FavoritesUpdateEndpoint extends BaseJob
{
    public FavoritesUpdateEndpoint(GBrirotoPrivate briroto, GPrimitive favorites, String version, long lastOperationIndex) {
        _briroto = briroto;
        _favorites = favorites;
        _version = version;
        _lastOperationIndex = lastOperationIndex;

        // Set the response result now.
        _response = new ApiResponse();
        result = _response;
    }

    /**
     * Returns 2 when the other endpoint is also a favorites update, and 0 for any other endpoint.
     */
    public int shouldAdd(GApiEndpoint endpoint)	{
        if (endpoint instanceof FavoritesUpdateEndpoint) {
            return 2;
        }
        return 0;
    }

    /**
     * The version is appended without encoding. Returns true only when a query string was added.
     */
    public boolean url(StringBuilder buf) {
        buf.append("users/self/favorites/update");

        // Version
        if (_version != null) {
            buf.append("?version=");
            buf.append(_version);
            return true;
        }

        return false;
    }

    public String post() {
        return JsonSerializer.toString(_favorites);
    }

    /**
     * Process the results of the job.
     */
    public boolean process() {
        // On "ok", favorites are stored with the version from the server response and the
        // last operation index given at construction. On "failure" the result is false. A
        // version mismatch also queues a fresh FavoritesRequest. Any other status returns true
        // without storing anything.
        if (_response.result.equals("ok")) {
            GFavoritesManagerPrivate favoritesManager = (GFavoritesManagerPrivate)_briroto.getFavoritesManager();

            // Store the pushed favorites with the new version and the last operation index.
            favoritesManager.updateFavorites(_favorites, _response.version, _lastOperationIndex);
        } else if (_response.result.equals("failure")) {

            // On a version mismatch, request the favorites from the server again.
            if (_response.error.equals("version_mismatch")) {
                _briroto.getServerPost().invokeEndpoint(new FavoritesRequest(_briroto), true);
            }

            return false;
        }

        return true;
    }

    public void cancel() {
        // Switch to a fresh response object.
        _response = new ApiResponse();
        result = _response;
    }

    /**
     * Briroto instance.
     */
    private GBrirotoPrivate _briroto;
    private GPrimitive _favorites;
    /**
     * Current favorites version
     */
    private String _version;
    /**
     * Index of the last operation in the pushed favorites, passed on to the favorites manager on
     * success.
     */
    private long _lastOperationIndex;
    /**
     * Result of the job (success or failure).
     */
    private ApiResponse _response;
}
