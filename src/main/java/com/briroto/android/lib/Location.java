/*
 * Holds one geographic fix, in which NaN or -1 marks an absent field, and offers static helpers
 * that validate coordinates and compute spherical distance and bearing. The has* methods test
 * those markers. distanceTo and bearingTo pass the stored coordinates to the static helpers, and
 * encode/decode move a subset of fields through a GPrimitive. equals and hashCode both use time,
 * microdegree coordinates and altitude, so they agree.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

public class Location
    implements GLocationPrivate
{
	/**
	 * NaN for the floating fields and -1 for provider and time are the "not set" markers, so a
	 * fresh Location returns false from every has* method.
	 */
	public Location()
	{
		_latitude = Double.NaN;
		_longitude = Double.NaN;
		_provider = -1;
		_altitude = Float.NaN;
		_bearing = Float.NaN;
		_speed = Float.NaN;
		_haccuracy = Float.NaN;
		_vaccuracy = Float.NaN;
		_time = -1;
	}

	/**
	 * Provider is not a parameter and stays -1, so hasProvider is false for every location built
	 * here.
	 */
	public Location(long time, double latitude, double longitude, float speed, float bearing, float altitude, float haccuracy, float vaccuracy)
	{
		_latitude = latitude;
		_longitude = longitude;
		_provider = -1;
		_altitude = altitude;
		_speed = speed;
		_bearing = bearing;
		_haccuracy = haccuracy;
		_vaccuracy = vaccuracy;
		_time = time;
	}

	//	Compare 2 float values. Treat NaN values as "equal".
	public static boolean isEquals(float d1, float d2)
	{
		// Needed because NaN == NaN is false in Java, so two unset altitudes would otherwise never
		// compare equal.
		return (Float.isNaN(d1) && Float.isNaN(d2)) || (d1 == d2);
	}

	//	Sanity check coordinates
	public static boolean isValid(double lat, double lng)
	{
		// Rejects NaN, values out of range, and exactly (0, 0); for example (0, 0.5) passes, while
		// (0, 0) and (91, 10) fail.
		return (!Double.isNaN(lat) &&
				!Double.isNaN(lng) &&
				((lat != 0.0) || (lng != 0.0)) &&
				(lat >= -90.0) && (lat <= 90.0) &&
				(lng >= -180.0) && (lng <= 180.0));
	}

	//	Sanity check coordinates
	public static boolean isValid(float lat, float lng)
	{
		return (!Float.isNaN(lat) &&
				!Float.isNaN(lng) &&
				((lat != 0.0f) || (lng != 0.0f)) &&
				(lat >= -90.0f) && (lat <= 90.0f) &&
				(lng >= -180.0f) && (lng <= 180.0f));
	}

	//	Sanity check E6 coordinates
	public static boolean isValid(int latE6, int lngE6)
	{
		// Same limits scaled by one million; an int cannot be NaN, so only the range test and the
		// (0, 0) rule apply.
		return (((latE6 != 0) || (lngE6) != 0) &&
				(latE6 >= -90000000) && (latE6 <= 90000000) &&
				(lngE6 >= -180000000) && (lngE6 <= 180000000));
	}

	//	Compute distance, in meters, between 2 coordinates
	public static double distance(double lat0, double lng0, double lat, double lng)
	{
		// One degree of arc times this radius is about 111,319 m, the distance returned for a
		// one-degree step along a meridian.
		double kDegToRad = 0.0174532925;	//	M_PI / 180
		double kEarthRadius = 6378137.0;	//	Meters
		return distanceRad(lat0 * kDegToRad, lng0 * kDegToRad, lat * kDegToRad, lng * kDegToRad) * kEarthRadius;
	}

	//	Compute angular distance, in radians, between 2 coordinates (lat, lng specified in radians)
	public static double distanceRad(double lat0, double lng0, double lat, double lng)
	{
		//	Compute the standard spherical angle at the origin between the 2 points
		double cosOriginAngle = Math.sin(lat0) * Math.sin(lat) + (Math.cos(lat0) * Math.cos(lat) * Math.cos(lng0 - lng));
		// Rounding can push the cosine slightly past ±1 for identical or antipodal points, and
		// clamping keeps acos from returning NaN. A NaN input passes both tests unchanged, and the
		// final check turns it into a distance of 0.
		if (cosOriginAngle < -1)
		{
			cosOriginAngle = -1;
		}
		if (cosOriginAngle > 1)
		{
			cosOriginAngle = 1;
		}
		double originAngleDeg = Math.acos(cosOriginAngle);

		//	Compute distance
		return Double.isNaN(originAngleDeg) ? 0.0 : originAngleDeg;
	}

	//	Compute bearing, in degrees, from 1st coordinate pair towards 2nd one.
	public static double bearing(double lat0, double lng0, double lat, double lng)
	{
		double kDegToRad = 0.0174532925;	//	M_PI / 180
		double kRadToDeg = 57.2957795; //	180.0 / M_PI
		double bearing = bearingRad(lat0 * kDegToRad, lng0 * kDegToRad, lat * kDegToRad, lng * kDegToRad);
		double bearingDeg = bearing * kRadToDeg;
		// atan2 gives -180 to 180 degrees; the integer part is shifted into 0..359 and the
		// fraction is added back. For example, -45.5 truncates to -45, (315 % 360) is 315, and
		// adding -0.5 gives 314.5.
		int scale = (int) bearingDeg;
		return ((scale + 360) % 360) + (bearingDeg - scale);
	}

	//	Compute bearing, in radians, from 1st coordinate pair (all values specified in radians) towards 2nd one
	public static double bearingRad(double lat0, double lng0, double lat, double lng)
	{
		return Math.atan2(Math.sin(lng - lng0) * Math.cos(lat), Math.cos(lat0) * Math.sin(lat) - Math.sin(lat0) * Math.cos(lat) * Math.cos(lng - lng0));
	}

    @Override
	public boolean hasLocation()
	{
		return isValid(_latitude, _longitude);
	}

    @Override
	public boolean hasProvider()
	{
		return (-1 != _provider);
	}

    @Override
	public boolean hasAltitude()
	{
		return (!Float.isNaN(_altitude));
	}

    @Override
	public boolean hasBearing()
	{
		return (!Float.isNaN(_bearing));
	}

    @Override
	public boolean hasSpeed()
	{
		return (!Float.isNaN(_speed));
	}

    @Override
	public boolean hasHAccuracy()
	{
		return (!Float.isNaN(_haccuracy));
	}

    @Override
	public boolean hasVAccuracy()
	{
		return (!Float.isNaN(_vaccuracy));
	}

    @Override
	public boolean hasTime()
	{
		return (-1 != _time);
	}

    @Override
	public double getLatitude()
	{
		return _latitude;
	}

    @Override
	public double getLongitude()
	{
		return _longitude;
	}

    @Override
	public int getLatitudeE6()
	{
		// The cast truncates toward zero, so 12.3456789 gives 12345678 and -12.3456789 gives
		// -12345678; equals compares these values, so differences below a microdegree are ignored.
		return (int) (_latitude * 1e6);
	}

    @Override
	public int getLongitudeE6()
	{
		return (int) (_longitude * 1e6);
	}

    @Override
	public int getProvider()
	{
		return _provider;
	}

    @Override
	public float getAltitude()
	{
		return _altitude;
	}

    @Override
	public float getBearing()
	{
		return _bearing;
	}

    @Override
	public float getSpeed()
	{
		return _speed;
	}

    @Override
	public float getHAccuracy()
	{
		return _haccuracy;
	}

    @Override
	public float getVAccuracy()
	{
		return _vaccuracy;
	}

    @Override
	public long getTime()
	{
		return _time;
	}

    @Override
	public float distanceTo(GLatLng other)
	{
		// Coordinates are not validated first: unset (NaN) coordinates make distance return 0.
		return (float) distance(_latitude, _longitude, other.getLatitude(), other.getLongitude());
	}

    @Override
	public float bearingTo(GLatLng other)
	{
		// With unset coordinates atan2 gives NaN, the int cast of NaN is 0, and the returned
		// bearing stays NaN.
		return (float) bearing(_latitude, _longitude, other.getLatitude(), other.getLongitude());
	}

    @Override
	public GLocation clone()
	{
		return new Location(_time, _latitude, _longitude, _speed, _bearing, _altitude, _haccuracy, _vaccuracy);
	}

    @Override
	public void setTime(long time)
	{
		_time = time;
	}

    @Override
    public void setLocation(double lat, double lng)
	{
		_latitude = lat;
		_longitude = lng;
	}

    @Override
	public void setAltitude(float altitude)
	{
		_altitude = altitude;
	}

    @Override
	public void setSpeed(float speed)
	{
		_speed = speed;
	}

    @Override
	public void setBearing(float bearing)
	{
		_bearing = bearing;
	}

    @Override
	public void setHAccuracy(float hAccuracy)
	{
		_haccuracy = hAccuracy;
	}

    @Override
    public void encode(GPrimitive dictionary, int flags) {
        // Only latitude, longitude, bearing and time are written; the flags argument is not read.
        dictionary.put(Helpers.staticString("lt"), _latitude);
        dictionary.put(Helpers.staticString("ln"), _longitude);
        dictionary.put(Helpers.staticString("hd"), _bearing);
        dictionary.put(Helpers.staticString("ts"), _time);
    }

    @Override
    public void decode(GPrimitive dictionary) {
        // Reads back the same four keys; every other field keeps its current value.
        _latitude = dictionary.getDouble(Helpers.staticString("lt"));
        _longitude = dictionary.getDouble(Helpers.staticString("ln"));
        _bearing = (float)dictionary.getDouble(Helpers.staticString("hd"));
        _time = dictionary.getLong(Helpers.staticString("ts"));
    }

	@Override
	public boolean equals(Object obj)
	{
		// Speed, bearing, accuracies and provider are not compared, and coordinates are matched at
		// microdegree precision rather than as raw doubles.
		if (!(obj instanceof Location))
			return false;
		Location right = (Location) obj;
		return ((null != right) &&
			(right.getTime() == getTime()) && 
 			(right.getLatitudeE6() == getLatitudeE6()) &&
 			(right.getLongitudeE6() == getLongitudeE6()) &&
 			(isEquals(right.getAltitude(), getAltitude()))
			);
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields equals compares, with the same E6 truncation, so equal
		// locations produce the same hash.
		HashCodeBuilder code = new HashCodeBuilder();
		code.appendLong(getTime());
		code.append(getLatitudeE6());
		code.append(getLongitudeE6());
		code.appendFloat(getAltitude());
		return code.getHashCode();
	}

	/**
	 * These fields are public, so code outside the setters can change them directly; the has* and
	 * get* methods read them at each call.
	 */
	public double _latitude;
	public double _longitude;
	public int _provider;
	public float _altitude;
	public float _speed;
	public float _bearing;
	public float _haccuracy;
	public float _vaccuracy;
	public long _time;
}
