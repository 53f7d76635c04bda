package de.velravik.license.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handler is used for processing the xml responses of a test period
 * licensing request.
 */
public class TestPeriodLicenseXMLHandler extends DefaultHandler {
	
	/**
	 * Parsed data will be stored in these fields
	 */
	public int count;
	/**
	 * These fields keep their Java defaults (0 or null) when an element is absent.
	 */
	public String message;
	public int remainingDaysOffboard;
	public long registeredTimestamp;
	private StringBuilder buf = new StringBuilder();

	/**
	 * Is the current text being parsed
	 */
	private String currentValue = null;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		buf = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentValue = buf.toString();
		buf = new StringBuilder();

		if (localName.equals("count")) {
			// Empty or non-numeric text throws NumberFormatException and stops the parse; no root
			// element is checked, so any count element in the document is taken.
			count = Integer.parseInt(currentValue);
		} else if (localName.equals("message")) {
			message = currentValue;
		} else if (localName.equals("registDate")) {
			registeredTimestamp = Long.parseLong(currentValue);
		}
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
