/*
 * Maps each supported image width to its pixel count, with 0 marking an unknown width; for
 * example, getValue returns 960 for IMAGE_WIDTH_960.
 */
package com.bosch.mip.data;

public enum SupportedImageWidth {
    IMAGE_WIDTH_UNKNOWN(0), IMAGE_WIDTH_1280(1280), IMAGE_WIDTH_960(960), IMAGE_WIDTH_720(720), IMAGE_WIDTH_640(640);

    private final int width;

    SupportedImageWidth(int width) {
        this.width = width;
    }

    public int getValue() {
        return width;
    }
}
