/*
 * Pairs a location fix with a bearing value given separately, which need not equal the fix's own
 * bearing.
 */
package unnamed;

import android.location.Location;

public class LocationSample {

	private double bearing;
	private Location location;

	public LocationSample(Location loc, double bearing) {
		this.bearing = bearing;
		this.location = loc;
	}

	public double getBearing() {
		return bearing;
	}

	public Location getLocation() {
		return location;
	}
	
	/**
	 * Converts the fix's speed from m/s to km/h, e.g. 10 m/s times 3.6 gives 36.
	 */
	public float getSpeedKmh(){
		return location.getSpeed()*TripDetector.MS_TO_KMH;
	}

}
