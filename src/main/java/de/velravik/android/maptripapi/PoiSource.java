package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.PoisourceType;

import java.util.concurrent.Callable;

/**
 * Java wrapper around a native POI data source, identified by the handle kept in Handle. Unlike
 * PoiSearch, the listener and most calls here are per instance.
 */
public final class PoiSource extends Handle {

    /**
     * Static API call to get a list of all registered data sources.
     * 
     * @return Iterable list of data source references or a ApiError referemce.
     *         See {@link Task} for details.
     */
    public static Iterable<PoiSource> getPoiSources()
    {
        // The static source list goes through the same thread check as the instance methods.
        if (MapView.isValidThread()) {
            return getPoiSourcesNative();
        } else {
            ApiCallHelper<Iterable<PoiSource>> apiCall = new ApiCallHelper<Iterable<PoiSource>>(
                            new Callable<Iterable<PoiSource>>() {

                                @Override
                                public Iterable<PoiSource> call() throws Exception
                                {
                                    return getPoiSourcesNative();
                                }
                            });
            return apiCall.execute();
        }

    }

    /**
     * This stores the listener per instance and also passes it to native code, whereas PoiSearch
     * registers a static listener. Keeping the field holds a Java reference to the listener for as
     * long as this source lives.
     */
    public void registerTaskListener(TaskListener listener)
    {
        taskListener = listener;
        initTaskCallbacks(listener);
    }

    /**
     * Static API call to register a new data source based on a XML document.
     * The document object is sent to the server and takes care about the new
     * data source.
     * 
     * @param xmlDocument
     *            XML document which describes the data source.
     */
    public static ApiError injectSourceByXml(final String xmlDocument)
    {
        if (MapView.isValidThread()) {
            return injectSourceByXmlNative(xmlDocument);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return injectSourceByXmlNative(xmlDocument);
                }
            });
            return apiCall.execute();
        }
    }

    /**
     * This call and the getters below call native code directly, with no thread check or
     * ApiCallHelper hop.
     */
    public native boolean getIsInitialized();

    /**
     * Returns the name of the data source.
     */
    public native String getName();

    /**
     * Returns the description of the data source.
     */
    public native String getDescription();

    /**
     * Returns the type of the data source.
     */
    public native PoisourceType getType();

    /**
     * Returns all data sites of those the data source is allowed to be
     * computed.
     */
    public native ComputationSite getAllowedDataSites();

    /**
     * Sets all accessible data sites for this data source.
     */
    public ApiError setAllowedDataSites(final ComputationSite computationSite)
    {
        // The argument is final because the anonymous Callable on the worker path captures it.
        if (MapView.isValidThread()) {
            return setAllowedDataSitesNative(computationSite);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return setAllowedDataSitesNative(computationSite);
                }
            });
            return apiCall.execute();
        }
    }

    /**
     * Returns all data sites at which data source is (potentially) available.
     * This just indicates on which device types the data source is available.
     * The set of the available data sites depends on the data source itself and
     * the instance of the map API backend system. For example an address search
     * data source may not be available if the used backend server doesn't offer
     * an geocoder service. In this case the returned value is
     * {@link ComputationSite#COMPUTATIONSITE_NONE}.
     * 
     * @return A {@link ComputationSite} bit mask.
     */
    public native ComputationSite getAvailableDataSites();

    /**
     * Sets a data source invisible. That means all categories below this child
     * are NOT searched for any child POIs. If this method is called on a child
     * source (which have no parent) "POISEARCH_ERR_NOTSUPPORTED" is returned.
     */
    public ApiError setVisible(final boolean bVisible)
    {
        // Only the boolean is captured. The handle of this instance is reached through the
        // implicit outer reference in the Callable.
        if (MapView.isValidThread()) {
            return setVisibleNative(bVisible);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return setVisibleNative(bVisible);
                }
            });
            return apiCall.execute();
        }
    }

    /**
     * Creates a local data source which has the same name under the provided
     * parent and takes the POI data of this source.
     * 
     * @return Asynchronous task object, PoiSourcePtr(1) or a ApiError reference.
     *         See {@link Task} for details.
     */
    public Task<PoiSource> mirrorLocal()
    {
        // The result is a Task, so the mirrored source may only be ready later. See Task for how
        // to wait for it.
        if (MapView.isValidThread()) {
            return mirrorLocalNative();
        } else {
            ApiCallHelper<Task<PoiSource>> apiCall = new ApiCallHelper<Task<PoiSource>>(
                            new Callable<Task<PoiSource>>() {

                                @Override
                                public Task<PoiSource> call() throws Exception
                                {
                                    return mirrorLocalNative();
                                }
                            });
            return apiCall.execute();
        }
    }

    /**
     * Returns all POI categories of the data source.
     * 
     * @return Iterable list of POI categories or a ApiError reference. See
     *         {@link Task} for details.
     */
    public Iterable<PoiCategory> getPoiCategories()
    {
        if (MapView.isValidThread()) {
            return getPoiCategoriesNative();
        } else {
            ApiCallHelper<Iterable<PoiCategory>> apiCall = new ApiCallHelper<Iterable<PoiCategory>>(
                            new Callable<Iterable<PoiCategory>>() {

                                @Override
                                public Iterable<PoiCategory> call() throws Exception
                                {
                                    return getPoiCategoriesNative();
                                }
                            });
            return apiCall.execute();
        }
    }

    /**
     * Return the list of child data sources.
     * 
     * @return Iterable list of POI source reference or a ApiError referemce.
     *         See {@link Task} for details.
     */
    public Iterable<PoiSource> getChildSources()
    {
        if (MapView.isValidThread()) {
            return getChildSourcesNative();
        } else {
            ApiCallHelper<Iterable<PoiSource>> apiCall = new ApiCallHelper<Iterable<PoiSource>>(
                            new Callable<Iterable<PoiSource>>() {

                                @Override
                                public Iterable<PoiSource> call() throws Exception
                                {
                                    return getChildSourcesNative();
                                }
                            });
            return apiCall.execute();
        }
    }

    /**
     * The only static native in the instance API. It needs no handle because it lists all
     * registered sources.
     */
    private static native Iterable<PoiSource> getPoiSourcesNative();

    private native Iterable<PoiSource> getChildSourcesNative();

    private native Task<PoiSource> mirrorLocalNative();

    private native Iterable<PoiCategory> getPoiCategoriesNative();

    private native ApiError setVisibleNative(boolean bVisible);

    private native ApiError setAllowedDataSitesNative(final ComputationSite computationSite);

    private static native ApiError injectSourceByXmlNative(final String xmlDocument);

    private TaskListener taskListener;

    private native void initTaskCallbacks(TaskListener listener);

    /**
     * Private constructors are reachable only through CREATOR and from native code. The int and
     * Integer overloads let either kind of value be passed as the handle.
     */
    private PoiSource(Parcel parcel)
    {
        super(parcel);
    }

    private PoiSource(int handle)
    {
        super(handle);
    }

    private PoiSource(Integer handle)
    {
        super(handle);
    }

    static {
        System.loadLibrary("maptripApi");
    }

    /**
     * The raw Creator type is why the rawtypes warning is suppressed. createFromParcel rebuilds
     * the handle through Handle(Parcel).
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PoiSource createFromParcel(Parcel in) {
            return new PoiSource(in);
        }

        public PoiSource[] newArray(int size) {
            return new PoiSource[size];
        }
    };

}
