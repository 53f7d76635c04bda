package de.velravik.license.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handler is used for processing the xml responses from a licensing
 * request from a MapTrip Licensing Server. The values are read from the
 * attributes of the ACK, SWK and ERR elements.
 */
public class MaptripLicenseXMLHandler extends DefaultHandler {

	/**
	 * Parsed data will be stored in this object
	 */
	private MaptripLicensing licensing = null;
	/**
	 * Text collected here is never read; this handler uses attributes only.
	 */
	private StringBuilder buf = new StringBuilder();

	public MaptripLicensing getLicensing() {
		return licensing;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buf = new StringBuilder();

		// ACK, SWK and ERR write into licensing, so they must follow the LICSVR element, or a
		// NullPointerException is thrown.
		if (localName.equals(MaptripLicensing.ROOT_ELEMENT)) {
			licensing = new MaptripLicensing();
		}
		if (localName.equals("ACK")) {
			// getValue returns null for a missing attribute, so each field may be null.
			licensing.ACK_key = attributes.getValue("key");
		}
		if (localName.equals("SWK")) {
			licensing.SWK_key = attributes.getValue("key");
			licensing.SWK_distid = attributes.getValue("distid");
			licensing.SWK_custid = attributes.getValue("custid");
			licensing.SWK_leday = attributes.getValue("leday");
			licensing.SWK_lemonth = attributes.getValue("lemonth");
			licensing.SWK_leyear = attributes.getValue("leyear");
		}
		if (localName.equals("ERR")) {
			licensing.ERR_number = attributes.getValue("number");
			licensing.ERR_description = attributes.getValue("description");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		buf = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
		}
	}
}
