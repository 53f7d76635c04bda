/*
 * Holds one bitmap and turns it into an encoded byte buffer and back. The bitmap is either given
 * directly or loaded from a file path or content URI with power-of-two subsampling. The setters
 * record scale, format, quality and rotation, and compress() applies scaling, then rotation, then
 * JPEG or PNG encoding into the buffer. decompress() decodes the buffer back into the bitmap, and
 * getImage() wraps the current bitmap for display. All settings live in instance fields, so they
 * must be set before compress() for it to use them.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.briroto.android.core.GDrawable;
import com.briroto.android.lib.Debug;
import com.briroto.android.ui.GDrawableExt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

class AvatarDrawable implements GDrawablePrivate, GDrawableExt
{
    @SuppressWarnings("unused")
    public AvatarDrawable(Bitmap bitmap)
    {
        _bitmap = bitmap;
    }

    @SuppressWarnings("unused")
    public AvatarDrawable(BitmapDrawable drawable)
    {
        _bitmap = drawable.getBitmap();
    }

    public AvatarDrawable(String path, int rotation)
    {
        _rotation = rotation;
        // Loading always asks for subsampling. If a URI has a readable file behind it, the stored
        // orientation may replace the rotation given here.
        _bitmap = loadBitmap(path, true);
    }

    public static GDrawable createImage(String path, int rotation)
    {
        AvatarDrawable image = new AvatarDrawable(path, rotation);
        // Returns null instead of an object with no bitmap, so the caller can see that the load
        // failed.
        if ((image._bitmap) == null)
        {
            return null;
        }
        return image;
    }

    @Override
    public BitmapDrawable getImage()
    {
        Context ctx = ContextHolderImpl.getAppContext();
        // Each call builds a new wrapper around the same bitmap, using the resources of the
        // application context.
        return new BitmapDrawable(ctx.getResources(), _bitmap);
    }

    @Override
    public void setScale(boolean enabled, int mode, int width, int height)
    {
        _scaleEnabled = enabled;
        _scaleMode = mode;
        _scaleWidth = width;
        _scaleHeight = height;
    }

    @Override
    public void setCompression(int format, int quality)
    {
        _compressFormat = format;
        _quality = quality;
    }

    @Override
    public void setRotation(int rotation)
    {
        _rotation = rotation;
    }

    @Override
    public void setBuffer(byte[] data, int mode, boolean overwrite)
    {
        // Keeps the array reference as given; getBuffer() returns it and decompress() decodes it.
        _buffer = data;
    }

    @Override
    public void clearBuffer()
    {
        _buffer = null;
    }

    @Override
    public byte[] getBuffer()
    {
        return _buffer;
    }

    @Override
    public int getLength()
    {
        return (null != _buffer) ? _buffer.length : 0;
    }

    @Override
    public boolean compress()
    {
        if (null == _bitmap)
        {
            return false;
        }

        // Scaling applies only when setScale() enabled it, and both paths rotate and encode. The
        // result is true whenever no exception escapes, even if a helper hands back a null buffer,
        // as happens for an unknown format.
        try
        {
            // Clean up any existing buffer.
            clearBuffer();

            // Scale and/or compress as necessary.
            _buffer = (_scaleEnabled)
                ? scaleAndCompress(_bitmap, _scaleWidth, _scaleHeight, _scaleMode, _rotation, _compressFormat, _quality)
                : compressBitmap(_bitmap, _compressFormat, _rotation, _quality);

            // That's all we need to do, so return.
            return true;
        }
        catch(Throwable ex)
        {
            Debug.ex(ex, false);
        }

        return false;
    }

    @Override
    public boolean decompress(boolean populateBitmap)
    {
        // Decoding uses the scale flag to choose subsampling, so the decoded bitmap can be smaller
        // than the one that was compressed. The buffer is kept for later reads unless
        // populateBitmap is true.
        if(_buffer != null)
        {
            // Decode the bytes.
            _bitmap = decodeBytes(_buffer, _scaleEnabled);

            // Clear the buffer reference, if requested.
            if(populateBitmap)
            {
                clearBuffer();
            }

            // False when the bytes could not be decoded; the previous bitmap has then already been
            // replaced by null.
            return (null != _bitmap);
        }

        return false;
    }

    //-----------------------------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------------------------

	/**
	 * Load the given image by loading as a bitmap.
	 * When required, use scaling to normalize size for faster processing.
	 * @param path
	 * @return
	 */
	private Bitmap loadBitmap(String path, boolean scale)
	{
        // Bail now if there is no path to use.
		if(Helpers.isEmpty(path))
		{
			// An empty path yields no bitmap. Otherwise a string containing a scheme separator is
			// read as a URI and anything else as a file path.
			return null;
		}

        // And load from a uri or a file based on the format.
		return (path.contains("://")) ? loadFromUri(path, scale) : loadFromFile(path, scale);
	}

	/**
	 * Loads a Bitmap object from the given uri.  If the uri maps to a readable file, that file
	 * is loaded and its stored orientation is used as the rotation; otherwise the content is
	 * decoded directly.  In any case, we do try to scale while processing.
	 * @param path  Path of the image to load.
	 * @param scale True if the image should be scaled to help improve performance.
	 * @return
	 */
	private Bitmap loadFromUri(String path, boolean scale)
	{
		// Stays null on every early exit or failure.
		Bitmap bitmap = null;

        try
        {
            // Parse the uri from the path and get the current context.
            Uri uri = Uri.parse(path);
            if(null == uri)
            {
                return bitmap;
            }
    		// Without a context there is no content resolver, so the load gives up with null.
    		Context context = ContextHolderImpl.setAppContext(null);
    		if(null == context)
    		{
    			return bitmap;
    		}

    		// Check if we can get a file with the orientation.
    		String file = null;
    		int orientation = 0;
    		Cursor cursor = null;

            // The metadata query is best effort: any failure is logged and the stream decode in
            // the finally block takes over.
            try
            {
            	// Query the content resolver for a cursor storing embedded meta-data.
            	cursor = android.provider.MediaStore.Images.Media.query(context.getContentResolver(), uri, null);
            	if((null != cursor) && cursor.moveToFirst())
                {
            		// Get a filename for the image.
                    int column = cursor.getColumnIndex("_data");
                    // A missing column gives index -1, so each value is read only when the
                    // resolver provides that column.
                    if(column >= 0)
                    {
                    	// If we have a column value it should be a path we can open up, but
                    	// make sure it exists before trying to use it.
                    	file = cursor.getString(column);
                    	// An empty or unreadable path is dropped, so the content stream is decoded
                    	// instead.
                    	if(Helpers.isEmpty(file) || !(new File(file)).canRead())
                    	{
                    		file = null;
                    	}
                    }

                    // Now get the orientation.
                    column = cursor.getColumnIndex("orientation");
                    if(column >= 0)
                    {
                    	orientation = cursor.getInt(column);
                    }
                }
            }
            catch(Throwable ex)
            {
            	Debug.ex(ex, false);
            }
            finally
            {
            	// Close the cursor as soon as we're done.
				if(null != cursor)
				{
	                cursor.close();
	                cursor = null;
				}
				// Unable to get the meta-data file?
				if(Helpers.isEmpty(file))
				{
	    			// Get dimensions for scaling to make the process faster.
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    	        // The first pass reads only the dimensions, so computeSampleSize() can choose
	    	        // the subsampling before any pixels are allocated.
	    	        options.inJustDecodeBounds = true;
	    	        InputStream is = context.getContentResolver().openInputStream(uri);
	    	        BitmapFactory.decodeStream(is, null, options);
	    	        is.close();
	    	        computeSampleSize(options);
	    	        // Get the actual bitmap.
	    	        is = context.getContentResolver().openInputStream(uri);
	    			// The stream is opened a second time because the bounds pass has already
	    			// consumed the first one.
	    			bitmap = BitmapFactory.decodeStream(is, null, options);
	    			is.close();
                    // Returning from the finally block ends the method here, so the file load
                    // below runs only when a readable file was found. On this stream path the
                    // stored orientation is not applied.
                    return bitmap;
				}
            }
            // Java does not have constrained finally blocks, so by putting the processing directly after
            // the finally block we can get pretty close though.

			// If the file exists, we can simply load from the file itself using the orientation.
			_rotation = orientation;
			// The orientation from the metadata replaces the current rotation and is applied later
			// by compress().
			bitmap = loadFromFile(file, true);
		}
		// Log the exception.
		catch(Throwable ex)
		{
			// Failures while opening or decoding the content stream also land here and give null.
			Debug.ex(ex, false);
		}

        return bitmap;
	}

	/**
	 * Loads a Bitmap from a file path if possible.
	 * @param path
	 * @return
	 */
	private static Bitmap loadFromFile(String path, boolean scale)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Without scaling the options stay at their defaults and the file is decoded at full
			// size.
			if(scale)
			{
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
		        computeSampleSize(options);
		    }
		    // The same options object, now holding the sample size, drives the full decode.
		    return BitmapFactory.decodeFile(path, options);
		}
		catch(Throwable ex)
		{
			Debug.ex(ex, false);
			return null;
		}
	}

    /**
     * Decodes the given bytes with scaling when required to use less memory.
     * @param data  The bytes to decode.
     * @return  The Bitmap.
     */
    private static Bitmap decodeBytes(byte[] data, boolean scale)
    {
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Same two-pass pattern as loadFromFile(): a bounds-only decode of the array, then the
			// real decode with the computed sample size.
			if(scale)
			{
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
		        computeSampleSize(options);
		    }
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		catch(Throwable ex)
		{
			Debug.ex(ex, false);
			return null;
		}
    }

    /**
     * Computes a suitable sample size to use when scaling bitmaps in this library to improve
     * performance as well as reduce memory requirements.
     * @param options   The bitmap options to use when scaling.
     */
    private static void computeSampleSize(BitmapFactory.Options options)
    {
    	// Compute the proposed size relative to 320 pixels on the shorter side.
    	int stepSize = 1;
    	// Example: a 2000x1500 image gives floor(1500/320) = 4. An image whose shorter side is
    	// under 320 gives 0.
    	int proposedSize = (int)(Math.floor(Math.min(options.outWidth, options.outHeight) / 320.0));

    	// The sample size is the highest power of two contained in the proposed size, at least 1.
    	int maxSampleSize = 1 << 30;
    	// Walks a single bit down from 2^30 until it meets the highest set bit of proposedSize.
    	// With 4 it stops at 4 and with 3 at 2. With 0 it runs down to 1, so the sample size is
    	// never below 1.
    	while((maxSampleSize > 1) && (0 == (proposedSize & maxSampleSize)))
    	{
    		maxSampleSize >>>= stepSize;
    	}

    	// Capture to options and setup bitmap as finished.
        options.inJustDecodeBounds = false;
        // Clearing the bounds-only flag and the measured size leaves the options ready for the
        // real decode.
        options.inSampleSize = maxSampleSize;
        options.outWidth = 0;
        options.outHeight = 0;

        // If the field is available, we can also set
        // the inPurgeable flag.
        try
        {
            // The flag is set by reflection only when the field exists on this platform; if the
            // lookup fails the options are used as they are.
            Field purgeableField = options.getClass().getField("inPurgeable");
            purgeableField.set(options, true);
        }
		catch(Throwable ex)
		{
		}
    }

    /**
     * Scaling happens before compressBitmap() rotates, so width and height are matched against the
     * unrotated bitmap.
     */
    private static byte[] scaleAndCompress(Bitmap bitmap, int width, int height, int mode, int rotation, int format, int quality)
    {
    	// Scale as required.
    	Bitmap scaled = scaleBitmap(bitmap, width, height, mode);

		// Compress the bitmap using the given format and quality
		return compressBitmap(scaled, format, rotation, quality);
    }

	/**
	 * Scales the given bitmap as specified.
	 * @param source	The bitmap to scale.
	 * @param width		The width to use for scaling.
	 * @param height	The height to use for scaling.
	 * @param scale		The mode to use for scaling.
	 * @return
	 */
	private static Bitmap scaleBitmap(Bitmap source, int width, int height, int scale)
	{
		// Initialize the result.
		Bitmap result = null;

		// Skip any processing if the target size is not set.
		if ((source != null) && (width > 0) && (height > 0))
		{
			// Compute the actual scaling we need to do in order to resize the image as desired.
            int oldWidth = source.getWidth();
            int oldHeight = source.getHeight();
			int proposedWidth = width;
			int proposedHeight = height;
    		// Mode 0 skips this block, so the bitmap is stretched to exactly width by height.
    		// Modes 1 and 2 fit inside the box and 3 and 4 cover it, while 1 and 3 keep the
    		// original size when it already qualifies.
    		if ((0 != scale) && ((oldWidth != width) || (oldHeight != height)))
    		{
				// Mode 1 never enlarges: a 100x80 source in a 200x200 box stays 100x80.
				if ((1 == scale) && ((oldWidth <= width) && (oldHeight <= height)))
				{
					proposedWidth = oldWidth;
					proposedHeight = oldHeight;
				}
				else if ((3 == scale) && ((oldWidth <= width) || (oldHeight <= height)))
				{
					// Mode 3 keeps the original as soon as either side is already within the box.
					proposedWidth = oldWidth;
					proposedHeight = oldHeight;
				}
				else if ((2 == scale) || (1 == scale))
    			{
    				// Fit follows the smaller ratio. For 1000x500 into 200x200 the ratios are 0.2
    				// and 0.4, so the result is 200x100.
    				if ((double)width / oldWidth <= (double)height / oldHeight)
    				{
        				proposedWidth = width;
    					proposedHeight = (int)(oldHeight * ((double)width / oldWidth));
    				}
    				else
    				{
    					proposedWidth = (int)(oldWidth * ((double)height / oldHeight));
        				proposedHeight = height;
    				}
    			}
    			else if ((4 == scale) || (3 == scale))
    			{
    				// Cover follows the larger ratio, so the same 1000x500 into 200x200 becomes
    				// 400x200.
    				if ((double)width / oldWidth >= (double)height / oldHeight)
    				{
        				proposedWidth = width;
    					proposedHeight = (int)(oldHeight * ((double)width / oldWidth));
    				}
    				else
    				{
    					proposedWidth = (int)(oldWidth * ((double)height / oldHeight));
        				proposedHeight = height;
    				}
    			}
    			else
    			{
    				// Any other mode value yields null, which compressBitmap() turns into a null
    				// buffer.
    				return result;
    			}
    		}

            // Perform the scaling using the computed bounds if different from original.
    		result = ((oldWidth != proposedWidth) || (oldHeight != proposedHeight))
    			? Bitmap.createScaledBitmap(source, proposedWidth, proposedHeight, true)
    			: source;
		}

		// Null also comes back when the source is null or either target side is zero or negative.
		// An unchanged size returns the source object itself.
		return result;
	}

	/**
	 * Rotates the given Bitmap object.
	 * @param bitmap	The bitmap to rotate.
	 * @param rotation	Rotation value in degrees.
	 * @return
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int rotation)
	{
		// Zero returns the same object; any other angle builds a new filtered bitmap through a
		// rotation matrix.
		if (0 != rotation)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * Uses the platform's compress support to compress the bitmap.  Rotates the bitmap as necessary
	 * if compressing to PNG or JPG.
	 * @param bitmap	The bitmap to compress.
	 * @param format	The platform-independent format to use (0 for JPEG, 1 for PNG).
	 * @param rotation	Rotation value in degrees.
	 * @param quality	The quality to use when compressing at percentage point.
	 * @return
	 */
	private static byte[] compressBitmap(Bitmap bitmap, int format, int rotation, int quality)
	{
		// Initialize the result.
		byte[] output = null;

		// Safety first.  Skip if the bitmap isn't set.
		if (null != bitmap)
		{
			// Rotate the bitmap if necessary.
			bitmap = rotateBitmap(bitmap, rotation);

			// Skip invalid format requests.
    		Bitmap.CompressFormat formatValue;
    		// Format 0 maps to JPEG and 1 to PNG; any other value returns null before anything is
    		// encoded.
    		if (0 == format)
    		{
    			formatValue = Bitmap.CompressFormat.JPEG;
    		}
    		else if(1 == format)
    		{
    			formatValue = Bitmap.CompressFormat.PNG;
    		}
    		// Unrecognized format.
    		else
    		{
    			return output;
    		}

    		// Attempt to compress the bitmap.
    		try
    		{
    			// Create the new output stream.
            	ByteArrayOutputStream stream = new ByteArrayOutputStream();

            	// Compress the bitmap to the stream.
	            bitmap.compress(formatValue, quality, stream);

	            // Extract the bytes as output, and release the stream.
            	output = stream.toByteArray();
            	stream.close();
    		}
    		// Log the exception.
    		catch(Throwable ex)
    		{
    			Debug.ex(ex, false);
    		}
		}

		return output;
	}

    //-----------------------------------------------------------------------------------------
    // Private Implementation
    //-----------------------------------------------------------------------------------------

    private Bitmap      _bitmap;
    /**
     * Encoded bytes from compress() or setBuffer(); when null, getLength() reports 0.
     */
    private byte[]      _buffer = null;
    private boolean     _scaleEnabled = false;
    /**
     * Mode codes read by scaleBitmap(): 0 stretches, 1 and 2 fit, 3 and 4 cover.
     */
    private int         _scaleMode = 0;
    private int         _scaleWidth = 0;
    private int         _scaleHeight = 0;
    /**
     * 0 selects JPEG and 1 selects PNG in compressBitmap().
     */
    private int         _compressFormat = 0;
    /**
     * Passed unchanged to Bitmap.compress(); 100 is used until setCompression() changes it.
     */
    private int         _quality = 100;
    /**
     * Degrees applied just before encoding. The value comes from the constructor, setRotation() or
     * the URI metadata.
     */
    private int         _rotation = 0;
}
