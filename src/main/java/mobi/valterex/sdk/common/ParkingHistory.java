/*
 * Keeps up to MAX_POINTS parking positions in memory, oldest first, and mirrors them into a
 * private SharedPreferences string of "lat,lon,time;" entries. The single instance loads that
 * string once, on first access; every add rewrites the whole string, so memory and preferences
 * stay in step. Readers get new collections, never the internal list itself.
 */
package mobi.valterex.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The places where the vehicle was parked, oldest first, kept in the SDK's preferences so the
 * parking zones survive a restart.
 */
public class ParkingHistory {

    private static final String PREFS_NAME = "mobi.valterex.sdk.parking_history";
    private static final String KEY_POINTS = "points";
    /** The oldest parking is dropped once this many are kept. */
    private static final int MAX_POINTS = 100;

    private static ParkingHistory instance;

    private final SharedPreferences preferences;
    private final LinkedList<GeoPoint> points = new LinkedList<>();

    private ParkingHistory(Context context) {
        // The application context is used so that the singleton does not hold an Activity; the
        // context passed to later getInstance calls is ignored.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (String point : preferences.getString(KEY_POINTS, "").split(";")) {
            String[] parts = point.split(",");
            // The trailing ";" leaves an empty last piece, and an empty stored string splits into
            // one empty piece; both fail the three-part check and are skipped. A non-numeric part
            // throws NumberFormatException out of the constructor.
            if (parts.length == 3) {
                points.add(new GeoPoint(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Long.parseLong(parts[2])));
            }
        }
    }

    public static synchronized ParkingHistory getInstance(Context context) {
        if (instance == null)
            instance = new ParkingHistory(context);
        return instance;
    }

    /**
     * The n latest parkings, newest first; empty when there are none.
     */
    public synchronized ArrayList<GeoPoint> getRecent(int n) {
        ArrayList<GeoPoint> recent = new ArrayList<>();
        // Walks from the newest end: n of 3 with five points gives the fifth, fourth and third,
        // and n of zero or less gives an empty list.
        for (int i = points.size() - 1; i >= 0 && recent.size() < n; i--) {
            recent.add(points.get(i));
        }
        return recent;
    }

    public synchronized Queue<GeoPoint> getHistory() {
        return new LinkedList<>(points);
    }

    /**
     * @return the latest parking or {@code null} if there is none
     */
    public synchronized GeoPoint getLatest() {
        return points.peekLast();
    }

    public synchronized void add(GeoPoint point) {
        points.add(point);
        if (points.size() > MAX_POINTS)
            points.removeFirst();

        StringBuilder text = new StringBuilder();
        for (GeoPoint p : points) {
            text.append(p).append(';');
        }
        // apply writes the preferences in the background, so the in-memory list is already current
        // when this returns.
        preferences.edit().putString(KEY_POINTS, text.toString()).apply();
    }
}
