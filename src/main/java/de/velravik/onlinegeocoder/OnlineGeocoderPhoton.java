/*
 * Geocodes a free-text expression with the Photon service, which answers in GeoJSON rather than
 * XML. downloadFinished is overridden to parse that reply and map each feature to a Waypoint. The
 * listener gets the list of mapped waypoints for a FeatureCollection, possibly an empty one, and
 * null for any other reply or a parse failure.
 */
package de.velravik.onlinegeocoder;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class OnlineGeocoderPhoton extends OnlineGeocoderAbstract {

	private String expression = null;

	/**
	 * Constructor. This should built with finish listener.
	 * 
	 * @param		waypoint waypoint with address info without position
	 * @param		listener finish listener for the geocoding response
	 */
    public OnlineGeocoderPhoton(Waypoint waypoint, OnlineGeocodingFinishedListener listener) {
    	
		// Only the EXPRESSION attribute is used; the waypoint's address fields are ignored.
		this.expression = UserAttributeHelper.getString(waypoint, "EXPRESSION");
		
		this.finishedListener = listener;
    }

    public String getUrl() {

    	String _expression;
    	
    	try {
    		// UTF-8 encoding turns "Berlin Mitte" into "Berlin+Mitte".
    		_expression = URLEncoder.encode(expression, "UTF-8");
    	} 
    	catch (Exception e) {
    		Log.e(this.toString(), e.getMessage());
    		return null;
    	}    	
    	
    	StringBuffer buf = new StringBuffer();
    	buf.append("http://photon.komoot.de/api/?");
    	
    	buf.append("&q=" + _expression);
    	
    	return buf.toString();
    }

	public IOnlineGeocoderXMLHandler getXMLHandler() {
    	
    	// No XML handler is needed, because downloadFinished below parses the reply itself.
    	return null;
    }

	public void downloadFinished(String httpResponse, Object obj) {
		
        // Download finished and contains JSON string
		GeoJSONObject geoJSON = null;
		// A parse failure leaves geoJSON null, which is reported to the listener as a null list.
		try {
			geoJSON = GeoJSON.parse(httpResponse);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
				
		String type = geoJSON != null ? geoJSON.getType() : null;
		
		ArrayList<Waypoint> waypointList = new ArrayList<Waypoint>(); 
		// Comparing from the literal means a null type simply falls through to the null result.
		if ("FeatureCollection".equals(type)) {
			FeatureCollection collection = (FeatureCollection)geoJSON;
			
			for (Feature f : collection.getFeatures()) {
				Waypoint wpt = getWaypoint(f);
				// Features without usable coordinates come back null and are dropped, so the list
				// can be shorter than the feature count.
				if (wpt != null) {
					waypointList.add(wpt);
				}
			}
			
			finishedListener.onGeocodingFinished(waypointList);
		}
		else {
			finishedListener.onGeocodingFinished(null);
		}
    }
 
	private Waypoint getWaypoint(Feature feature) {
		
		Waypoint wpt = new Waypoint();
		
		String city = null;
		String street = null;
		String postcode = null;
		String country = null;
		String housenumber = null;
		String name = null;
		Position pos = null;
				
		// Each property is read in its own try, so a lookup that throws leaves only that value
		// null.
		try {
			city = (String) feature.getProperties().get("city");
		} catch (JSONException e) {
		}

		try {
			street = (String) feature.getProperties().get("street");
		} catch (JSONException e) {
		}

		try {
			postcode = (String) feature.getProperties().get("postcode");
		} catch (JSONException e) {
		}

		try {
			name = (String) feature.getProperties().get("name");
		} catch (JSONException e) {
		}

		try {
			country = (String) feature.getProperties().get("country");
			country = "";
		} catch (JSONException e) {
		}

		try {
			housenumber = (String) feature.getProperties().get("housenumber");
		} catch (JSONException e) {
		}

		try {
			JSONArray arr = feature.getGeometry().toJSON().getJSONArray("coordinates");
			// GeoJSON stores coordinates as [longitude, latitude], passed as x then y; [13.4,
			// 52.5] gives x 13.4 and y 52.5.
			pos = new Position(arr.getDouble(0), arr.getDouble(1));
		} catch (JSONException e) {
		}
		
		if (city != null) {
			wpt.setCity(city);
		}
		if (street != null) {
			wpt.setStreet(street);
		}
		if (housenumber != null) {
			wpt.setHouseNo(housenumber);
		}
		if (country != null) {
			wpt.setCountry(country);
		}
		if (name != null) {
			wpt.setName(name);
		}
		if (postcode != null) {
			wpt.setZIP(postcode);
		}
		
		// A waypoint without a position is discarded by returning null.
		if (pos == null) {
			wpt = null;
		}
		else {
			// The WGS84 position is converted to internal coordinates, as the base class does for
			// XML results.
			wpt.setPosition(Projection.WGS84ToInternalCoordinates(pos));
		}
		
		return wpt;
	}
}
