package de.velravik.maptrip.apihelper.poi;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.maptrip.apihelper.PoiSearchMultipleTaskListener;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one asynchronous POI search and reports the result to a single listener. Use either poiCat
 * or poiCatList; poiCat takes precedence when both are set.
 */
public abstract class PoiSearcher implements TaskListener {
    public interface IPoiSearcherSearchFinished {
        /**
         * Called after a search has finished.
         *
         * @param poisSorted the list of found POIs. If error occurred or the search was stopped it can be null.
         * @param foundAlongRoute A value to identify which type of search has finished.
         * @param errorCode If search has finished successfully <code>errorCode</code> is <code>ApiError.OK</code>, otherwise the description of the error
         */
        void onSearchFinished(Iterable<Waypoint> poisSorted, boolean foundAlongRoute, ApiError errorCode);
    }

    /**
     * The maximum search radius.
     */
    protected int SEARCH_RADIUS_METERS = 10000;

    /**
     * The maximum distance from POIs to crossways of a route.
     */
    protected int MAX_METERS_FROM_ROUTE = 500;

    /**
     * The maximum length of the route part for which POIs will be searched.
     */
    protected int MAX_METERS_ALONG_ROUTE = 200000;
    
    /**
     * When true, results in which no POI carried custom data are reported as cancelled, not as OK.
     */
    protected boolean MUST_HAVE_CUSTOM_DATA = false; 

    private Task<Iterable<Waypoint>> searchPoisTask;


    private IPoiSearcherSearchFinished listener = null;
    protected PoiCategory poiCat = null;
    protected List<PoiCategory> poiCatList = null;

    private boolean searchAlongRoute = false; // member for additional info regarding identifying/differentiating different usecases
    private boolean isRunning = false;
    private boolean stopSearch = false;
    private String className = "";
    private String LOG_TAG = "";

    public PoiSearcher(boolean searchAlongRoute) {
        this.searchAlongRoute = searchAlongRoute;

        className = this.getClass().getSimpleName();
        LOG_TAG = className;
    }

    public PoiCategory getPoiCategory() {
        return poiCat;
    }

    public void uninit() {
        listener = null;
        stopSearch();
    }

    /**
     * Sets the flag even when no search is running. The next task that finishes is then reported
     * as stopped, with a null list and a null error code.
     */
    public void stopSearch() {
        stopSearch = true;
        if (isRunning == true && searchPoisTask != null) {
            Log.i(LOG_TAG, "stopSearch " + className);
            searchPoisTask.cancel();
        }
    }

     /** Asynchronously starts nearest POI search call.
      *
      * @param iCallback receives the search result
      * @return <code>true</code> if search started, <code>false</code> if POI category to search is not initialised, yet.
      */
    public boolean startSearch(IPoiSearcherSearchFinished iCallback) {
        Log.i(LOG_TAG, "startSearch ");
        boolean bRet = false;

        // The listener is replaced before the checks, so a failed start still overrides the
        // previous listener.
        listener = iCallback;

        if ( ApiHelper.isInitialized() == false ) {
            Log.e(LOG_TAG, "startSearch no api init");
            return bRet;
        }

        if (poiCat == null && poiCatList == null) {
            // POI category is not initialised, yet
            return bRet;
        }

        // Registration must come before the task is created so that its finish callback reaches
        // taskFinished.
        PoiSearchMultipleTaskListener.registerTaskListener(this);

        List<PoiCategory> searchList = new ArrayList<PoiCategory>();
        if (poiCat != null) {
            searchList.add(poiCat);
        }
        else if (poiCatList != null){
            // The subclass list is shared, not copied.
            searchList = poiCatList;
        }
        if (searchList.isEmpty()) {
            Log.e(LOG_TAG, "startSearch no poi category");
        }

        // Searching along route?
        if (searchAlongRoute) {
            searchPoisTask = PoiSearch.searchPoisAlongRoute(MAX_METERS_FROM_ROUTE, searchList, "", MAX_METERS_ALONG_ROUTE);
            Log.i(LOG_TAG, "startSearch along Route " + MAX_METERS_ALONG_ROUTE + "m");
        }
        // Searching POIs around current GPS position
        else {
            searchPoisTask = PoiSearch.searchPoisAroundPoint(PositionHelper.getCurrentGpsPositionInternalProj(), SEARCH_RADIUS_METERS, searchList, "");
            Log.i(LOG_TAG, "startSearch around point ");
        }
        // When no task could be created, the listener hears about it right away. isRunning is
        // still set and true is still returned.
        if (searchPoisTask == null) {
            if (listener != null) {
                listener.onSearchFinished(new ArrayList<Waypoint>(), searchAlongRoute, ApiError.OPERATION_CANCELLED);
            }
        }

        isRunning = true;
        bRet = true;

        return bRet;
    }
    
