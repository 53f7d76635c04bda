/*
 * Wraps a point with integer x and y coordinates that lives in the native maptripApi library. Each
 * public constructor gets an int handle from a native factory and passes it to the Handle
 * superclass, and the getters and setters then work through native calls.
 */
package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;
import de.velravik.android.maptripapi.enums.ApiError;

/**
 * Defines a Point in integer coordinates
 */
public final class Point extends Handle {
	public Point()
	{
		super(create());
	}

	public Point(int xcoord, int ycoord)
	{
		super(createWithCoordinate(xcoord, ycoord));
	}

	public native int getXCoord();

	public native int getYCoord();

	public native ApiError setXCoord(int xcoord);

	public native ApiError setYCoord(int ycoord);

	private static native int create();

    private static native int createWithCoordinate(int xcoord, int ycoord);

	private Point(Parcel parcel)
	{
		super(parcel);
	} 
	
	private Point(int handle)
	{
		super(handle);
	}

    private Point(Integer handle)
    {
        super(handle);
    }

    static {
        // The library is loaded in the static initializer, so the native methods are bound before
        // any constructor calls create().
        System.loadLibrary("maptripApi");
    }

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Point createFromParcel(Parcel in) {
			return new Point(in);
		}

		public Point[] newArray(int size) {
			return new Point[size];
		}
	};
}
