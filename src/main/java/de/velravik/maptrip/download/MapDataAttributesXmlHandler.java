/*
 * SAX handler that reads its values from the attributes of any element rather than from element
 * text. Attribute names match in any case, and a later element carrying the same attribute
 * overwrites the earlier value.
 */
package de.velravik.maptrip.download;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the attribute file of a map product: an element carrying the attributes version (map
 * data version), minappversion (e.g. 3.2.1), zipsize (bytes of the complete zip) and foldersize
 * (bytes of the unpacked data folder).
 */
public class MapDataAttributesXmlHandler extends DefaultHandler {
	private String mapVersion = null;
	private String minAppVersion = null;
	private long zipSize = 0;
	private long folderSize = 0;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getLocalName(i);
			// Without namespace awareness the local name can be empty, so the qualified name is
			// used instead.
			if (name == null || name.length() == 0) {
				name = attributes.getQName(i);
			}
			String value = attributes.getValue(i).trim();
			if ("version".equalsIgnoreCase(name)) {
				mapVersion = value;
			} else if ("minappversion".equalsIgnoreCase(name)) {
				minAppVersion = value;
			} else if ("zipsize".equalsIgnoreCase(name)) {
				// A non-numeric size makes parseLong throw NumberFormatException, which ends the
				// parse. Absent sizes stay 0.
				zipSize = Long.parseLong(value);
			} else if ("foldersize".equalsIgnoreCase(name)) {
				folderSize = Long.parseLong(value);
			}
		}
	}

	public String getMapVersion() {
		return mapVersion;
	}

	public String getMinAppVersion() {
		return minAppVersion;
	}

	public long getZipSize() {
		return zipSize;
	}

	public long getFolderSize() {
		return folderSize;
	}
}
