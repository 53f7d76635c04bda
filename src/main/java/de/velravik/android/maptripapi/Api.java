package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.SystemAttribute;

import java.util.concurrent.Callable;

/**
 * This class manages the general Api library initialization and interaction with
 * the OnlineServices
 */
public final class Api {
	/**
	 * Held in a static field so the listener stays reachable for the whole process; the native
	 * callbacks set up by initApiCallbacks are meant to deliver events to whatever instance is
	 * stored here.
	 */
	private static ApiListener apiListener;

    
    /**************************************************************************
     * Static methods
     **************************************************************************/
    
    /**
     * Returns an Api-internal value
     * 
     * This function queries internal global values from the server connection
     * 
     * The following list contains all valid parameter strings and their return values:
     * -"activated_modules": returns a comma separated list of all modules released on the MapLoader
     * -"map_version": returns the current version of the maps running on the MapLoader
     * -"socn_version": returns the current version of the socn-database running on the MapLoader
     * -"tmc_version": returns the current version of the tmc-database running on the MapLoader
     * -"powergrid_version": returns the current version of the powergrid running on the MapLoader
     *
     * The following diagram shows the availability of the getServerValue method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/getServerValue01.png">
     *
     * @param name Name of requested global server parameter
     * @return Value of the requested global server parameter. Empty if
     *              not known
     */
    public static String   getServerValue(final String name) {
        // On a thread that MapView accepts, the native call runs directly and skips the
        // ApiCallHelper hand-off.
        if(MapView.isValidThread()){
            return getServerValueNative(name) ;
        }
        
        // On any other thread, the native call is wrapped in a Callable and passed to
        // ApiCallHelper; execute() returns that call's result to the caller.
        ApiCallHelper<String> apiCallHelper = 
            new ApiCallHelper<String>(new Callable<String>() {
    
            public String call() throws Exception {
                return getServerValueNative(name);
            }
        });
        
        // The caller gets the value returned by the Callable, so both branches hand back the same
        // string for the same name.
        return apiCallHelper.execute();  
    }

    /**
     * The public wrapper only reaches this through the thread check above, so nothing calls it
     * directly from an arbitrary thread.
     */
    private native static String getServerValueNative(String name);

    /**
     * Sets an Api-internal parameter
     * 
     * This method can be used to set internal global values
     * 
     * The following list contains all valid parameter strings:
     * 
     * "presend_cache_enable": enables/disables use of presend cache at the MapLoader.
     *                         If enabled (=true, default), map data from the presend cache are
     *                         used as long as they match the activation code (MapLoader must run
     *                         with correct activation code for that, this parameter is not checked 
     *                         by the API). If disabled (=false), the MapLoader fetches map data
     *                         from the map database.
     *
     * The following diagram shows the availability of the setServerParams method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/setServerParams01.png">
     * @param param Parameter to set
     * @return On success, the method returns ApiError.NO_ERROR. Otherwise, one of the following errors is returned:
     *        <br> ApiError.INVALID_PARAMETER if the given parameter name does not match any of the allowed list above
     * 
     */
    public native static ApiError   setServerParams(String param);

    /**
     * Sets a global server value
     *
     * @param name Name of the global server parameter
     * @param value Value to set
     * @return info.ApiError_NO_ERROR on success, otherwise the error that occurred
     */
    public native static ApiError setServerValue(String name, String value);

    /**
     * Returns Api's last occurred error
     *
     * A value other than {@link de.velravik.android.maptripapi.enums.ApiError ApiError}[{@link de.velravik.android.maptripapi.enums.ApiError NO_ERROR}]
     * indicates an error.
     *
     * The following diagram shows the availability of the getLastError method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/getLastError01.png">
     *
     * @return Code of last occurred error
     */
    public native static ApiError getLastError() ;

    /**
     * Returns a human-readable description of Api's last occurred error
     *
     * The following diagram shows the availability of the getLastErrorDescription method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/getLastErrorDescription01.png">
     *
     * @return String describing last occurred error
     */
    public native static String getLastErrorDescription() ;

    
    /**
     * Returns the value of a defined application parameter
     * The Api offers application parameters, free format parameter strings, that can be set and read by the application and its associated parts.
     * In contrast to the system attributes, these are not fixed but can be used as necessary.
     * <p>Application parameters in the Api have the form '<application>.<section>.<key>', they are:
     * <br>.routing.valid_time_interval: string in format <start>;<end>
     * Represents the start and end of a time interval. Format is YYYYMMDDhhmmss, UTC. If INFONAV_SERVER_TIME is appended to <start> the server type and support
     * is evaluated, if at least one of the values for required times are stored on the server side.
     * <br>.main.app_path: path to ApplicationUtilities app
     *
     * <p>The following diagram shows the availability of the getApplicationParam method during the lifecycle of Api.
     * <p>
     * <br>
     * <img src="doc-files/getApplicationParam01.png">
     *
     * @param key key in form '<application>/<section>/<key>'
     * @return requested value, or empty string if key did not match any of the pre-defined set of parameters and values
     */
    public static String getApplicationParam(final String key) {
        // Same thread dispatch as getServerValue: run directly on a thread MapView accepts,
        // otherwise go through ApiCallHelper.
        if(MapView.isValidThread()){
            return getApplicationParamNative(key) ;
        }

        // The key is captured as a final local so the anonymous Callable can use it when
        // ApiCallHelper runs it.
        ApiCallHelper<String> apiCallHelper =
            new ApiCallHelper<String>(new Callable<String>() {

            public String call() throws Exception {
                return getApplicationParamNative(key);
            }
        });

        return apiCallHelper.execute();
    }

