/*
 * Stores the parking price rows as parallel lists, where index i of each list belongs to the same
 * price block. It is serializable so the handler can store it as one waypoint attribute.
 */
package de.velravik.maptrip.apihelper.xml;

import java.io.Serializable;
import java.util.ArrayList;

public class ADACParkingPrice implements Serializable {

	public ArrayList<String> fzgId = new ArrayList<String>();
	public ArrayList<String> plTotal = new ArrayList<String>();
	public ArrayList<String> priceWorkDay = new ArrayList<String>();
	public ArrayList<String> priceCommentWorkDay = new ArrayList<String>();
	public ArrayList<String> priceSaturday = new ArrayList<String>();
	public ArrayList<String> priceCommentSaturday = new ArrayList<String>();
	public ArrayList<String> priceSunday = new ArrayList<String>();
	public ArrayList<String> priceCommentSunday = new ArrayList<String>();

}
