package de.velravik.android.maptripapi;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.enums.CoordinateSystem;

/**
 * Static native conversions between external coordinate systems and the internal projection. They
 * have no thread check or ApiCallHelper hop.
 */
public final class Projection {
    /**
     * Converts given coordinates in given coordinate system to internal coordinates.
     * 
     * @param srcSystem
     *            The coordinate system in which the coordinates are handed over
     * @param srcCoords
     *            The coordinates to convert
     */
    public static native Position toInternalCoordinates(CoordinateSystem srcSystem, Position srcCoords);

    /**
     * Converts given coordinates in projection used internally to WGS84.
     * 
     * @param internalCoordinates
     *            The coordinates to convert
     */
    public static native Position internalCoordinatesToWGS84(Position internalCoordinates);

    /**
     * Converts given coordinates from WGS84 into coordinates used internally.
     * 
     * @param WGS84Coordinates
     *            The coordinates to convert
     */
    public static native Position WGS84ToInternalCoordinates(Position WGS84Coordinates);

    static {
        System.loadLibrary("maptripApi");
    }

}
