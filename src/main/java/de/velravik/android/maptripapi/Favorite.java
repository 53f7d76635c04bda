package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.ApiError;

/**
 * Favorites-Module
 *
 * The Favorites-Module gives access to a data set of favorite positions.
 * These can be used as favorite destinations in the Navigation package.
 */
public final class Favorite {
    
    /**
     * Appends a waypoint to the list of favorites
     *
     * The following diagram shows the availability of the addFavorite method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/addFavorite01.png">
     *
     * @param waypoint the waypoint to add
     * @return On success, the method returns ApiError.NO_ERROR. Otherwise, one of the following errors is returned:
     *        <br> ApiError.INVALID_WAYPOINT if the waypoint could not be added to the favorites
     */
    public native static ApiError addFavorite(Waypoint waypoint) ;

    /**
     * Returns an iterable to enumerate the favorites
     *
     * The following diagram shows the availability of the getFavoriteIterator method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/getFavoriteIterator01.png">
     *
     * @return an iterable over the favorites
     */
    public native static Iterable<Waypoint> getFavoriteIterator() ;

    /**
     * Inserts a favorite into the list at the specified position
     *
     * The following diagram shows the availability of the insertFavoriteAt method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/insertFavoriteAt01.png">
     *
     * @param fav the waypoint to add
     * @param index the index where to insert the favorite
     * @return On success, the method returns ApiError.NO_ERROR. Otherwise, one of the following errors is returned:
     *        <br> ApiError.INVALID_WAYPOINT if the waypoint could not be added
     *        <br> ApiError.INVALID_PARAMETER if the given index exceeds the array size
     */
    public native static ApiError insertFavoriteAt(Waypoint fav, int index) ;

    /**
     * Removes all favorites
     *
     * The following diagram shows the availability of the removeAll method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/removeAll01.png">
     *
     * @return ApiError.NO_ERROR
     */
    public native static ApiError removeAll() ;

    /**
     * Removes the favorite at a certain position
     *
     * The following diagram shows the availability of the removeAt method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/removeAt01.png">
     *
     * @param index the index of the favorite to remove
     * @return On success, the method returns ApiError.NO_ERROR. If the index exceeds the number of favorites, the method
     * returns ApiError.INVALID_PARAMETER.
     */
    public native static ApiError removeAt(int index) ;

    /**
     * Replaces a favorite at a specific position
     *
     * The following diagram shows the availability of the replaceFavoriteAt method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/replaceFavoriteAt01.png">
     *
     * @param fav the new favorite to put into the array
     * @param index the index to replace
     * @return On success, the method returns ApiError.NO_ERROR. Otherwise, one of the following errors is returned:
     *        <br> ApiError.INVALID_WAYPOINT if the new waypoint is invalid
     */
    public native static ApiError replaceFavoriteAt(Waypoint fav, int index) ;

    static {
        // All methods here are static natives, so this block makes sure the library is loaded
        // before the first call.
        System.loadLibrary("maptripApi");
    }
}