    private native static String getApplicationParamNative(String key);

    /**
     * Sets values for defined application parameters
     * The Api offers application parameters, free format parameter strings, that can be set and read by the application and its associated parts.
     * In contrast to the system attributes, these are not fixed but can be used as necessary.
     *
     * <p>Application parameters in the Api have the form '<application>.<section>.<key>'
     * <p>If application name equals 'AndroidApi' settings are stored and thus persist Api reboots.
     * <p>The following diagram shows the availability of the setApplicationParam method during the lifecycle of Api.
     * <p>
     * <br>
     * <img src="doc-files/setApplicationParam01.png">
     *
     * @param key key in form '<application>/<section>/<key>'
     * @param value Value to set
     * @return info.ApiError_NO_ERROR on success, otherwise the error that occurred.
     */
    public static ApiError setApplicationParam(final String key, final String value) {
        // Key and value both pass unchanged to the native setter on either path, so each path
        // gives the same ApiError result.
        if(MapView.isValidThread()){
            return setApplicationParamNative(key, value) ;
        }

        // The ApiError from the native call is carried back through ApiCallHelper's generic
        // result.
        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            public ApiError call() throws Exception {
                return setApplicationParamNative(key, value);
            }
        });

        return apiCallHelper.execute();
    }

    private native static ApiError setApplicationParamNative(String key, String value);

    /**
     * Reads the value for an Api system attribute enumeration value.
     * The MapLoader system offers a number of system attributes that are used to control or query MapLoader functionality.
     * <p>They will be consistently named for all application using the MapLoader
     * <p>The following diagram shows the availability of the getSystemAttribute method during the lifecycle of Api.
     * <p>
     * <br>
     * <img src="doc-files/getSystemAttribute01.png">
     * @param attrib Requested system attribute
     * @return - system attribute value, or empty string if source has no content for the requested attribute<br>
     *         - or empty string if the system attribute is not supported<br>
     *         - or error string if an error occurred
     */
    public static String getSystemAttribute(final SystemAttribute attrib) {
        // The attribute enum is handed to the native side as is; a null attrib is not checked here
        // and reaches native code unchanged.
        if(MapView.isValidThread()){
            return getSystemAttributeNative(attrib) ;
        }

        ApiCallHelper<String> apiCallHelper =
            new ApiCallHelper<String>(new Callable<String>() {

            public String call() throws Exception {
                return getSystemAttributeNative(attrib);
            }
        });

        return apiCallHelper.execute();
    }

    private native static String getSystemAttributeNative(SystemAttribute attrib);

    /**
     * Controls Api power saving mode
     * The power saving mode reduces power consumption of GPS and InfoNaViAdapter, it reduces accuracy of GPS location estimate,
     * but allows for longer operation time when Api runs on battery power.
     *
     * <p>The following diagram shows the availability of the setPowerSavingMode method during the lifecycle of Api.
     * <p>
     * <br>
     * <img src="doc-files/setPowerSavingMode01.png">
     * @param component component to control, BIT_GPS_INFONAVI for both
     * @param enable whether to enable or disable power saving mode
     * @return One of de.velravik.android.maptripapi.enums.ApiError codes. On success, info.ApiError_NO_ERROR is returned
     */
    public static ApiError setPowerSavingMode(final int component, final boolean enable) {
        // component is a plain int bit value, passed on unchecked; the documented BIT_GPS_INFONAVI
        // value covers both parts at once.
        if(MapView.isValidThread()){
            return setPowerSavingModeNative(component, enable) ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            public ApiError call() throws Exception {
                return setPowerSavingModeNative(component, enable);
            }
        });

        return apiCallHelper.execute();
    }

    private native static ApiError setPowerSavingModeNative(int component, boolean enable);

    /**********************************************************************
     * Creates and registers the global Api listener
     * This listener is used to forward events originating in maplib to the package
     *
     * @param instance Instance of the global Api listener (this by default)
     **********************************************************************/
    public static void registerApiListener(ApiListener instance) {
        // The field is assigned before initApiCallbacks, so the listener is already in place when
        // the native side is set up for callbacks.
        apiListener = instance;
        // Calling this method again replaces the stored listener and runs initApiCallbacks again;
        // only the last instance is kept in the field.
        initApiCallbacks();
    }

    /***********************************************************************
     * Sets up the native callbacks for the registered Api listener
     **********************************************************************/
    private native static void initApiCallbacks();


    /**********************************************************************
     * Start up Api engine and establish connections to backend.
     *
     * The following diagram shows the availability of the initialize method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/initialize01.png">
     *
     * @param host address of MapLoader backend, for maximum compatibility this should be a hostname rather than an IP
     * @param serverAccount username of backend access
     * @param serverPassword password for backend access
     * @param aRouter computation site of the router
     * @param aGeoCoder computation site of the geocoder
     * @param aGuidance computation site of the guidance
     * @param aTmc computation site of TMC
     * @param aInstaller computation site of the installer
     * @return info.ApiError_NO_ERROR on success, otherwise the error that occurred
     ***********************************************************************/
    public native static ApiError initialize(String host, String serverAccount,
                                              String serverPassword, ComputationSite aRouter, ComputationSite aGeoCoder,
                                              ComputationSite aGuidance, ComputationSite aTmc, ComputationSite aInstaller);

    /**
     * basic uninitialisation. Shut down engine and connections.
     *
     * @return info.ApiError_NO_ERROR on success, otherwise the error that occurred
     */
    public native static ApiError uninitialize();

    static {
        // Runs once when the class is initialised, before any native method here can be called; if
        // the library cannot be loaded, the class fails to initialise.
        System.loadLibrary("maptripApi");
    }

}
