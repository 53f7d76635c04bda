package de.velravik.license.xml;

/**
 * Simple pojo holding the parsed licensing log response of the MapTrip
 * Licensing Server.
 */

public class MaRLicensingLog {

	/**
	 * Local name of the root element; the handler fills fields only after it is seen.
	 */
	public static final String ROOT_ELEMENT = "RequestCommand";
	public String cmd;
	public String id;
	public String map;
	public String product;
	public String registered;
	public String requestid;
}
