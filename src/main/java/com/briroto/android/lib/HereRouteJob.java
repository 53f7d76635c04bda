/*
 * An HTTP job that asks a routing web service for a route between two points and reports its
 * travel time and shape to a directions listener. The constructor reads the enterprise flag and
 * credentials from the provider's data object, and onPreProcess builds the request URL from them.
 * onProcessResponse parses the JSON into eta and track, and onComplete or onAbort then hands the
 * result to the listener. getRetryInterval returns -1 for every failure count.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class HereRouteJob extends HttpJob
{
    /**
     * Picks both the endpoint and the JSON key casing: enterprise responses use capitalized keys
     * such as Response, plain ones lowercase such as response.
     */
    private boolean enterprise;

    /* IMMUTABLE */
    private long _time;
    private String appId;
    private String appCode;

    /* PRE-INITIALIZED */
    private GDirectionsListener listener;
    private GLatLng startPoint;
    private GLatLng endPoint;
    private int travelMode;

    /* GENERATED */
    private GTrackPrivate track;
    /**
     * Stays 0 if the response is missing or has no summary, and onComplete still reports that
     * value.
     */
    private long eta;


    public HereRouteJob(long time, GLatLng startPoint, GLatLng endPoint, GPrimitive props, int travelMode, GDirectionsListener listener) {
        _time = time;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.travelMode = travelMode;
        this.listener = listener;
        this.eta = 0;

        String dataStr = Helpers.staticString("data");
        // props is expected to hold a data object carrying the enterprise, app_id and app_code
        // keys.
        GPrimitive data = props.get(dataStr);

        String enterpriseStr = Helpers.staticString("enterprise");
        enterprise = data.getBool(enterpriseStr);

        String appIdStr = Helpers.staticString("app_id");
        appId = data.getString(appIdStr);

        String appCodeStr = Helpers.staticString("app_code");
        appCode = data.getString(appCodeStr);
    }

    @Override
    public void onPreProcess() {

        StringBuilder builder = new StringBuilder(256);

        // build request uri

        // base path
        String uri;
        // Enterprise accounts use a different host and API version, and their mode string uses
        // fastestNow instead of fastest.
        if (enterprise) {
            uri = "https://route.nlp.nokia.com/routing/6.2/calculateroute.json";
        } else {
            uri = "https://route.api.here.com/routing/7.2/calculateroute.json";
        }
        builder.append(uri);

        // API application ID
        builder.append("?app_id=");
        builder.append(appId);

        // API application token ID
        builder.append("&app_code=");
        builder.append(appCode);

        // attributes
        builder.append("&routeattributes=sh");

        // waypoints
        builder.append("&waypoint0=geo!");
        // Coordinates use Java's default double formatting, so a start of 52.5, 13.4 gives
        // waypoint0=geo!52.5,13.4.
        builder.append(startPoint.getLatitude());
        builder.append(',');
        builder.append(startPoint.getLongitude());
        builder.append("&waypoint1=geo!");
        builder.append(endPoint.getLatitude());
        builder.append(',');
        builder.append(endPoint.getLongitude());

        // route mode
        builder.append(enterprise ? "&mode=fastestNow;" : "&mode=fastest;");
        // Only mode 3 maps to pedestrian. Modes 1, 2 and 5 and any other value, including 0,
        // request car, giving for example &mode=fastest;car.
        switch (travelMode) {
            case 1:
            case 2:
            case 5:
                builder.append("car");
                break;
            case 3:
                builder.append("pedestrian");
                break;
            default:
                builder.append("car");
                break;
        }

        uri = builder.toString();

        _httpConnection.setUrl(uri);
    }

    @Override
    public void onProcessResponse() {
        if (isSucceeded()) {
            // there is a valid response from query
            String json = _httpConnection.getResponseDataString();

            if (!Helpers.isEmpty(json)) {
                // parse json into primitive
                GPrimitive prim = JsonSerializer.toPrimitive(json);
                parseRouteResponse(prim);
            }
        }
    }

    @Override
    public boolean checkResponse(int statusCode, int size) {
        // A 200 status with an empty body counts as a failure.
        return 200 == statusCode && size != 0;
    }

    @Override
    public int getRetryInterval(int failures) {
        // We only want to try the route job once.
        return -1;
    }

    @Override
    public void onComplete() {
        super.onComplete();

        if (listener != null) {
            // Return the ETA and track information
            listener.routeCalculated(_time, eta, track);
        }
    }

    @Override
    public void onAbort() {
        super.onAbort();

        // On abort the time passed is 0 instead of _time, and the track is null.
        if (listener != null) {
            // Let the caller know the calculation failed
            listener.routeCalculated(0, 0, null);
        }
    }

    private void parseRouteResponse(GPrimitive prim) {
        if (prim == null) {
            return;
        }

        // get constants

        String responseConst = enterprise ? Helpers.staticString("Response") : Helpers.staticString("response");
        String routeConst = enterprise ? Helpers.staticString("Route") : Helpers.staticString("route");
        String summaryConst = enterprise ? Helpers.staticString("Summary") : Helpers.staticString("summary");
        String distanceConst = enterprise ? Helpers.staticString("Distance") : Helpers.staticString("distance");
        String baseTimeConst = enterprise ? Helpers.staticString("BaseTime") : Helpers.staticString("baseTime");
        String trafficTimeConst = enterprise ? Helpers.staticString("TrafficTime") : Helpers.staticString("trafficTime");
        String shapeConst = enterprise ? Helpers.staticString("Shape") : Helpers.staticString("shape");

        // parse response section

        GPrimitive responseObj = prim.get(responseConst);
        if (responseObj == null) {
            return;
        }

        // response/route section

        GPrimitive routeArr = responseObj.get(routeConst);
        // Only the first route in the array is used, and an empty array leaves eta and track
        // unset.
        if (routeArr == null || routeArr.size() == 0) {
            return;
        }

        // response/route/0 section

        GPrimitive routeObj = routeArr.get(0);

        // response/route/summary section

        GPrimitive summaryObj = routeObj.get(summaryConst);
        if (summaryObj == null) {
            return;
        }

        int distanceNum = (int) summaryObj.getLong(distanceConst);

        long timeNum = 0;
        // The traffic time is preferred over the base time when present. The chosen value is
        // scaled by 1000, so 754 becomes an eta of 754000.
        if (summaryObj.hasKey(trafficTimeConst)) {
            timeNum = summaryObj.getLong(trafficTimeConst);
        } else {
            timeNum = summaryObj.getLong(baseTimeConst);
        }

        eta = timeNum * 1000;

        // response/route/shape section

        GPrimitive shapeArr = routeObj.get(shapeConst);
        if (shapeArr != null) {
            // Each shape entry is a "lat,lon" string. Entries with fewer than two parts are
            // skipped and extra parts are ignored, so "52.51,13.38" becomes a point with time 0,
            // those coordinates and NaN in every other field.
            track = new LocationBuffer(3);

            int size = shapeArr.size();
            for (int ii = 0; ii < size; ii++) {
                GVector<String> split = Helpers.split(shapeArr.getString(ii), ",");
                if (split != null && split.size() >= 2) {
                    double latitude = Helpers.toDouble(split.elementAt(0));
                    double longitude = Helpers.toDouble(split.elementAt(1));

                    Location loc = new Location(0, latitude, longitude, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
                    track.addCore(loc);
                }
            }

            // The summary distance is stored only when a shape is present. Without a shape the
            // distance is dropped and track stays null.
            track.setDistance(distanceNum);
        }
    }
}
