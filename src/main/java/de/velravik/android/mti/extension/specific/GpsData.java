/*
 * Plain mutable holder for one GPS fix: position, height, speed in km/h, heading, satellite count,
 * quality, message type and a timestamp split into calendar fields.
 */
package de.velravik.android.mti.extension.specific;

import de.velravik.android.mti.enums.GpsMsgType;

public class GpsData {
    public double latitude;
    public double longitude;
    public double height;
    public double speedInKmh;
    public double heading;
    public int numberOfSatellites;
    public int quality;
    public GpsMsgType messageType;
    public int timeYear;
    public int timeMonth;
    public int timeDay;
    public int timeHour;
    public int timeMinute;
    public int timeSecond;
    public int timeMilliSecond;
}
