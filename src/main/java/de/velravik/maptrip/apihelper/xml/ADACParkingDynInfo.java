/*
 * Stores the dynamic-info rows from car blocks as parallel lists, where one index is one row. It
 * is serializable so it can be kept as a waypoint attribute.
 */
package de.velravik.maptrip.apihelper.xml;

import java.io.Serializable;
import java.util.ArrayList;

public class ADACParkingDynInfo implements Serializable{

	public ArrayList<String> fzgId = new ArrayList<String>();
	public ArrayList<String> plTrend = new ArrayList<String>();
	public ArrayList<String> akt = new ArrayList<String>();
	public ArrayList<String> sz = new ArrayList<String>();
	public ArrayList<String> plFrei = new ArrayList<String>();
	public ArrayList<String> updateSince = new ArrayList<String>();

}
