/*
 * SAX handler that keeps the trimmed text of the last version, minappversion and message elements,
 * matching their names in any case. All three stay null when the element is absent.
 */
package de.velravik.maptrip.download;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the server info message: the elements version (identifies the message),
 * minappversion (lowest app version it is meant for, e.g. 3.2.1) and message (the text shown).
 */
public class InfoXmlHandler extends DefaultHandler {
	private StringBuilder buf = new StringBuilder();
	private String version = null;
	private String message = null;
	private String minAppVersion = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The buffer is cleared at each start and end tag. A leaf element's value is therefore
		// exactly its own text, while an enclosing element sees only the text after its last
		// child.
		buf = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName != null && localName.length() > 0 ? localName : qName;
		String value = buf.toString().trim();
		if ("version".equalsIgnoreCase(name)) {
			version = value;
		} else if ("minappversion".equalsIgnoreCase(name)) {
			minAppVersion = value;
		} else if ("message".equalsIgnoreCase(name)) {
			message = value;
		}
		buf = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		buf.append(ch, start, length);
	}

	public String getVersion() {
		return version;
	}

	public String getMessage() {
		return message;
	}

	public String getMinAppVersion() {
		return minAppVersion;
	}
}
