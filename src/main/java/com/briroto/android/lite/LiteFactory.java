package com.briroto.android.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.LibFactory;

/**
 * Static entry points for the lite API. Each method only forwards to BrirotoFactory, LibFactory or
 * HalFactory.
 */
public class LiteFactory
{
	/**
	 * Creates a Briroto to process requests and notifications.
	 * 
	 * @param   context  The android application context.
	 * @param   key      The application key.
	 * @param   name     A human-readable name for the application.
	 * @return   the Briroto object.
	 */
    public static GBrirotoLite createBriroto(Context context, String key, String name)
    {
        // The lite object wraps a full Briroto object created with the same context, key and name.
        return LibFactory.createBrirotoLite(BrirotoFactory.createBriroto(context, key, name));
    }

    /**
     * Constructs a ticket instance.
     * 
     * @return The GTicketLite.
     */
    public static GTicketLite createTicket(int duration, String message, GPlace destination)
    {
    	// duration, message and destination are passed to LibFactory as given.
    	return LibFactory.createTicketLite(duration, message, destination);
    }

    /**
     * Constructs a GPlace object to hold a latitude, longitude and name.
     *
     * @param   lat latitude component.
     * @param   lon longitude component.
     * @param   name user defined name.
     * @return  GPlace object.
     */
    public static GPlace createPlace(double lat, double lon, String name)
    {
    	return LibFactory.createPlace(lat, lon, name);
    }

    /**
     * Constructs the image GDrawable class for local resources with the provided
     * BitmapDrawable.
     *
     * @param   drawable BitmapDrawable for the image.
     * @return  The GDrawable object.
     * @see     GDrawable
     */
    public static GDrawable createDrawable(BitmapDrawable drawable)
	{
    	return HalFactory.createDrawable(drawable);
	}

    /**
     * Constructs the image GDrawable class for local resources with the provided
     * Bitmap.
     *
     * @param   bitmap The Bitmap to be used for the image.
     * @return  The GDrawable object.
     * @see     GDrawable
     */
    public static GDrawable createDrawable(Bitmap bitmap)
	{
    	return HalFactory.createDrawable(bitmap);
	}

    /**
     * Constructs the image GDrawable class for the given path reference.
     *
     * @param	reference	The image reference to load.
     * @param	loadFlags	Flags indicating the reference type.
     * @see     GDrawable
     */
    public static GDrawable createDrawable(String reference, int loadFlags)
    {
    	// loadFlags is passed to HalFactory as given and is not checked here.
    	return HalFactory.createDrawable(reference, loadFlags);
    }

}
