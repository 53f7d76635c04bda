/*
 * Carries one position fix as a value object: the constructor takes all nine values at once and
 * only getters are public. Because the fields are protected, a subclass can still change them.
 */
package com.bosch.mip.data;

/**
 * A position fix as the SDK takes it: longitude first, coordinates narrowed to float, accuracies in
 * whole units (-1 when unknown).
 */
public class SDKLocation {
    protected float longitude;
    protected float latitude;
    protected float altitude;
    protected float heading;
    protected int accuracyHorizontal;
    protected int accuracyVertical;
    protected boolean valid;
    protected long timeMs;
    protected float speed;

    /**
     * Longitude comes before latitude here, which is the reverse of CoreFactory.createLocation.
     * Both are float, so swapped arguments still compile and give a wrong position without any
     * error.
     */
    public SDKLocation(float longitude, float latitude, float altitude, float heading, int accuracyHorizontal,
                       int accuracyVertical, boolean valid, long timeMs, float speed) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.heading = heading;
        this.accuracyHorizontal = accuracyHorizontal;
        this.accuracyVertical = accuracyVertical;
        this.valid = valid;
        this.timeMs = timeMs;
        this.speed = speed;
    }

    public float getLongitude() { return longitude; }

    public float getLatitude() { return latitude; }

    public float getAltitude() { return altitude; }

    public float getHeading() { return heading; }

    public int getAccuracyHorizontal() { return accuracyHorizontal; }

    public int getAccuracyVertical() { return accuracyVertical; }

    public float getSpeed() { return speed; }
}
