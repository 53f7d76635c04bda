package de.velravik.android.api;

import android.location.Location;

import java.io.Serializable;

/**
 * This class represents a position in the world and can be used as
 * destination as well as return type for geocoding. Note that the world
 * coordinates is the default used for this API.
 */
public final class Position implements Serializable {
	/**
	 * world coordinates - x
	 */
	private double xcoord = 0.0;

	/**
	 * world coordinates - y
	 */
	private double ycoord = 0.0;

	/**
	 * Position constructor as an empty constructor.
	 */
	public Position() {
		xcoord = 0.0;
		ycoord = 0.;
	}

	/**
	 * Position constructor with as usual longitude
	 * @param x longitude of a position
	 * @param y latitude of a position
	 */
	public Position(double x, double y) {
		xcoord = x;
		ycoord = y;
	}

	/**
	 * This method can be used to create a Position with WGS84 coordinates.
	 * 
	 * @param latitude
	 *            latitude value of WGS84 coordinates
	 * @param longitude
	 *            longitude value of WGS84 coordinates
	 * @return new Position object
	 */
	public static Position createWGS84Position(double latitude, double longitude) {
		// Arguments are swapped on purpose: the constructor is (x = longitude, y = latitude).
		return new Position(longitude, latitude);
	}

	/**
	 * This method can be used to create a Position with WGS84 coordinates
	 * specified in {@link android.location.Location Location}.
	 * 
	 * @param loc
	 *            Location object holding WGS84 coordinates
	 * @return new Position object, or null if loc is null
	 */
	public static Position createWGS84Position(Location loc) {
		return (loc == null) ? null : new Position(loc.getLongitude(), loc.getLatitude());
	}

	/**
	 * This method returns the internal x coordinate of this position.
	 * 
	 * @return The point's x coordinate.
	 */
	public double getXCoord() {
		return xcoord;
	}

	/**
	 * This method returns the internal y coordinate of this position.
	 * 
	 * @return The point's y coordinate.
	 */
	public double getYCoord() {
		return ycoord;
	}

	/**
	 * use this method only, if you know, what you are doing. This method
	 * expects longitude/latitude values specified in the map projection.
	 * 
	 * @param x longitude x coordinate of the map
	 */
	public void setXCoord(double x) {
		// The value is stored unchanged, with no conversion or range check.
		xcoord = x;
	}

	/**
	 * use this method only, if you know, what you are doing. This method
	 * expects longitude/latitude values specified in the map projection.
	 * 
	 * @param y latitude y coordinate of the map
	 */
	public void setYCoord(double y) {
		ycoord = y;
	}

	/**
	 * This getter returns the longitude value of a given position.
	 * @return longitude of a position
	 */
	public double getLongitude() {
		return xcoord;
	}

	/**
	 * This getter returns the latitude value of a given position.
	 * @return latitude of a position
	 */
	public double getLatitude() {
		return ycoord;
	}

	/**
	 * This method checks whether the objected it is called on and the given object are the same.
	 */
	@Override
	public boolean equals(Object position) {
		// Only Position instances can be equal; any other argument yields false.
		// hashCode below is consistent with this comparison.
		if (!(position instanceof Position)) {
			return false;
		}
		Position pos = ((Position) position);
		// Exact double comparison; nearly identical coordinates count as different.
		return (null != pos && pos.getXCoord() == getXCoord()
				&& pos.getYCoord() == getYCoord());
	}

	/**
	 * This method returns a hash code consistent with equals.
	 * @return hash code of a position
	 */
	@Override
	public int hashCode() {
		// Adding 0.0 maps -0.0 to 0.0, matching the == comparison in equals.
		long x = Double.doubleToLongBits(xcoord + 0.0);
		long y = Double.doubleToLongBits(ycoord + 0.0);
		return 31 * (int) (x ^ (x >>> 32)) + (int) (y ^ (y >>> 32));
	}
	
	/**
	 * This method returns a string representation of a position.
	 * @return string representation
	 */
	@Override
	public String toString() {
		// %f uses the default locale and six decimals, e.g. "x: 11.500000, y: 48.100000".
		return String.format("x: %f, y: %f", xcoord, ycoord);
	}
}
