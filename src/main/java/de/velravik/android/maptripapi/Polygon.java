package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.Handle;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.List;

/**
 * A Polygon. A Polygon is a set of points in a defined order which form a an "enclosed" region. The polygon will be
 * drawn assuming a linear extension between the points.
 */
public final class Polygon extends Handle {
	/**
	 * Creates an empty native polygon. Points can be added later with setPoints.
	 */
	public Polygon()
	{
		super(create());
	}

	/**
	 * Creates a new polygon containing a number of points.
	 * 
	 * @param points
	 *            a list of {@link Point}
	 */
	public Polygon(List<Point> points)
	{
		// The list is handed to native code at construction time, and its order defines the
		// outline.
		super(createWithPoints(points));
	}

	/**
	 * @return the point list or a ApiError reference. See {@link Task} for details.
	 */
	public native Iterable<Point> getPoints();

	/**
	 * Point order sets the edge order, since the polygon joins consecutive points linearly.
	 */
	public native ApiError setPoints(List<Point> points);

	
	/**
	 * Get a double attribute value of this polygon.
	 * @param attributeName
	 * @return the value or Double.NaN to indicate an error.
	 */
	public native double getAttributeAsDouble(String attributeName);
	
	/**
	 * Get an integer attribute value of this polygon.
	 * @param attributeName
	 * @return the value or Integer.MIN_VALUE to indicate an error.
	 */
	public native int getAttributeAsInt(String attributeName);
	
	/**
	 * Get a String attribute of this polygon.
	 * @param attributeName The name representing the attribute to be retrieved.
	 */
	public native String getAttributeAsString(String attributeName);

	private Polygon(int handle)
	{
		super(handle);
	}

	private Polygon(Integer handle)
	{
		super(handle);
	}

	private static native int create();

    private static native int createWithPoints(List<Point> points);

    private Polygon(Parcel parcel)
	{
		super(parcel);
	}

    static {
        System.loadLibrary("maptripApi");
    }

    @SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Polygon createFromParcel(Parcel in) {
			return new Polygon(in);
		}

		public Polygon[] newArray(int size) {
			return new Polygon[size];
		}
	};
}