    @Override
    public void taskProgress(BaseTask task) {
    }

    @Override
    public void taskFinished(BaseTask task) {
        // Ignores callbacks from other tasks that are delivered through the shared multi-task
        // listener.
        if (!task.equals(searchPoisTask)) {
            return;
        }

        // We have finished running.
        ApiError retVal = task.getReturnValue();
        isRunning = false;

        Log.i(LOG_TAG, "taskFinished " + retVal + " stopSearch: " + stopSearch + " desc: " + task.getLastErrorDescription());

        PoiSearchMultipleTaskListener.removeTaskListener(this);

        // The stop flag is cleared here, so a later search reports normally.
        if (stopSearch == true) {
            stopSearch = false;
            // task has been stopped, report without result and error code
            if (listener != null) {
                listener.onSearchFinished(null, searchAlongRoute, null);
            }
            return;
        }

        if (retVal == ApiError.OK) {
            // Return list if we got a valid one
            Iterable<Waypoint> it = searchPoisTask.getResult();
            int cnt = 0;
            if (it != null) {
                boolean gotCustomData = false; // did any POI carry custom data
                boolean gotResults = false; // was any POI added to the result
                List<Waypoint> result = new ArrayList<Waypoint>();

                for (Waypoint wpt : it) {
                    cnt++;

                    // custom data (e.g. clever tanken data) is stored in the waypoint's user attribute "xml"
                    String xmlstring = wpt.getUserAttribute("xml");

                    boolean bFiltered = true;
                    // POIs without custom data are kept unfiltered. POIs with custom data are kept
                    // only if parsing succeeds.
                    if (!xmlstring.isEmpty()) {
                        bFiltered = parseCustomData(xmlstring, wpt);
                        gotCustomData = true;
                    }
                    if (bFiltered == true) {
                        result.add(wpt);
                        gotResults = true;
                    }
                }

                // With no POI at all, gotResults is false and the empty result is reported as OK.
                if (gotCustomData == false && gotResults == true && MUST_HAVE_CUSTOM_DATA == true) {
                    Log.i(LOG_TAG, "startSearch, got no custom data");
                    if (listener != null) {
                        listener.onSearchFinished(result, searchAlongRoute, ApiError.OPERATION_CANCELLED);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onSearchFinished(result, searchAlongRoute , task.getReturnValue());
                }
            }
            else {
                if (listener != null) {
                    listener.onSearchFinished(new ArrayList<Waypoint>(), searchAlongRoute , task.getReturnValue());
                }
            }

            Log.i(LOG_TAG, cnt +  " POIs found");
        }
        else {
            if (listener != null) {
                listener.onSearchFinished(null, searchAlongRoute, retVal);
            }
        }
    }

    /**
     * Only the fuel and prepark types are parsed. Any other type with custom data is filtered out.
     */
    protected boolean parseCustomData(String xmlString, Waypoint wpt) {
        boolean bRet = false;

        switch(WaypointHelper.getPoiType(wpt)) {
            case MAR_CLEVER_TANKEN:
            case CLEVER_TANKEN:
                bRet = WaypointHelper.parseCleverTankenHttpData(xmlString, wpt);
                break;
            case PREPARK:
                bRet = WaypointHelper.parsePreparkHttpData(xmlString, wpt);
                break;
            default:
                break;
        }

        return bRet;
    }
}
