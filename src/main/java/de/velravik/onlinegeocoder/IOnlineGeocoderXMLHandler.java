package de.velravik.onlinegeocoder;

import de.velravik.android.maptripapi.Waypoint;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for SAX handlers that collect geocoding results; OnlineGeocoderAbstract reads getAddresses
 * once parsing ends.
 */
public abstract class IOnlineGeocoderXMLHandler extends DefaultHandler {

	/**
	 * Returns the recovered addresses after parsing the XML response.
	 * 
	 * @return	List of Waypoint objects
	 */
	public abstract ArrayList<Waypoint> getAddresses();
}
