package de.velravik.license.xml;

/**
 * Simple pojo holding the parsed licensing query response of the MapTrip
 * Licensing Server.
 */

public class MaRLicensingQuery {

	/**
	 * Local name of the root element; fields set before it appears are dropped.
	 */
	public static final String ROOT_ELEMENT = "Licence";

	/**
	 * count as provided by server
	 */
	public int count = -1;

	/**
	 * message as provided by server
	 */
	public String message;

	/**
	 * remaining period of trial
	 */
	public int remainingDaysOffboard = -1;

	/**
	 * registered timestamp
	 */
	public long registeredTimestamp = -1;
}
