package de.velravik.bosch.sender.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nested in road sign JSON under "cl". locationType must be set before getJSON, since toString is
 * called on it and a null there throws NullPointerException, which the JSONException catch does
 * not handle.
 */
public class CarLocation {
	//The current latitude in degrees of the car.
	//Positive values are north of the equator Negative values are south.
	//E.g. 51.344974
	public double latitude;
	
	//The current longitude in degrees of the car.
	//Positive values are east of the meridian. Negative values are west.
	//E.g. 12.360818
	public double longitude;
	
	//The current horizontal accuracy of the location in meters. 
	//E.g. 77
	public int horizontalAccuracy;
	
	//Altitude above sea level in meters.
	//E.g. 162
	public int altitude;

	//The current vertical accuracy of the location in meters. 
	//E.g. 22
	public int verticalAccuracy;
	
	//The car heading in degrees, starting at 0 (North) and proceeding in clockwise fashion: 90 (East), 180 (South), 270 (West).
	//E.g. 250
	public int heading;
	
	//The car speed before encountering the road sign in meters per second.
	//E.g. 14.0
	public double speedBeforeRoadSign;
	
	//The car speed after encountering the road sign in meters per second.
	//E.g. 12.0
	public double speedAfterRoadSign;
	

	//The car acceleration when passing the road sign in meters per second squared
	// E.g. -0.5 
	public double accelerationAtRoadSign;
	
	//The type of location information.
	//E.g. CAR
	//Possible values: UNKNOWN, CAR, LAST_GPS
	public CarLocationType locationType;

	public static final String ID = "cl";
	
	public JSONObject getJSON(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("la", latitude);
			obj.put("lo", longitude);
			obj.put("ha", horizontalAccuracy);
			obj.put("a", altitude);
			obj.put("va", verticalAccuracy);
			obj.put("h", heading);
			obj.put("sb", speedBeforeRoadSign);
			obj.put("sa", speedAfterRoadSign);
			obj.put("ac", accelerationAtRoadSign);
			obj.put("t", locationType.toString());
		} catch(JSONException e) {}
		return obj;
	}
	
}
