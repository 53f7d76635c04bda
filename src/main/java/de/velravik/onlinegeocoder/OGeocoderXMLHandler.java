/*
 * Turns a geocoding server's XML reply into a list of Waypoint objects, one per address element,
 * filling each from the text of its child elements. A nested wgs84 element builds a Position that
 * is attached to the enclosing address when it closes. The currentObject string switches between
 * the "address" and "wgs84" states, so the same end-tag names are routed to the right target.
 * Finished addresses are appended to the list that getAddresses returns.
 */
package de.velravik.onlinegeocoder;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Waypoint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OGeocoderXMLHandler extends IOnlineGeocoderXMLHandler {

	private final static String ADDRESS = "address";
	private final static String WGS84 = "wgs84";
	
	/**
	 * The waypoint being built; it is null outside an address element, so end tags there are
	 * ignored.
	 */
	private Waypoint address;
	private Position wgs84;
	private String currentValue = null;
	/**
	 * Collects character data; it is reset at every start and end tag, so it holds only the text
	 * since the last tag boundary.
	 */
	private StringBuilder buf = new StringBuilder();
	private String currentObject = null;
	private ArrayList<Waypoint> addresses = null;
	
	public OGeocoderXMLHandler() {
		super();
		
		this.currentValue = null;
		this.addresses = new ArrayList<Waypoint>();
	}
	
	public void startElement(String uri, String localName, 
		String qName, Attributes attributes) throws SAXException {
		
		super.startElement(uri, localName, qName, attributes);
		
		// For <city>Berlin</city>, buf is emptied here and holds "Berlin" when the end tag
		// arrives.
		buf = new StringBuilder();
		if (localName.equals(ADDRESS)) {
			address = new Waypoint();
			currentObject = "address";
		}
		else if (localName.equals(WGS84)) {
			wgs84 = new Position();
			currentObject = "wgs84";
		}
		
	}
	
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		
		super.endElement(uri, localName, qName);
		
		currentValue = buf.toString();
		buf = new StringBuilder();
		
		// End tags seen before the first address or after one has closed are skipped.
		if (address != null)
		{
			if (currentObject.equals("address")) {
				
				if (localName.equals(ADDRESS)) {
					addresses.add(address);
					address = null;
				} 
				else if (localName.equals("district")) {
					address.setDistrict(currentValue);
				} 
				else if (localName.equals("zipcode")) {
					address.setZIP(currentValue);
				}
				else if (localName.equals("city")) {
					address.setCity(currentValue);
				}
				else if (localName.equals("street")) {
					address.setStreet(currentValue);
				} 
				else if (localName.equals("housenumber")) {
					address.setHouseNo(currentValue);
				} 
				else if (localName.equals("land")) {
					address.setCountry(currentValue);
				}
				
			} else if (currentObject.equals("wgs84")) {
				// Closing wgs84 attaches the position and returns to the address state, so later
				// fields go to the address again.
				if (localName.equals(WGS84)) {
					address.setPosition(wgs84);
					currentObject = "address";
				} 
				else if (localName.equals("x")) {
					// Empty or non-numeric text makes parseDouble throw NumberFormatException,
					// which ends the whole parse.
					wgs84.setXCoord(Double.parseDouble(currentValue));
				}
				else if (localName.equals("y")) {
					wgs84.setYCoord(Double.parseDouble(currentValue));
				}
			}
		}
	}
	
	/**
	 * The parser may split one element's text over several calls, so each chunk is appended rather
	 * than replacing buf.
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
		}
	}
	
	@Override
	public ArrayList<Waypoint> getAddresses() {
		return addresses;
	}
	
}
