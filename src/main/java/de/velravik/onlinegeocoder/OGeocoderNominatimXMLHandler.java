/*
 * Turns a Nominatim XML search answer into Waypoints through SAX callbacks. startElement clears
 * the text buffer and, on each place tag, starts a Waypoint positioned from its lon and lat
 * attributes. characters collects text into the buffer, and endElement copies the trimmed text of
 * known child tags into the current Waypoint. The closing place tag appends that Waypoint to the
 * list that getAddresses returns.
 */
package de.velravik.onlinegeocoder;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Waypoint;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a Nominatim search answer (format=xml, addressdetails=1): one place element per result
 * with lat / lon attributes and the address parts as child elements. Positions stay WGS84.
 */
public class OGeocoderNominatimXMLHandler extends IOnlineGeocoderXMLHandler {

	private final static String PLACE = "place";

	private Waypoint address;
	/**
	 * Holds only the text read since the last start or end tag, because both callbacks replace it;
	 * for <city>Bonn</city> it holds "Bonn" when endElement runs for city.
	 */
	private StringBuilder buf = new StringBuilder();
	private ArrayList<Waypoint> addresses = new ArrayList<Waypoint>();

	public void startElement(String uri, String localName,
		String qName, Attributes attributes) throws SAXException {

		super.startElement(uri, localName, qName, attributes);

		// Clearing here drops any text between the parent's tag and this child's tag, so a child's
		// value never starts with its parent's whitespace.
		buf = new StringBuilder();
		// A missing lon or lat makes parseDouble throw, which the catch turns into a null address.
		if (name(localName, qName).equals(PLACE)) {
			address = new Waypoint();
			try {
				// x is the longitude, y the latitude
				address.setPosition(new Position(Double.parseDouble(attributes.getValue("lon")),
					Double.parseDouble(attributes.getValue("lat"))));
			} catch (Exception e) {
				// a place without a position is not kept
				address = null;
			}
		}
	}

	public void endElement(String uri, String localName, String qName)
		throws SAXException {

		super.endElement(uri, localName, qName);

		String name = name(localName, qName);
		String value = buf.toString().trim();
		buf = new StringBuilder();

		// Address is null outside a place and inside a place whose position could not be parsed,
		// so child tags of such a place are ignored and the place is never added.
		if (address == null) {
			return;
		}
		if (name.equals(PLACE)) {
			// The place is added only at its end tag, after all its child values have been set.
			addresses.add(address);
			address = null;
		}
		else if (name.equals("house_number")) {
			address.setHouseNo(value);
		}
		else if (name.equals("road") || name.equals("pedestrian") || name.equals("footway")) {
			address.setStreet(value);
		}
		else if (name.equals("suburb")) {
			address.setDistrict(value);
		}
		else if (name.equals("city") || name.equals("town") || name.equals("village")) {
			address.setCity(value);
		}
		else if (name.equals("postcode")) {
			address.setZIP(value);
		}
		else if (name.equals("country")) {
			address.setCountry(value);
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException {
		buf.append(ch, start, length);
	}

	@Override
	public ArrayList<Waypoint> getAddresses() {
		return addresses;
	}

	/** The parser is not namespace aware, so the name may come as the qualified name only. */
	private static String name(String localName, String qName) {
		// An empty localName, not only a null one, falls back to qName, so tag names compare equal
		// either way.
		return localName != null && localName.length() > 0 ? localName : qName;
	}
}
