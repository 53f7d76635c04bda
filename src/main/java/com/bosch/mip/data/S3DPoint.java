/*
 * Extends the two-dimensional point with a z coordinate. The constructor hands x and y to the
 * parent and then sets z.
 */
package com.bosch.mip.data;

public class S3DPoint extends S2DPoint {
    /**
     * This field is public, so it can be changed directly as well as through setZ.
     */
    public float z;

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public S3DPoint(float x, float y, float z) {
        super(x, y);
        this.z = z;
    }
}
