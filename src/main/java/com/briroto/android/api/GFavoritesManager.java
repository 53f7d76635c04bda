package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * GFavoritesManager manages user favorites.
 * <p/>The {@code GFavoritesManager} interface extends {@link com.briroto.android.api.GEventSink}.
 * See {@code GEventSink} for listener management.
 */
public interface GFavoritesManager extends GEventSink {
    /**
     * Returns the list of favorites.
     * @return the list of favorites
     */
    public GArray<GTicket> getFavorites();

    /**
     * Adds a new favorite.
     * @param ticket the ticket to add
     */
    public void addFavorite(GTicket ticket);

    /**
     * Checks whether the specified ticket is a favorite.
     * @param ticket the ticket to check
     * @return true if the ticket is a favorite
     */
    public boolean hasFavorite(GTicket ticket);

    /**
     * Finds the ticket returned from {@link #getFavorites()} which matches the specified ticket, if any.
     * @param ticket the ticket to check
     * @return the matching GTicket from {@code getFavorites()}, null if not found
     */
    public GTicket findMatch(GTicket ticket);

    /**
     * Removes the favorite.
     * @param ticket the ticket to remove
     */
    public void removeFavorite(GTicket ticket);

    /**
     * Removes the favorite.
     * @param index the index of favorite ticket to remove
     */
    public void removeFavorite(int index);

    /**
     * Updates the favorite.
     * @param ticket the updated ticket
     * @param index the index of favorite ticket to update
     */
    public void updateFavorite(GTicket ticket, int index);

    /**
     * Moves the favorite.
     * @param from the index of the favorite ticket
     * @param to the destination index where ticket was moved
     */
    public void moveFavorite(int from, int to);

    /**
     * Sets the draft that can be retrieved at a later point in time.
     * @param draftTicket the draft that can be retrieved at a later point in time
     */
    public void setDraft(GTicket draftTicket);

    /**
     * Returns the draft ticket.
     * @return the draft ticket
     */
    public GTicket getDraft();

} /* end interface GFavoritesManager */
