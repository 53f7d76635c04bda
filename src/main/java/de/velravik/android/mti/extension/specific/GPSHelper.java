/*
 * Unpacks a GpsData object field by field into GPS.sendGpsData and returns that call's integer
 * result. A null argument throws.
 */
package de.velravik.android.mti.extension.specific;

import de.velravik.android.mti.GPS;

public class GPSHelper {
    
    public static int sendGpsData(GpsData d) {
        return GPS.sendGpsData(d.latitude, d.longitude, d.height, d.speedInKmh, d.heading, d.numberOfSatellites, d.quality,
                d.messageType, d.timeYear, d.timeMonth, d.timeDay, d.timeHour, d.timeMinute, d.timeSecond, d.timeMilliSecond);
    }
}
