/*
 * An HTTP job that requests directions from the public maps directions web service and reports
 * travel time, distance and route line to a GDirectionsListener. onPreProcess builds the request
 * URL. onProcessResponse streams the body through a DirectionsResponseHandler, and onComplete
 * reads its results. onAbort reports an empty result.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonParser;

class GoogleDirectionsJob extends HttpJob
{
    //=========================================================================
    // Private Members
    //=========================================================================

    private GLatLng startPoint;
    private GLatLng endPoint;
    private int travelMode;
    private long _time;
    private GDirectionsListener listener;
    /**
     * Null until a successful response is parsed; onComplete checks it to decide between reporting
     * results and reporting zeros.
     */
    private DirectionsResponseHandler responseHandler;

    //=========================================================================
    // Constructors
    //=========================================================================

    public GoogleDirectionsJob(long time, GLatLng startPoint, GLatLng endPoint, int travelMode, GDirectionsListener listener)
    {
        this._time = time;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.travelMode = travelMode;
        this.listener = listener;
    }

    //=========================================================================
    // Job
    //=========================================================================

    @Override
    public void onPreProcess()
    {
        StringBuilder sb = new StringBuilder(256);
        // Example: start (1.5, 2.5), end (3.0, 4.0) and mode 3 append
        // origin=1.5,2.5&destination=3.0,4.0&mode=walking to the fixed prefix.
        sb.append("http://maps.googleapis.com/maps/api/directions/json?sensor=true&origin=");
        sb.append(startPoint.getLatitude());
        sb.append(',');
        sb.append(startPoint.getLongitude());

        sb.append("&destination=");
        sb.append(endPoint.getLatitude());
        sb.append(',');
        sb.append(endPoint.getLongitude());

        switch(travelMode)
        {
            case 1:
                sb.append("&mode=driving");
                break;
            case 5:
                sb.append("&mode=transit");
                break;
            case 3:
                sb.append("&mode=walking");
                break;
            case 2:
                sb.append("&mode=bicycling");
                break;
            // Unknown modes add no mode parameter.
            default:
                break;
        }
        
        String urlString = sb.toString();
        _httpConnection.setUrl(urlString);
    }

    @Override
    public void onProcessResponse()
    {
        if(isSucceeded())
        {
            GJsonParser parser = new JsonParser();
            responseHandler = new DirectionsResponseHandler();
            parser.pushHandler(responseHandler);
            parser.parse(_httpConnection.getResponseDataString());
        }
    }

    @Override
    public boolean checkResponse(int status, int length)
    {
        // Only status 200 with a non-empty body counts as success.
        return (200 == status && length != 0);
    }

    @Override
    public int getRetryInterval(int retries)
    {
        return -1;
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        if(responseHandler != null)
        {
            GTrackPrivate track = responseHandler.getPolyline();
            // The distance is copied onto the track only when a polyline was decoded; the eta is
            // reported even when the track is null.
            if(track != null)
            {
                track.setDistance(responseHandler.getDistance());
            }
            if(listener != null)
            {
                listener.routeCalculated(_time, responseHandler.getEta(), track);
            }
        }
        else
        {
            if(listener != null)
            {
                // A job whose response was never parsed reports 0, 0 and null, the same as an
                // abort.
                listener.routeCalculated(0, 0, null);
            }
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        if(listener != null)
        {
            listener.routeCalculated(0, 0, null);
        }
    }
}
