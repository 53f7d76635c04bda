/*
 * An HTTP job that asks a route service on the given host for a route between two points and
 * reports the result to a GDirectionsListener. onPreProcess builds the GET URL and sets
 * authorization. onProcessResponse parses the JSON body into an eta and a track. onComplete or
 * onAbort then calls the listener. The provider name comes from the profile given to the
 * constructor.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class DirectionsRouteJob extends HttpJob
{
    //=========================================================================
    // Private Members
    //=========================================================================

    private GLatLng startPoint;
    private GLatLng endPoint;
    private int travelMode;
    /**
     * Passed back unchanged to the listener on completion.
     */
    private long _time;
    /**
     * eta and track stay 0 and null unless a response parses; onComplete reports whatever they
     * hold.
     */
    private long eta;
    private GTrack track;
    private GDirectionsListener listener;
    private String host;
    private String authToken;
    private String provider;

    //=========================================================================
    // Constructors
    //=========================================================================

    public DirectionsRouteJob(String host, long time, GLatLng startPoint, GLatLng endPoint, GPrimitive profile, int travelMode, String authToken, GDirectionsListener listener)
    {
        this.host = host;
        this._time = time;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.travelMode = travelMode;
        this.authToken = authToken;
        this.listener = listener;
        eta = 0;

        // The profile must contain a data map that holds the provider name.
        GPrimitive data = profile.get(Helpers.staticString("data"));
        this.provider = data.getString(Helpers.staticString("provider"));
    }

    //=========================================================================
    // Job
    //=========================================================================

    @Override
    public void onPreProcess()
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append("https://");
        sb.append(host);
        sb.append("/maps/route");

        sb.append("?start=");
        sb.append(startPoint.getLatitude());
        sb.append(',');
        sb.append(startPoint.getLongitude());

        sb.append("&end=");
        sb.append(endPoint.getLatitude());
        sb.append(',');
        sb.append(endPoint.getLongitude());

        sb.append("&provider=");
        sb.append(provider);

        sb.append("&travel_mode=");
        // Modes 1 and 2 map to drive, as does any unknown value; 5 maps to transit and 3 to walk.
        switch(travelMode)
        {
            case 1:
            case 2:
                sb.append("drive");
                break;
            case 5:
                sb.append("transit");
                break;
            case 3:
                sb.append("walk");
                break;
            default:
                sb.append("drive");
                break;
        }

        String urlString = sb.toString();
        _httpConnection.setUrl(urlString);
        setAuthorization(_httpConnection, authToken);
    }

    @Override
    public void onProcessResponse()
    {
        // The body is parsed only after a successful response; an empty body leaves eta and track
        // unchanged.
        if(isSucceeded())
        {
            String polyline = _httpConnection.getResponseDataString();
            if(!Helpers.isEmpty(polyline))
            {
                GPrimitive response = JsonSerializer.toPrimitive(polyline);
                parseRouteResponse(response);
            }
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
        // Returns -1 for every retry count.
        return -1;
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        if(listener != null)
        {
            // Reports the original time with the stored eta and track; when nothing parsed, these
            // are 0 and null.
            listener.routeCalculated(_time, eta, track);
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        if(listener != null)
        {
            // On abort the listener gets 0 for both time and eta, and a null track.
            listener.routeCalculated(0, 0, null);
        }
    }

    //=========================================================================
    // Private Methods
    //=========================================================================

    private void parseRouteResponse(GPrimitive response)
    {
        if(response != null)
        {
            // Reads response.summary for distance, and for the eta uses traffic_time when present
            // or travel_time otherwise. The eta is taken as sent, with no unit conversion, unlike
            // DirectionsResponseHandler, which multiplies seconds by 1000.
            GPrimitive routeList = response.get(Helpers.staticString("response"));
            if(routeList != null)
            {

                GPrimitive route = routeList.get(Helpers.staticString("summary"));
                if(route != null)
                {
                    int distance = (int) route.getLong(Helpers.staticString("distance"));
                    eta = (route.hasKey(Helpers.staticString("traffic_time")))
                            ? route.getLong(Helpers.staticString("traffic_time"))
                            : route.getLong(Helpers.staticString("travel_time"));

                    // Without a line entry the eta is still set, but the track stays null.
                    GPrimitive polyline = routeList.get(Helpers.staticString("line"));
                    if(polyline != null)
                    {
                        // The points string uses TrackDecoder's micro-degree delta format; the
                        // decoded track is marked with source 4 and given the summary distance.
                        track = TrackDecoder.decodeTrack(polyline.getString(Helpers.staticString("points")));
                        ((GTrackPrivate)track).setSource(4);
                        ((GTrackPrivate)track).setDistance(distance);
                    }
                }
            }
        }
    }
}
