/*
 * Collects the text of six street tags (name, highway, width, incline, smoothness, surface) from a
 * street-info XML document as a SAX DefaultHandler. startElement starts a fresh text buffer,
 * characters appends to it, and endElement takes the buffered text and stores it in the field
 * whose tag matches the element's local name. Tags are stored only after a RECORD element has
 * opened, and the getters then return the last value seen for each tag.
 */
package de.velravik.maptrip.access;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML Handler for access information
 * 
 */
public class AccessStreetInfoXMLHandler extends DefaultHandler {

	/**
	 * Each starts empty, so a tag absent from the document reads back as an empty string.
	 */
	private String mStreetHighway = "";
	private String mStreetName = "";
	private String mStreetWidth = "";
	private String mStreetIncline = "";
	private String mStreetSmoothness = "";
	private String mStreetSurface = "";

	/**
	 * Constructor of AccessStreetInfoXMLHandler
	 */
	public AccessStreetInfoXMLHandler() {
		this.currentValue = null;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// The buffer is reset at every opening tag, so for an element with child elements only the
		// text after the last child closes is kept.
		this.buf = new StringBuilder();

		if (localName.equals(RECORD)) {
			this.currentObject = RECORD;
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		this.currentValue = this.buf.toString();
		this.buf = new StringBuilder();

		// currentObject is never cleared, so once any RECORD has opened, matching tags anywhere
		// later in the document are stored, and a repeated tag overwrites the earlier value.
		if (this.currentObject != null && this.currentObject.equals(RECORD)) {
			if (localName.equals(HIGHWAY)) {
				mStreetHighway = currentValue;
			} else if (localName.equals(NAME)) {
				mStreetName = currentValue;
			} else if (localName.equals(WIDTH)) {
				mStreetWidth = currentValue;
			} else if (localName.equals(INCLINE)) {
				mStreetIncline = currentValue;
			} else if (localName.equals(SMOOTHNESS)) {
				mStreetSmoothness = currentValue;
			} else if (localName.equals(SURFACE)) {
				mStreetSurface = currentValue;
			}
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than assigned.
		if (this.buf != null) {
			for (int i = start; i < start + length; i++) {
				this.buf.append(ch[i]);
			}
		}
	}

	// TAGS
	private static final String NAME = "NAME";
	private static final String HIGHWAY = "HIGHWAY";
	private static final String WIDTH = "WIDTH";
	private static final String INCLINE = "INCLINE";
	private static final String SMOOTHNESS = "SMOOTHNESS";
	private static final String SURFACE = "SURFACE";
	private static final String RECORD = "RECORD";

	/** text of the last closed element */
	private String currentValue = null;

	/** buffer for character values */
	private StringBuilder buf = new StringBuilder();

	private String currentObject = null;

	/**
	 * @return Name of the street.
	 */
	public String getName() {
		return mStreetName;
	}

	/**
	 * @return Width of the street.
	 */
	public String getWidth() {
		return mStreetWidth;
	}

	/**
	 * @return Incline.
	 */
	public String getIncline() {
		return mStreetIncline;
	}

	/**
	 * @return Smoothness.
	 */
	public String getSmoothness() {
		return mStreetSmoothness;
	}

	/**
	 * @return Surface.
	 */
	public String getSurface() {
		return mStreetSurface;
	}

	/**
	 * @return Highway
	 */
	public String getHighway() {
		return mStreetHighway;
	}
}
