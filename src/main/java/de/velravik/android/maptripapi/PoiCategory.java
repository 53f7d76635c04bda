package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;

import java.util.concurrent.Callable;

/**
 * Main class to retrieve information about POI categories. It also has
 * functionality to set up the POI warner.
 */
public final class PoiCategory extends Handle 
{
	/**
	 * Must run before any native method of this class; the library is shared with Navigation.
	 */
	static
	{
		System.loadLibrary("maptripApi");
	}

	/**
	 * The CREATOR which allows to create PoiCategory objects from a Parcel
	 */
	public final static Parcelable.Creator   CREATOR = new Parcelable.Creator()
	{
		// Rebuilds the wrapper from a parcel written through Handle.
		public PoiCategory createFromParcel(Parcel in)
		{
			return new PoiCategory(in);
		}
		
		public PoiCategory[] newArray(int size)
		{
			return new PoiCategory[size];
		}
	};
	
	/**
	 * Returns the corresponding icon path
	 * @return	Path to the icon associated with the POI category.
	 */
	public native String getIconPath();
	
	/**
	 * Returns the ID database column name
	 * @return id column name
	 */
	public native String getIdColumn();
	
	/**
	 * Returns the TypeIDs of the category.
	 * @return typeId String of the category.
	 */
	public native String getTypeIdStr();
	
	/**
	 * Returns the name of the category
	 * @return name 
	 */
	public native String getName();
	
	/** 
	 * This method returns an URL to the HTML file containing information about the category. 
	 * @return Returns a URL to the html file describing the corresponding POI category.
	 */
	public native String getHtmlUrl();

	/**
	 * Checks whether this category has sub categories in it.
	 * @return true if it has sub categories, false otherwise
	 */
	public native boolean hasSubCategories(); 
	
	/**
	 * Returns a list of all POI sub-categories of this category.
	 * @return The PoiCategory objects representing the corresponding categories.
	 */
	public native Iterable<PoiCategory> getSubCategories();
	
	/**
	 * Returns the Toplevel Category
	 * @return toplevel category
	 */
	public static native PoiCategory getToplevelCategory( );

	/**
	 * Returns the currently visible category of the map view
	 * @return Currently visible POI category
	 */
	public static native PoiCategory getCurrentlyVisibleCategory( );
	
	/**
	 * Returns the POI warner distance for the given category.
	 * @return The warning distance.
	 */
	public int getWarningDistance()
	{
		// Same thread hand-off as Navigation: direct on the map view's thread, otherwise run there
		// through ApiCallHelper and waited for.
		if (MapView.isValidThread())
			return getWarningDistanceNative();
		else
		{
			ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
				public Integer call() throws Exception {
					return getWarningDistanceNative();
				} });
			// Unboxed on return, so a null result would throw NullPointerException.
			return apiCall.execute();
		}
	}
	
	/**
	 * Sets the POI warner distance for the given category.
	 * @param iDistance The new distance in meters, the current route should be 
	 * searched for POIs of the specified POI category.
	 */
	public void setWarningDistance(final int iDistance)
	{
		// The distance is in metres along the current route within which POIs of this category
		// trigger a warning.
		if (MapView.isValidThread())
			setWarningDistanceNative(iDistance);
		else
		{
			// The void native call needs a Callable<Void> that returns null.
			ApiCallHelper<Void> apiCall = new ApiCallHelper<Void>(new Callable<Void>() {
				public Void call() throws Exception {
					setWarningDistanceNative(iDistance);
					return null;
				} });
			apiCall.execute();
		}
	}

	/**
	 * Returns the filter string used for filtering the POIs of this category for the POI warner.
	 * @return The filter declaration for the corresponding category.
	 */
	public String getWarningFilter()
	{
		if (MapView.isValidThread())
			return getWarningFilterNative();
		else
		{
			ApiCallHelper<String> apiCall = new ApiCallHelper<String>(new Callable<String>() {
				public String call() throws Exception {
					return getWarningFilterNative();
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Sets the filter string used for filtering the POIs of this category for the POI warner.
	 * @param Filter Filter expression
	 */
	public void setWarningFilter(final String Filter)
	{
		// The filter is passed through unchanged; its syntax is checked only on the native side.
		if (MapView.isValidThread())
			setWarningFilterNative(Filter);
		else
		{
			ApiCallHelper<Void> apiCall = new ApiCallHelper<Void>(new Callable<Void>() {
				public Void call() throws Exception {
					setWarningFilterNative(Filter);
					return null;
				} });
			apiCall.execute();
		}
	}
	
	/**
	 * Wraps an existing native handle.
	 */
	private PoiCategory(int handle)
	{
		// Native code uses these constructors to wrap handles it returns, for example
		// sub-categories.
		super(handle);
	}
	
	/**
	 * Wraps an existing native handle.
	 */
	private PoiCategory(final Integer handle)
	{
		super(handle);
	}

	private PoiCategory(Parcel in)
	{
		super(in);
	}
	
	/**
	 * These natives must be called on the map view's thread; the public wrappers above ensure
	 * this.
	 */
	private native int getWarningDistanceNative();
	private native void setWarningDistanceNative(int iDistance);

	private native String getWarningFilterNative( );
	private native void setWarningFilterNative( String Filter);

}
