package de.velravik.android.api.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.FileOutputStream;

/**
 * Helper for creating bitmap fonts. This fonts registered as a texture and
 * can be rendered with OpenGL. The font itself is rendered with Androids
 * Canvas-Text methodes, so the primarily goal was to create nice outlined
 * fonts.<br>
 */
public class FontHelper {

    /**
     * Determines the space that is occupied by string.
     *
     * @param text     String with utf-8 text.
     * @param fontSize Fontsize
     * @return An integer array with 2 elements.<br>
     * Index 0 is the text-width,<br>
     * Index 1 is the text-height
     */
    public static int[] calcTextSize(String text, float fontSize) {
        final int[] result = {0, 0};
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT);
        Rect bounds = new Rect();
        // getTextBounds measures the inked pixels of the text, not its advance width.
        paint.getTextBounds(text, 0, text.length(), bounds);
        result[0] = bounds.width();
        result[1] = bounds.height();
        return result;
    }

    /**
     * Takes a string, a font-size, font-color and outline-color, to create a
     * Label as texture like described in <code>LabelTexture</code>.
     *
     * @param text queried text
     * @param fontSize font size of text
     * @param argb color of text in argb format
     * @param outline outline the text with the given width in pixels
     * @param outline_argb color of the outline in argb format
     * @param isOpenGLTex true if creating a texture for opengl, otherwise array for android-text labels
     */
    public static LabelTexture createFromString(String text, float fontSize,
                                                int argb, int outline, int outline_argb,
                                                boolean isOpenGLTex) {

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(argb);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        final Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The outline adds its width on every side. For example, bounds of 40x12 with outline 2
        // give 44x16.
        final int widthText = bounds.width() + outline * 2;
        final int heightText = bounds.height() + outline * 2;

        Path txtPath = new Path();
        // The baseline is placed at |bounds.top| because bounds.top is negative above the
        // baseline. The top of the glyphs then lands at y = 0.
        textPaint.getTextPath(text, 0, text.length(), 0, Math.abs(bounds.top), txtPath);

        // For an OpenGL texture, both sizes are rounded up to powers of two. For example, 44x16
        // becomes 64x16.
        int width = getNextPowerOfTwo(bounds.width() + outline * 2);
        int height = getNextPowerOfTwo(bounds.height() + outline * 2);
        if (!isOpenGLTex) {
            // For Android labels the exact text size is used, plus 2 extra columns.
            width = widthText + 2;
            height = heightText;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        Matrix matrix = new Matrix();
        // Pushes the text to the bottom of the bitmap. For example, with height 32, bounds height
        // 12 and outline 2, the text is shifted down by 18.
        matrix.setTranslate(outline, height - bounds.height() - outline);
        canvas.setMatrix(matrix);

        // The stroke is centred on the path, so half of the outline width lies outside the glyphs.
        // The fill drawn afterwards covers the inner half.
        if (outline > 0) {
            Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outlinePaint.setColor(outline_argb);
            outlinePaint.setTextAlign(Paint.Align.LEFT);
            outlinePaint.setTextSize(fontSize);
            outlinePaint.setTypeface(Typeface.DEFAULT);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(outline);

            // draw the outline from the text path, the text itself is drawn on top of it
            canvas.drawPath(txtPath, outlinePaint);
        }
        canvas.drawPath(txtPath, textPaint);

        final LabelTexture labelTex = new LabelTexture();
        labelTex.data = getRgbaPixels(bitmap);
        labelTex.width = width;
        labelTex.height = height;
        // textWidth and textHeight are the real text extent. width and height can be larger
        // because of power-of-two padding.
        labelTex.textWidth = widthText;
        labelTex.textHeight = heightText;

        return labelTex;
    }

    /**
     * Takes string that contains utf-8 text and is drawn with the specified
     * color and size on the selected position with the given image.
     * <br>The result is returned as LabelTexture.
     */
    public static LabelTexture createFromImageWithText(String imageFile, String text,
            int xOffset, int yOffset,
            int position, int textColor,
            float textSize) {
        if (text == null)
            return null;

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(textColor);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap outputBitmap;
        try {
            // decodeFile returns null for a missing or unreadable file. The copy then throws, and
            // the method returns null.
            outputBitmap = BitmapFactory.decodeFile(imageFile);
            // The copy is mutable ARGB_8888, so the Canvas can draw on it and getRgbaPixels sees
            // 32-bit pixels.
            outputBitmap = outputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            return null;
        }

        String txt = text;
        int dx = xOffset;
        int dy = yOffset;

        int imgWidth = outputBitmap.getWidth();
        int imgHeight = outputBitmap.getHeight();

        // Shift has lower precedence than minus, so this is (imgWidth - width) / 2. For example,
        // 100 - 40 >> 1 gives 30.
        int cx = imgWidth - bounds.width() >> 1;
        // cy is the bottom of the centred text. For example, an image 50 high with text 10 high
        // gives (40 >> 1) + 10 = 30.
        int cy = (imgHeight - bounds.height() >> 1) + bounds.height();
        int xLeft = 0;
        int xRight = imgWidth - bounds.width();
        int yTop = bounds.height();
        int yBottom = imgHeight;
        // the position code selects the horizontal and vertical anchor of the text
        switch (position) {
            // 0 is centre, 1 bottom centre, 2 bottom right, 3 bottom left, 4 top centre, 5 top
            // right, 6 top left, 7 middle left and 8 middle right. Any other value means bottom
            // centre.
            case 0:
                break;
            case 1:
                cy = yBottom;
                break;
            case 2:
                cx = xRight;
                cy = yBottom;
                break;
            case 3:
                cx = xLeft;
                cy = yBottom;
                break;
            case 4:
                cy = yTop;
                break;
            case 5:
                cx = xRight;
                cy = yTop;
                break;
            case 6:
                cx = xLeft;
                cy = yTop;
                break;
            case 7:
                cx = xLeft;
                break;
            case 8:
                cx = xRight;
                break;
            default:
                cy = yBottom;
                break;
        }

        cx += dx;
        // A positive yOffset moves the text up.
        cy -= dy;
        // bounds.height() + bounds.top equals bounds.bottom, the descent below the baseline.
        // Subtracting it turns the bottom edge into the baseline that drawText expects.
        cy -= (bounds.height() + bounds.top);

        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawText(txt, cx, cy, textPaint);

        final LabelTexture texture = new LabelTexture();
        texture.data = getRgbaPixels(outputBitmap);
        texture.width = outputBitmap.getWidth();
        texture.height = outputBitmap.getHeight();
        // For image labels the text size reported is the whole image.
        texture.textWidth = outputBitmap.getWidth();
        texture.textHeight = outputBitmap.getHeight();

        return texture;
    }

    private static void dumpImage(Bitmap bitmap, String filename) {
        try {
            final FileOutputStream fos = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
            fos.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Converts an 32-bit image to a byte-array containing the red, green, blue and
     * alpha values of each pixel, one byte each.
     */
    public static byte[] getRgbaPixels(Bitmap bitmap) {
        // getPixels returns ARGB ints, which are reordered here into R, G, B, A bytes.
        final int[] preparationBuffer = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(preparationBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final byte[] pixelBuffer = new byte[preparationBuffer.length * 4];
        for (int i = 0; i < preparationBuffer.length; i++) {
            final int offset = i * 4;
            pixelBuffer[offset] = (byte) ((preparationBuffer[i] & 0x00ff0000) >> 16); // red
            pixelBuffer[offset + 1] = (byte) ((preparationBuffer[i] & 0x0000ff00) >> 8); // green
            pixelBuffer[offset + 2] = (byte) (preparationBuffer[i] & 0x000000ff); // blue
            // The sign extension from >> on negative pixels does no harm, because the byte cast
            // keeps only the low 8 bits.
            pixelBuffer[offset + 3] = (byte) ((preparationBuffer[i] & 0xff000000) >> 24); // alpha
        }

        return pixelBuffer;
    }

    /**
     * Returns the next power of two. Returns the input value if it is already a
     * power of 2.
     */
    private static int getNextPowerOfTwo(int val) {
        // Decrementing keeps exact powers unchanged. The shifts copy the highest set bit into all
        // lower bits, and the increment carries into the next power. For example, 44 becomes 43,
        // then 63, then 64. An input of 0 returns 0.
        val--;
        val |= val >> 1;
        val |= val >> 2;
        val |= val >> 4;
        val |= val >> 8;
        val |= val >> 16;
        val++;
        return val;
    }
}
