/*
 * Maps each road sign origin, both single sources and their combinations, to a fixed integer from
 * 0 to 6. Because the ids are explicit, reordering the constants does not change the values
 * getOrigin returns.
 */
package com.bosch.mip.data;

public enum RoadSignOrigin {
    ORIGIN_UNKNOWN(0), ORIGIN_CAMERA(1), ORIGIN_SERVER(2), ORIGIN_CAMERA_SERVER(3), ORIGIN_STATIC(
            4), ORIGIN_CAMERA_STATIC(5), ORIGIN_SERVER_STATIC(6);

    private final int origin;

    RoadSignOrigin(int origin) {
        this.origin = origin;
    }

    public int getOrigin() {
        return origin;
    }
}
