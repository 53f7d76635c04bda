// Stand-in for the device's SAX parser factory (Android's parser, not in the JDK).
package de.velravik.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JDK's SAX parser set up as Android's parser comes: namespace processing on by default, so
 * handlers get each element's local name (the app's handlers compare localName). Found through
 * META-INF/services on the test class path.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

	/**
	 * Parsing is done by the JDK's default parser rather than Android's Expat-based one, so
	 * messages and handling of malformed documents can differ.
	 */
	private final SAXParserFactory parser = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		parser.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return parser.newSAXParser();
	}

	@Override
	public void setNamespaceAware(boolean awareness) {
		parser.setNamespaceAware(awareness);
	}

	@Override
	public boolean isNamespaceAware() {
		return parser.isNamespaceAware();
	}

	@Override
	public void setValidating(boolean validating) {
		parser.setValidating(validating);
	}

	@Override
	public boolean isValidating() {
		return parser.isValidating();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		parser.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return parser.getFeature(name);
	}
}
