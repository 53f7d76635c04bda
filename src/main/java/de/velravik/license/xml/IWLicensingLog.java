package de.velravik.license.xml;

/**
 * Simple pojo holding the parsed licensing log response.
 */

public class IWLicensingLog {

	/**
	 * Local name of the root element; startElement compares localName against it.
	 */
	public static final String ROOT_ELEMENT = "Register";

	/**
	 * errorcode as provided by server
	 */
	public String errorcode;
	/**
	 * message as provided by server
	 */
	public String message;
}
