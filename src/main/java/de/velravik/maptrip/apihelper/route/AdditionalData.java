/*
 * Holds one extra route attribute at a position: an int id giving its kind, and its value as a
 * string.
 */
package de.velravik.maptrip.apihelper.route;

public class AdditionalData {
	public double posOnRoute;
	
	public int id;
	public String value;
	
	public AdditionalData(double pos, int id, String value) {
		this.posOnRoute = pos;
		this.id = id;
		this.value = value;
	}

	public final static int SPEEDLIMIT = 0;
	
	public final static int TRAFFIC_JAM_FLOW_BASED = 1;
}
