package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DirectionsDispatcher
{
    /**
     * Picks the job by the provider's "src" value: 1 uses Google, 3 uses HERE, 4 uses the Briroto
     * API route job. Any other value enqueues nothing, and the listener is never called.
     */
    public static void dispatchDirectionsJob(GJobQueue queue, GPrimitive directionsProvider, GPrimitive params, long time, GLatLng startPoint, GLatLng endPoint, int travelMode, GDirectionsListener listener)
    {
        String sourceKey = Helpers.staticString("src");
        int directionsSource = (int)directionsProvider.getLong(sourceKey);
        switch (directionsSource) {
        case 1:
            queue.addJob(new GoogleDirectionsJob(time, startPoint, endPoint, travelMode, listener));
            break;
        case 3:
            queue.addJob(new HereRouteJob(time, startPoint, endPoint, directionsProvider, travelMode, listener));
            break;
        case 4:
            // we have an appropriate parameters to dispatch a Briroto API route job
            String baseUrl = params.getString(CoreFactory.createString("base_url"));
            String accessToken = params.getString(CoreFactory.createString("access_token"));
            // build the route job and add it to the job queue
            queue.addJob(new DirectionsRouteJob(baseUrl, time, startPoint, endPoint, directionsProvider, travelMode, accessToken, listener));
            break;
        default:
            break;
        }
    }
}
