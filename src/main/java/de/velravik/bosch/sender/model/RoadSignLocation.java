/*
 * Holds a plain x, y, z triple and writes it as a flat JSON object.
 */
package de.velravik.bosch.sender.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position of a road sign relative to the car in meters, as the camera measured it. Nested in road
 * sign JSON under "rl".
 */
public class RoadSignLocation {
	public float x;
	public float y;
	public float z;

	public JSONObject getJSON(){
		JSONObject obj = new JSONObject();
		// The floats are widened to double; a NaN value makes put throw, so filling stops at that
		// key.
		try {
			obj.put("x", x);
			obj.put("y", y);
			obj.put("z", z);
		} catch(JSONException e) {}
		return obj;
	}
}
