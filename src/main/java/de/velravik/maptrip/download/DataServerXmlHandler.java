/*
 * SAX handler that collects the text of each element and, at the end of every version element,
 * keeps the smallest integer seen. getLowestVersion returns that value as text after parsing.
 */
package de.velravik.maptrip.download;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the data server's update answer for a project: it lists the data versions the server
 * offers as version elements with a numeric text; the lowest of them is kept.
 */
public class DataServerXmlHandler extends DefaultHandler {
	private StringBuilder buf = new StringBuilder();
	private Integer lowestVersion = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The buffer is cleared at every start and end tag, so text from earlier elements never
		// runs into a version's value.
		buf = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Namespace-aware parsers fill localName and others fill only qName, so this works with
		// either parser setup.
		String name = localName != null && localName.length() > 0 ? localName : qName;
		if ("version".equalsIgnoreCase(name)) {
			try {
				int version = Integer.parseInt(buf.toString().trim());
				// Example: versions 12, 9 and 15 leave 9. "0042" is stored as 42 and returned as
				// "42".
				if (lowestVersion == null || version < lowestVersion) {
					lowestVersion = version;
				}
			} catch (NumberFormatException e) {
				// not a data version number
			}
		}
		buf = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		buf.append(ch, start, length);
	}

	/**
	 * @return the lowest version offered as a decimal number, or null when the answer named none
	 */
	public String getLowestVersion() {
		return lowestVersion == null ? null : lowestVersion.toString();
	}
}
