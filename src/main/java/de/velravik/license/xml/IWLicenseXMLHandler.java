package de.velravik.license.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handler is used for processing the xml responses from a licensing
 * request from the velravik licensing server. The handler must be aware of the
 * type of request, so relevant content from the xml response is handled properly
 */
public class IWLicenseXMLHandler extends DefaultHandler {

	/**
	 * A true value indicates that a standard licensing log response will be
	 * parsed
	 */
	private boolean modeLog = false;

	/**
	 * Flag to indicate if the current element is being read
	 */
	private boolean currentElement;

	/**
	 * Parsed data will be stored in this object
	 */
	private IWLicensingLog licensingLog = null;
	/**
	 * Collects the character data of the innermost open element; reset on every start and end tag,
	 * so only text directly before a closing tag is kept.
	 */
	private StringBuilder buf = new StringBuilder();

	/**
	 * Is the current text being parsed
	 */
	private String currentValue = null;

	/**
	 * Constructor sets the mode
	 * 
	 * @param inMode
	 *            true if a licensing log response is parsed
	 */
	public IWLicenseXMLHandler(boolean inMode) {
		modeLog = inMode;
	}

	public IWLicensingLog getLicensingLog() {
		return licensingLog;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		currentElement = true;
		buf = new StringBuilder();

		// Fields are only recorded after the root element has been seen, because endElement
		// ignores everything while licensingLog is null.
		if (modeLog && localName.equals(IWLicensingLog.ROOT_ELEMENT)) {
			licensingLog = new IWLicensingLog();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;

		// Text is only read at the closing tag because SAX may deliver one element's text in
		// several characters() calls.
		currentValue = buf.toString();
		buf = new StringBuilder();

		if (modeLog && licensingLog != null) {
			if (localName.equals("errorcode")) {
				licensingLog.errorcode = currentValue;
			} else if (localName.equals("message")) {
				licensingLog.message = currentValue;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// buf is never null in this handler, so this check never skips appending.
		if (buf != null) {
			for (int i = start; i < start + length; i++) {
				buf.append(ch[i]);
			}
		}
	}
}
