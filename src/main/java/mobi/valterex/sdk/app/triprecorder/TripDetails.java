/*
 * Plain mutable data holder. getHeader and toCSV build a header and a row with the same column
 * order, and hand the usage columns to UsageSummary's own header and row.
 */
package mobi.valterex.sdk.app.triprecorder;

import android.content.Context;

import mobi.valterex.sdk.common.Utils;
import unnamed.UsageSummary;

/**
 * One recorded trip: vacate, search for parking and parking with their places, times and battery
 * levels, the device usage in between and the predicted vehicle.
 */
public class TripDetails {

    public long vacatedTimeStamp;
    public long searchingTimeStamp;
    public long parkedTimeStamp;
    public double vacatedLat;
    public double vacatedLon;
    public double searchingLat;
    public double searchingLon;
    public double parkedLat;
    public double parkedLon;
    public float vacatedBatteryLvl;
    public float searchingBatteryLvl;
    public float parkedBatteryLvl;
    public UsageSummary deviceUsageData;
    public String vacatedPredictedVehicle;
    public String parkedPredictedVehicle;

    public static String getHeader(String sep) {
        // The leading device_id column has no field; toCSV fills it from Utils.getDeviceId. A
        // column added here must be added at the same position in toCSV.
        return "device_id" + sep + "vacated_time" + sep + "vacated_lat" + sep + "vacated_lon" + sep + "vacated_battery"
                + sep + "searching_time" + sep + "searching_lat" + sep + "searching_lon" + sep + "searching_battery"
                + sep + "parked_time" + sep + "parked_lat" + sep + "parked_lon" + sep + "parked_battery"
                + sep + UsageSummary.getHeader(sep)
                + sep + "vacated_predicted_vehicle" + sep + "parked_predicted_vehicle";
    }

    /**
     * One CSV row in the order of {@link #getHeader(String)}.
     */
    public String toCSV(String sep, Context context) {
        // A missing usage record is written as a default UsageSummary row, so every line keeps the
        // same column count.
        UsageSummary usage = deviceUsageData != null ? deviceUsageData : new UsageSummary();
        // A searchingTimeStamp of 0 leaves its cell empty, while the other timestamps are always
        // formatted. Coordinates and battery levels use Java's locale-independent number text, so
        // their decimal point is always '.'.
        return Utils.getDeviceId(context) + sep + Utils.formatTime(vacatedTimeStamp) + sep + vacatedLat + sep + vacatedLon + sep + vacatedBatteryLvl
                + sep + (searchingTimeStamp > 0 ? Utils.formatTime(searchingTimeStamp) : "") + sep + searchingLat + sep + searchingLon + sep + searchingBatteryLvl
                + sep + Utils.formatTime(parkedTimeStamp) + sep + parkedLat + sep + parkedLon + sep + parkedBatteryLvl
                + sep + usage.toCSV(sep)
                + sep + (vacatedPredictedVehicle != null ? vacatedPredictedVehicle : "")
                + sep + (parkedPredictedVehicle != null ? parkedPredictedVehicle : "");
    }
}
