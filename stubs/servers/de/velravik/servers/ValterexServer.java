// Stand-in for the parking-detection SDK's backend (manifest meta-data mobi.valterex.sdk.server.url),
// which can't be had.
package de.velravik.servers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parking-detection backend. Each call carries the app's API key ("Authorization: Token
 * token=KEY"); only keys the operator registered ({@link #addApiKey}) are served, any other gets
 * 401 {"success": false}. validate_api_key answers {"success": true, "configuration": {...}}, the
 * backend's settings for the SDK. The parking events (parkings/vacated, parked and searching, sent
 * as {"parking": {...}}) and the other events (events/NAME, sent as {"event": {...}}) are kept as
 * sent. transport_mode_predictions tells a trip by car from one on foot by the strength of the
 * linear acceleration in the sensor series it is sent (walking shakes the phone far more than a
 * car does) and answers {"transport_mode_prediction_response": {"prediction": {"car": 1 or 0}}}.
 */
public class ValterexServer extends LocalServer {

	/** Mean linear acceleration (m/s²) up to which a series is taken as a car ride. */
	private static final double CAR_ACCELERATION_LIMIT = 1.5;

	/** What validate_api_key hands the SDK; the operator may change it. */
	public final JSONObject configuration = new JSONObject();
	/** The parking events received (their "event" is vacated, searching or parked), oldest first. */
	public final List<JSONObject> parkings = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** The other events received (battery_level, exception, ...), oldest first. */
	public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

	private final Set<String> apiKeys = new HashSet<String>();

	public ValterexServer() {
		try {
			configuration.put("trip_recording_enabled", 0).put("battery_level_reporting_enabled", 0)
					.put("battery_level_reporting_interval", 0).put("activity_recognition_delay", 3);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets an app that sends this key use the backend. */
	public synchronized void addApiKey(String key) {
		apiKeys.add(key);
	}

	@Override
	protected synchronized Response serve(Request r) {
		try {
			String authorization = r.headers.get("authorization");
			if (authorization == null || !apiKeys.contains(authorization.replaceFirst("^Token token=", "")))
				return answer(401, new JSONObject().put("success", false).put("error", "invalid API key"));
			JSONObject body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
			String path = r.path.replaceFirst("^/", "");
			if (path.equals("validate_api_key"))
				return answer(200, new JSONObject().put("success", true).put("configuration", configuration));
			if (path.startsWith("parkings/"))
				parkings.add(body.getJSONObject("parking"));
			else if (path.startsWith("events/"))
				events.add(body.getJSONObject("event"));
			else if (path.equals("transport_mode_predictions"))
				return answer(200, new JSONObject().put("transport_mode_prediction_response", new JSONObject().put("prediction",
						new JSONObject().put("car", isCarRide(body.getJSONObject("transport_mode_prediction_request")
								.getJSONObject("sensor_time_series")) ? 1 : 0))));
			else
				return answer(404, new JSONObject().put("success", false).put("error", "no such call"));
			return answer(200, new JSONObject().put("success", true));
		} catch (JSONException e) {
			return text(400, String.valueOf(e));
		}
	}

	/** The series' acceleration samples (acceleration_x, _y, _z by time) are on average gentle. */
	private static boolean isCarRide(JSONObject series) throws JSONException {
		JSONObject x = series.getJSONObject("acceleration_x"), y = series.getJSONObject("acceleration_y"),
				z = series.getJSONObject("acceleration_z");
		if (x.length() == 0)
			throw new JSONException("no acceleration in the series");
		double sum = 0;
		for (Iterator<String> times = x.keys(); times.hasNext();) {
			String time = times.next();
			sum += Math.sqrt(Math.pow(x.getDouble(time), 2) + Math.pow(y.optDouble(time, 0), 2) + Math.pow(z.optDouble(time, 0), 2));
		}
		return sum / x.length() <= CAR_ACCELERATION_LIMIT;
	}

	private static Response answer(int status, JSONObject json) {
		return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
