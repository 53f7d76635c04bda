/*
 * Holds a three-axis acceleration observation and writes it to JSON in two shapes: with the
 * observation id and time offset, or flat with a type tag.
 */
package de.velravik.bosch.sender.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An acceleration sample of the device in m/s² along its x, y and z axes. getJSON nests the data under
 * "acc".
 */
public class Acceleration extends Observation {
	public static String ID = "acc";

	public double x;
	public double y;
	public double z;

	public Acceleration() {
		observationId = getObservationId();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public JSONObject getJSON() {
		JSONObject ret = new JSONObject();
		// A NaN or infinite axis makes put throw; the catch then returns what was added so far,
		// for example only i and t.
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
