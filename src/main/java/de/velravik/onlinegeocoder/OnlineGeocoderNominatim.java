/*
 * Builds a search URL for the public OpenStreetMap Nominatim service from the waypoint's address
 * fields, or from its EXPRESSION attribute when that is non-empty, with every value UTF-8 encoded.
 * The base class downloads that URL and parses the XML reply with the handler returned here.
 * Address values are copied once in the constructor.
 */
package de.velravik.onlinegeocoder;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.util.Log;

import java.net.URLEncoder;

public class OnlineGeocoderNominatim extends OnlineGeocoderAbstract {

	private String zip = null;
	private String city = null;
	private String street = null;
	private String country = null;
	private String houseNumber = null;
	private String expression = null;

	/**
	 * Constructor. This should build with finish listener (passed to the parent).
	 * 
	 * @param		waypoint waypoint with address info without position
	 * @param		listener finish listener for the geocoding response
	 */
    public OnlineGeocoderNominatim(Waypoint waypoint, OnlineGeocodingFinishedListener listener) {
    	
    	// A zip containing "~" is replaced by an empty string, as in OnlineGeocoder.
    	this.zip = waypoint.getZIP();
    	if (this.zip.contains("~")) {
    		this.zip = ""; // invalid zip
    	}
		this.city = waypoint.getCity();
		this.street = waypoint.getStreet();
		this.houseNumber = waypoint.getHouseNo();
		this.country = waypoint.getCountry();
		
		this.expression = UserAttributeHelper.getString(waypoint, "EXPRESSION");
		
		this.finishedListener = listener;
    }

    public String getUrl() {

    	String _city;
    	String _street;
    	String _expression;
    	String _zip;
    	String _houseNumber;
    	
    	// All five values are encoded in one block, so any single failure logs the message and
    	// yields no URL at all.
    	try {
    		_city = URLEncoder.encode(city, "UTF-8");
    		_street = URLEncoder.encode(street, "UTF-8");
    		_expression = URLEncoder.encode(expression, "UTF-8");
    		_zip = URLEncoder.encode(zip, "UTF-8");
    		_houseNumber = URLEncoder.encode(houseNumber, "UTF-8");
    	} 
    	catch (Exception e) {
    		Log.e(this.toString(), e.getMessage());
    		return null;
    	}    	
    	
    	StringBuffer buf = new StringBuffer();
    	
    	// format=xml gives a reply the SAX handler can read; addressdetails=1 asks for the
    	// broken-down address parts.
    	buf.append("http://nominatim.openstreetmap.org/search?format=xml"
    		+ "&addressdetails=1");
    	
    	// Structured parameters apply only when there is no free-text expression; otherwise q
    	// carries the whole query.
    	if (expression.length() == 0) {    		
    		buf.append("&postalcode=" + _zip);
    		buf.append("&city=" + _city);
    		// House number comes before street, joined by an encoded space.
    		buf.append("&street=" + _houseNumber + "+" + _street);
    	}
    	else {
    		buf.append("&q=" + _expression);
    	}
    	
    	return buf.toString();
    }

	public IOnlineGeocoderXMLHandler getXMLHandler() {
    	
    	return new OGeocoderNominatimXMLHandler();
    }
}
