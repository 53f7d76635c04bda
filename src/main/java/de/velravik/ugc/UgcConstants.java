/*
 * Shared string constants for the UGC package; APP_ID is sent in every login and POI request.
 */
package de.velravik.ugc;

public class UgcConstants {

	public static final String UGC_POI_CAT_PREFIX = "UGC_";

	/** application ID sent to the UGC server */
	public static final String APP_ID = "hp";
}
