package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;
import de.velravik.android.maptripapi.enums.ApiError;

/**
 * An Itinerary describes a list of {@link Waypoint}s.
 * <p>
 * An Itinerary can be used to plan routes, be displayed, and saved to a
 * file.
 */
public final class Itinerary extends Handle {
    /**
     * Allocates the native itinerary and returns its handle, which the Handle superclass keeps for
     * every later native call on this object.
     */
    private static native int createEmptyItinerary();

    /**
     * Creates an empty Itinerary.
     */
    public Itinerary() {
        // The empty list starts with no waypoints; waypoints are added afterwards with
        // appendWaypoint or insertWaypoint.
        super(createEmptyItinerary());
    }

    /**
     * Builds a separate native copy, so later edits to the copy leave the source itinerary
     * unchanged.
     */
    private static native int clone(Itinerary itinerary);

    /**
     * Creates a copy of an Itinerary.
     *
     * @param itn
     *            the original Itinerary to copy
     */
    public Itinerary(final Itinerary itn) {
        super(clone(itn));
    }

    private Itinerary(final int nativeHandle) {
        super(nativeHandle);
    }

    /**
     * The boxed Integer overload lets a different Handle constructor run than the int one, so the
     * two must keep distinct parameter types.
     */
    private Itinerary(final Integer index) {
        super(index);
    }

    /**
     * Rebuilds the object from a Parcel, and is reached only through CREATOR.
     */
    private Itinerary(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Loads a route/itinerary from a file.
     * 
     * @param filename
     *            the name of the route file
     * @return {@link ApiError#SUCCESS} if the route was successfully loaded,
     *         else an error
     */
    public native ApiError loadFromFile(String filename);

    /**
     * Saves a route/itinerary to a file.
     * 
     * @param filename
     *            the name of the route file
     * @param includeVoiceInstructions
     *            whether voice messages should be included in the saved file
     * @return {@link ApiError#SUCCESS} if route was successfully saved, else an
     *         error
     */
    public native ApiError saveToFile(String filename,
            int includeVoiceInstructions, int routeProperties);

    /**
     * Appends a waypoint to the end of the Itinerary.
     *
     * @param wp
     *            the waypoint to append
     * @return {@link ApiError#SUCCESS} if the waypoint was successfully added,
     *         else an error
     */
    public native ApiError appendWaypoint(Waypoint wp);

    /**
     * Removes all points from the itinerary.
     *
     * @return {@link ApiError#SUCCESS} if all points were removed, else an
     *         error
     */
    public native ApiError removeAll();

    /**
     * Removes a waypoint from the itinerary.
     *
     * @param index
     *            0-based index of the waypoint to remove
     * @return {@link ApiError#SUCCESS} if the waypoint was removed, else an
     *         error
     */
    public native ApiError removeAt(int index);

    /**
     * Replaces the waypoint at the given index.
     */
    public native ApiError replaceWaypointAt(Waypoint wp, int index);

    /**
     * Inserts a waypoint at the given index.
     */
    public native ApiError insertWaypoint(Waypoint wp, int index);

    /**
     * Gets an Iterator for the waypoints.
     * 
     * @return the Iterator
     */
    public native Iterable<Waypoint> getWaypointIterator();

    static {
        // Every native method in this class needs the library to be loaded before the first call,
        // so it is loaded when the class is initialized.
        System.loadLibrary("maptripApi");
    }

    /**
     * Android looks up this public static field by the name CREATOR when it unparcels an
     * Itinerary, so renaming the field breaks unparcelling.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Itinerary createFromParcel(final Parcel in) {
            return new Itinerary(in);
        }

        @Override
        public Itinerary[] newArray(final int size) {
            return new Itinerary[size];
        }
    };
}
