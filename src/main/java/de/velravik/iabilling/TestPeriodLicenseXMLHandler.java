/*
 * Collects SAX character data per element and, when an element closes, stores the text of count,
 * message or registDate elements in public fields. The buffer is reset at every start and end tag,
 * so a closing tag sees only the text since the previous tag.
 */
package de.velravik.iabilling;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestPeriodLicenseXMLHandler extends DefaultHandler {
	public int count;
	public String message; 
	public long registeredTimestamp; 
	public int remainingDaysOffboard;
	private StringBuilder buf = new StringBuilder(); 
	private String currentValue = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buf = new StringBuilder(); 
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentValue = buf.toString();
		buf = new StringBuilder();
		if (localName.equals("count")){
			// parseInt throws NumberFormatException on text that is non-numeric or padded with
			// whitespace.
			count = Integer.parseInt(currentValue);
		}else if (localName.equals("message")){
			message = currentValue;
		}else if (localName.equals("registDate")){
			registeredTimestamp = Long.parseLong(currentValue);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
		}

	}
}
