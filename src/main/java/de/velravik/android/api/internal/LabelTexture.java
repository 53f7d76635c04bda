package de.velravik.android.api.internal;

/**
 * Carrier class for creating Labels as texture images 
 */
public class LabelTexture {
    /** image data (RGBA) */
    public byte data[] = null;
    /** width of image data */
    public int width;
    /** height of image data */
    public int height;
    
    /* for creating android labels */
    /** width of the text */
    public int textWidth;
    /** height of the text */
    public int textHeight;
}
