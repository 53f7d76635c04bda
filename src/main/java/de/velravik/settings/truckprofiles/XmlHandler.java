/*
 * SAX content handler that turns each TruckProfile element of the saved file into a TruckProfile
 * object and collects them in a list the manager takes after parsing. startElement builds the
 * object from the element's attributes, endElement moves the pending object into the list, and
 * characters gathers any text between tags.
 */
package de.velravik.settings.truckprofiles;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {
	private String currentValue = null;
	private StringBuilder buf = new StringBuilder();
	private TruckProfile truckProfile = null;
	private ArrayList<TruckProfile> truckProfiles = null;
	
	public XmlHandler() {
		currentValue = null;
		truckProfiles = new ArrayList<TruckProfile>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		buf = new StringBuilder();
		// Only TruckProfile elements create an object; the TruckProfiles root and any other
		// element are skipped here.
		if (localName.equals("TruckProfile")) {
			truckProfile = new TruckProfile();

			// A missing or unparsable numeric attribute throws and stops reading there, leaving
			// that field and all later ones at the no-arg constructor's defaults; a missing
			// boolean attribute just reads as false. The profile is still added.
			try {
				truckProfile.name = attributes.getValue("name");
				truckProfile.id = Integer.valueOf(attributes.getValue("id"));
				truckProfile.height = Double.valueOf(attributes.getValue("height"));
				truckProfile.width = Double.valueOf(attributes.getValue("width"));
				truckProfile.weight = Double.valueOf(attributes.getValue("weight"));
				truckProfile.length = Double.valueOf(attributes.getValue("length"));
				truckProfile.numberOfAxes = Integer.valueOf(attributes.getValue("numberOfAxes"));
				truckProfile.axleLoad = Double.valueOf(attributes.getValue("axleLoad"));
				truckProfile.hazardousGood = Boolean.valueOf(attributes.getValue("hazardousGood"));
				truckProfile.isSelected = Boolean.valueOf(attributes.getValue("isSelected"));
				truckProfile.hasGeneralHazardousLoad = Boolean.valueOf(attributes.getValue("hasGeneralHazardousLoad"));
				truckProfile.hasExplosiveLoad = Boolean.valueOf(attributes.getValue("hasExplosiveLoad"));
				truckProfile.hasHarmfulToWaterLoad = Boolean.valueOf(attributes.getValue("hasHarmfulToWaterLoad"));
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		currentValue = buf.toString();
		buf = new StringBuilder();
		
		// The pending profile is added when the next element ends, which for a TruckProfile
		// element with no children is its own end tag.
		if (truckProfile != null) {
			truckProfiles.add(truckProfile);
			truckProfile = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (buf != null) {
			// Copies only the given slice of ch, since the parser may reuse the array and split
			// text across several calls.
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
		}
	}

	public ArrayList<TruckProfile> getTruckProfiles() {
		return truckProfiles;
	}
}
