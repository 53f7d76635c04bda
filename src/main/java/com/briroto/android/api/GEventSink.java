package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * GEventSink is the main event source for Briroto event listeners and context.
 * <p/>Each {@code GEventSink} object keeps a collection of {@link #addListener registered} {@link GEventListener}
 * instances to be notified of generated events.
 * <p/>{@code GEventSink} can store context objects by providing an identifier which can be later used
 * to retrieve the context object.
 */
public interface GEventSink extends GEventListener {
    /**
     * Returns the array of objects which are listening to the events from this event source.
     * @return the array of objects which are listening to the events from this event source
     */
    public GArray<GEventListener> getListeners();

    /**
     * Adds a listener for the callback notifications.
     * @param listener the listener to keep
     * @return a listener was added
     */
    public boolean addListener(GEventListener listener);

    /**
     * Removes a listener.
     * @param listener  the listener to remove
     * @return a listener was removed
     */
    public boolean removeListener(GEventListener listener);

    /**
     * Associates an arbitrary context object with the specified identifier.
     * @param contextId the identifier that represents the context
     * @param context the object containing the context data to be associated with the identifier
     */
    public void associateContext(long contextId, Object context);

    /**
     * Removes the context associated with the specified identifier.
     * @param contextId the context identifier
     */
    public void clearContext(long contextId);

    /**
     * Returns collection of context identifiers which are associated with context objects.
     * @return collection of context identifiers which are associated with context objects
     */
    public Enumeration<Long> getContextKeys();

    /**
     * Returns the context object associated with the identifier.
     * @param contextId the identifier to look up
     * @return the associated Object, otherwise null
     */
    public Object getContext(long contextId);

    /**
     * Checks whether a context is associated with the specified identifier.
     * @param contextId the identifier to look up
     * @return whether the context is associated with specified identifier
     */
    public boolean hasContext(long contextId);

    /**
     * Derives context from the specified source.
     * @param source GEventSink that represents the source of the context to be deriving
     */
    public void deriveContext(GEventSink source);
} /* end interface GEventSink */
