/*
 * Reads a destination from an Android Bundle: coordinates under xcoord and ycoord, address parts,
 * an optional projection name and an address expression. On first request it builds a single
 * Waypoint from them. Absent address parts become empty strings, while coordinates, projection and
 * expression stay null, which isLocationSet and isAddressSet rely on. The Waypoint is cached, so
 * later calls return the same object and the projection runs at most once.
 */
package de.velravik.maptrip.callingapp;

import android.os.Bundle;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;

public class CallingAppData
{
	private Waypoint 		waypoint = null;
	private Itinerary		itinerary = null;
	private String 			longitude = null;
	private String 			latitude = null;
	private boolean			wasHandled = false;
	private final Bundle 	bundle;
	private String 			street;
	private String			city;
	private String			country;
	private String			postcode;
	private String			housenumber;
	private String 			projectionPar;
	private boolean 		isProjected = false;
	private String			addressExpression;

	/**
	 * With a null bundle every field keeps its null default, so both isLocationSet and
	 * isAddressSet return false.
	 */
	public CallingAppData (Bundle bundle)
	{
		this.bundle = bundle;
		if (bundle != null)
		{
			longitude = bundle.getString( "xcoord" ); 
			latitude = bundle.getString( "ycoord" ); 
			
			street = bundle.getString ("street");
			if (street == null)
				street = "";
			city = bundle.getString ("city");
			if (city == null)
				city = "";
			country = bundle.getString ("country");
			if (country == null)
				country = "";
			postcode = bundle.getString ("postcode");
			if (postcode == null)
				postcode = "";
			housenumber = bundle.getString ("housenumber");
			if (housenumber == null)
				housenumber = "";
			
			projectionPar = bundle.getString ("projection");

			addressExpression = bundle.getString("expression");
			
		}
	}
	
	public void setHandled () { wasHandled = true;	}
	public boolean wasHandled () {	return wasHandled; }

	public boolean isLocationSet ()
	{
		return longitude != null && latitude != null;
	}
	
	private boolean isSet (String str)
	{
		return str != null && str.length() > 0;
	}
	
	/**
	 * Street or house number alone is not enough; at least one of city, postcode or expression
	 * must be non-empty.
	 */
	public boolean isAddressSet ()
	{
		return (isSet (city) || isSet (postcode) || isSet (addressExpression));
	}
	
	public Waypoint getWaypoint ()
	{
		if (waypoint == null)
		{
			waypoint = new Waypoint();
			waypoint.setCity(city);
			waypoint.setCountry(country);
			waypoint.setZIP(postcode);
			waypoint.setStreet(street);
			waypoint.setHouseNo(housenumber);
			
			if (addressExpression != null)
				waypoint.setUserAttribute("EXPRESSION", addressExpression);
			
			if (longitude != null && latitude != null)
			{
				// xcoord is taken as longitude and ycoord as latitude; text that is not a number
				// makes parseDouble throw NumberFormatException out of getWaypoint.
				Position pos = new Position( Double.parseDouble( longitude ), Double.parseDouble( latitude ) );
				waypoint.setPosition(pos);
				doProjection();
			}
		}
		return waypoint;
	}
	
	/**
	 * Without a projection parameter, or with exactly "MERCATOR" (case-sensitive), the coordinates
	 * are kept as given. Any other value, for example "WGS84", converts them with
	 * Projection.WGS84ToInternalCoordinates.
	 */
	private void doProjection () 
	{
		if (isProjected == false)
		{
			Position pos = waypoint.getPosition();
			if (projectionPar != null) 
			{
				if (projectionPar.compareTo("MERCATOR") != 0)
					pos = Projection.WGS84ToInternalCoordinates( pos );
			}
			waypoint.setPosition(pos);
			isProjected = true;
		}
	}
}
