/*
 * Holds a three-axis rotation observation written like Acceleration: getJSON wraps the axes with
 * id and time offset, getDataJSON gives them flat with an id tag.
 */
package de.velravik.bosch.sender.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rotation (orientation) sample of the device in its x, y and z axes. getJSON nests the data under
 * "rot".
 */
public class Rotation extends Observation {
	public static String ID = "rot";

	public double x;
	public double y;
	public double z;

	public Rotation() {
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
			obj.put("x", x);
			obj.put("y", y);
			obj.put("z", z);
			ret.put(ID, obj);
		}
		catch(JSONException e) {
		}
		return ret;
	}

	@Override
	public JSONObject getDataJSON() {
		JSONObject obj = new JSONObject();
		// The id key holds rot, which tells the flat form apart from acceleration's acc; a NaN
		// axis stops filling at that key.
		try {
			obj.put("x", x);
			obj.put("y", y);
			obj.put("z", z);
			obj.put("id", ID);
		}
		catch(JSONException e) {
		}
		return obj;
	}
}
