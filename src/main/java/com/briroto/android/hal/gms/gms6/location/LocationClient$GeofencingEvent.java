package com.briroto.android.hal.gms.gms6.location;

import android.content.Intent;

import com.briroto.android.hal.gms.location.Geofence;

import java.util.List;
import java.util.Vector;

    /**
     * Wraps a geofence Intent and reads it through the static methods resolved in
     * LocationClient.init().
     */
    public class LocationClient$GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent
    {
        public LocationClient$GeofencingEvent(Intent intent)
        {
            super();
            this.intent = intent;
        }

        @Override
        public boolean hasError()
        {
            // An error is reported when the lookup or the call fails.
            boolean result = true;
            try {
                result = (Boolean)LocationClient.hasErrorMethod.invoke(null, new Object[] { intent });
            } catch (Throwable e) {
            }
            return result;
        }

        @Override
        public int getGeofenceTransition()
        {
            // 0 is returned when the call fails.
            int result = 0;
            try {
                result = (Integer) LocationClient.getGeofenceTransitionMethod.invoke(null, new Object[] { intent });
            } catch (Throwable e) {
            }
            return result;
        }

        @Override
        public List<Geofence> getTriggeringGeofences()
        {
            // Returns null, never a partial list, when the call fails or yields null. Each element
            // is wrapped in a Geofence.
            Vector<Geofence> result = null;
            try {
                List list = (List)LocationClient.getTriggeringGeofencesMethod.invoke(null, new Object[] { intent });
                result = new Vector<Geofence>(list.size());
                for (Object obj : list) {
                    result.addElement(new Geofence(obj));
                }
            } catch (Throwable e) {
                result = null;
            }
            return result;
        }

        private Intent intent;
    }
