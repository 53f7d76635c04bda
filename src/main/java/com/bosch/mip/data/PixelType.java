/*
 * Maps each pixel type to a fixed integer id: STANDARD to 0 and ULTRAPIXEL to 1.
 */
package com.bosch.mip.data;

public enum PixelType {
    STANDARD(0), ULTRAPIXEL(1);

    private final int pixelTypeId;

    PixelType(int pixelTypeId) {
        this.pixelTypeId = pixelTypeId;
    }

    public int getValue() {
        return pixelTypeId;
    }
}
