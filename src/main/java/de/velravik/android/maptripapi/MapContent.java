package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.MapType;

import java.util.concurrent.Callable;

/**
 * Provides access to information about the currently used map type and its
 * copyrights.
 * 
 * @see de.velravik.android.api.ApiBase.OnApiInitStatusListener
 */
public final class MapContent extends Handle {
    /**
     * Has to run on the MapView thread, and getType() is the wrapper that sees to it.
     */
    private native MapType getTypeNative();

    /**
     * Returns the type of map content this object represents.
     * 
     * @return one of {@link MapType}
     */
    public MapType getType() {
        // Runs directly on the MapView thread. From any other thread ApiCallHelper runs the call
        // there and returns the map type.
        final MapType status;
        if (MapView.isValidThread())
            status = getTypeNative();
        else {
            final ApiCallHelper<MapType> apiCall = new ApiCallHelper<MapType>(
                    new Callable<MapType>() {
                        @Override
                        public MapType call() throws Exception {
                            return getTypeNative();
                        }
                    });
            status = apiCall.execute();
        }
        return status;
    }

    private native String getDescriptionNative();

    /**
     * Returns the human-readable name of the map content. This is the name
     * shown in the map content selection dialogs if there is any.
     * 
     * @return a map content name
     */
    public String getDescription() {
        // Uses the same dispatch as getType(), so the description is always read on the MapView
        // thread.
        final String status;
        if (MapView.isValidThread())
            status = getDescriptionNative();
        else {
            final ApiCallHelper<String> apiCall = new ApiCallHelper<String>(
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return getDescriptionNative();
                        }
                    });
            status = apiCall.execute();
        }
        return status;
    }

    private native String getFormattedCopyRightNative();

    /**
     * Returns a copyright message that should be included in an "about"
     * dialog.
     * 
     * @return a copyright string
     */
    public String getFormattedCopyRight() {
        final String status;
        if (MapView.isValidThread())
            status = getFormattedCopyRightNative();
        else {
            final ApiCallHelper<String> apiCall = new ApiCallHelper<String>(
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return getFormattedCopyRightNative();
                        }
                    });
            status = apiCall.execute();
        }
        return status;
    }

    /**
     * Instances are created only by the native side, for example when MapviewerListener.mapContent
     * is called.
     */
    private MapContent(final int handle) {
        super(handle);
    }

    private MapContent(final Integer handle) {
        super(handle);
    }

    private MapContent(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Android requires this public field, named CREATOR, in order to unparcel a MapContent.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MapContent createFromParcel(final Parcel in) {
            return new MapContent(in);
        }

        @Override
        public MapContent[] newArray(final int size) {
            return new MapContent[size];
        }
    };

    static {
        System.loadLibrary("maptripApi");
    }
}
