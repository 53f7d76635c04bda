package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * This class represents a selected area on the map. Selections can be added to
 * the map for the user to show which area is important to him. You can only
 * create a Selection using one of the static methods. If one of these methods
 * return null, your selection was not found. Alternatively, your Selection can
 * be deleted or the underlying ShapeFile not valid.
 * 
 */
public final class Selection extends Handle {

	/**
	 * Searches the given layers within iPixelRadius screen pixels of center, so the same radius
	 * covers more ground when the map is zoomed out.
	 */
	private native static Selection selectFromMapNative(Position center,
			long iPixelRadius, String wcLayers);

	/**
	 * Directly selects the POIs which were found in the given layer around the
	 * given position.
	 * 
	 * @return The created selection.
	 */
	static public Selection selectFromMap(final Position center,
            final long iPixelRadius, final String wcLayers) {
		// Stays null when nothing is found around the center; callers must check for null before
		// using the selection.
		Selection selection = null;
		
		// Native calls are made directly only on the thread MapView accepts; from any other thread
		// the call is wrapped in a Callable and handed to ApiCallHelper, so the native side is
		// reached from one thread only.
		if (MapView.isValidThread()) {
            selection = selectFromMapNative(center, iPixelRadius, wcLayers);
        } else {
            // The parameters are final so the anonymous Callable can capture them for the call on
            // the other thread.
            ApiCallHelper<Selection> apiCall = new ApiCallHelper<Selection>(new Callable<Selection>() {
                public Selection call() throws Exception {
                    return selectFromMapNative(center, iPixelRadius, wcLayers);
                }
            });
            
            // The calling thread gets the result back from ApiCallHelper, so this method returns a
            // value rather than a pending result.
            selection = apiCall.execute();
        }
		return selection;
	}

	/**
	 * Builds a selection from a shape file; per the class comment, a null result can also mean the
	 * shape file is not valid.
	 */
	private native static Selection selectFromShapeFileNative(
			String wcShapeFilePath, Position ptCrossPosition, double dAreaSize,
			String wcSelectString);

	/**
	 * Creates a selection using the given shape file.
	 * 
	 * @return The created selection.
	 */
	static public Selection selectFromShapeFile(final String wcShapeFilePath,
			final Position ptCrossPosition, final double dAreaSize, final String wcSelectString) {
	    
	    Selection selection = null;
        
        // Same thread rule as selectFromMap: a direct native call only on the MapView thread.
        if (MapView.isValidThread()) {
            selection = selectFromShapeFileNative(wcShapeFilePath, ptCrossPosition,
                dAreaSize, wcSelectString);
        } else {
            ApiCallHelper<Selection> apiCall = new ApiCallHelper<Selection>(new Callable<Selection>() {
                public Selection call() throws Exception {
                    return selectFromShapeFileNative(wcShapeFilePath, ptCrossPosition,
                        dAreaSize, wcSelectString);
                }
            });
            
            selection = apiCall.execute();
        }
        return selection;
	}

	/**
	 * Instance method, so it acts on the native object behind this handle.
	 */
	private native ApiError showSelectionNative(boolean bShow,
			String wcFillColor, String wcBorderColor, String wcIconFileName);

	/**
	 * Show the selection on the Map, along with user-defined colors and an
	 * optional icon. The selection is only displayed temporarly and will not be
	 * persisted.
	 * 
	 * @return The operations result.
	 */
	public ApiError showSelection(final boolean bShow, final String wcFillColor,
			final String wcBorderColor, final String wcIconFileName) {
	    
	    ApiError e = null;
        
        // Showing a selection changes the map, so this goes through the same thread routing as the
        // lookups.
        if (MapView.isValidThread()) {
            e = showSelectionNative(bShow, wcFillColor, wcBorderColor, wcIconFileName);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                public ApiError call() throws Exception {
                    return showSelectionNative(bShow, wcFillColor, wcBorderColor, wcIconFileName);
                }
            });
            
            e = apiCall.execute();
        }
        return e;
	}

	/**
	 * The native name keeps the spelling used by the public method; renaming one side alone breaks
	 * the JNI binding.
	 */
	private native Iterable<Polygon> getSelectetObjectsNative(String pszAttributeColumn);

	/**
	 * Returns a list of all objects within this selection.
	 * 
	 * @param wcAttributeColumnNames
	 *            Comma-separated name of attributes to read
	 * @return List of Polygon objects containing the attribute values
	 */
	public Iterable<Polygon> getSelectetObjects(final String wcAttributeColumnNames) {
	    // Null is returned unchanged when the native side gives no result, so callers must check
	    // before iterating.
	    Iterable<Polygon> selectetObjectsNative = null;
	    
	    if (MapView.isValidThread()) {
	        selectetObjectsNative = getSelectetObjectsNative(wcAttributeColumnNames);
        } else {
            ApiCallHelper<Iterable<Polygon>> apiCall = new ApiCallHelper<Iterable<Polygon>>(new Callable<Iterable<Polygon>>() {
                public Iterable<Polygon> call() throws Exception {
                    return getSelectetObjectsNative(wcAttributeColumnNames);
                }
            });
            
            selectetObjectsNative = apiCall.execute();
        }
		return selectetObjectsNative;
	}

	/**
	 * Private constructors keep creation to the static factories and the parcel Creator; the int
	 * and Integer forms both exist so either kind of handle can be wrapped.
	 */
	private Selection(int defaultHandle) {
		super(defaultHandle);
	}
	
	private Selection(Integer defaultHandle) {
        super(defaultHandle);
    }

	private Selection(Parcel in) {
		super(in);
	}

	/**
	 * Raw Creator type; unparcelling goes through Handle's Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Selection createFromParcel(Parcel in) {
			return new Selection(in);
		}

		public Selection[] newArray(int size) {
			return new Selection[size];
		}
	};

	static {
		// Loaded when the class initialises, so the native methods above are bound before any of
		// them can run.
		System.loadLibrary("maptripApi");
	}
}
