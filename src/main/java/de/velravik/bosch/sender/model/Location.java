package de.velravik.bosch.sender.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device position sample, distinct from the Android Location class. getJSON nests the data under
 * "loc".
 */
public class Location extends Observation{
	public static String ID = "loc";

	//The current latitude in degrees of the device.
	//Positive values are north of the equator Negative values are south.
	//E.g. 51.344974
	public double latitude;
	
	//The current longitude in degrees of the device.
	//Positive values are east of the meridian. Negative values are west.
	//E.g. 12.360818
	public double longitude;
	
	//The current horizontal accuracy of the location in meters. 
	//E.g. 77
	public int horizontalAccuracy;
	
	//Altitude above sea level in meters.
	//E.g. 162
	public int altitude;

	//The current vertical accuracy of the location in meters, -1 if unknown.
	public int verticalAccuracy;
	
	//The device heading in degrees, starting at 0 (North) and proceeding in clockwise fashion: 90 (East), 180 (South), 270 (West).
	//E.g. 250
	public int heading;
	
	//The current speed of the location in meters per second.
	//Represents the speed of the device that sends the location.
	//E.g. 14
	public int speed;
	
	public Location(){
		// Assigns the shared counter value at construction; Report.addObservation replaces it with
		// setObservationId.
		observationId = getObservationId();
	}
	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public JSONObject getJSON() {
		JSONObject ret = new JSONObject();
		try {	
			ret.put("i", observationId);
			ret.put("t", timeOffsetToDrive);		
			JSONObject obj = new JSONObject();
			obj.put("la", latitude);
			obj.put("lo", longitude);
			obj.put("ha", horizontalAccuracy);
			obj.put("a", altitude);
			obj.put("va", verticalAccuracy);
			obj.put("h", heading);
			obj.put("s", speed);
			ret.put(ID, obj);
		}
		catch(JSONException e) {
		}
		return ret;
	}
	
	/**
	 * Same fields as getJSON but flat, with an "id" key so getCompleteJSON can place the data
	 * under its own key.
	 */
	@Override
	public JSONObject getDataJSON() {
		JSONObject obj = new JSONObject();
		try {		
			obj.put("la", latitude);
			obj.put("lo", longitude);
			obj.put("ha", horizontalAccuracy);
			obj.put("a", altitude);
			obj.put("va", verticalAccuracy);
			obj.put("h", heading);
			obj.put("s", speed);	
			obj.put("id", ID);
		}
		catch(JSONException e) {
		}
		return obj;
	}	
	
}
