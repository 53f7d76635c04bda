// Stand-in for the camera road-sign data server (settings server_bosch_drives and
// server_bosch_reports), which can't be had.
package de.velravik.servers;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The road-sign data server: a drive is announced at the drives address as a JSON object (its id
 * "i", start "t", app "a" and device "d"); its reports follow at the reports address as a JSON
 * array, each naming its drive in "d" and holding its observations in "o" (locations, motion,
 * signs). Reports of a drive not announced are refused (404), malformed JSON too (400).
 */
public class RoadSignDriveServer extends LocalServer {

	/** A drive as announced, with the reports received for it. */
	public static final class Drive {
		public final JSONObject info;
		public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());

		Drive(JSONObject info) {
			this.info = info;
		}
	}

	private final String drivesPath;
	/** Drives by id, in the order announced. */
	public final Map<String, Drive> drives = Collections.synchronizedMap(new LinkedHashMap<String, Drive>());

	/** A server at the two addresses the settings name. */
	public RoadSignDriveServer(String drivesUrl, String reportsUrl) throws IOException {
		drivesPath = URI.create(drivesUrl).getPath();
		mountAt(drivesUrl);
		mountAt(reportsUrl);
	}

	@Override
	protected Response serve(Request request) {
		if (!request.method.equals("POST"))
			return text(405, "POST only");
		try {
			String body = new String(request.body, StandardCharsets.UTF_8);
			if (request.path.equals(drivesPath)) {
				JSONObject drive = new JSONObject(body);
				drives.put(drive.getString("i"), new Drive(drive));
				return text(200, "");
			}
			JSONArray reports = new JSONArray(body);
			for (int i = 0; i < reports.length(); i++)
				if (!drives.containsKey(reports.getJSONObject(i).getString("d")))
					return text(404, "unknown drive " + reports.getJSONObject(i).getString("d"));
			for (int i = 0; i < reports.length(); i++)
				drives.get(reports.getJSONObject(i).getString("d")).reports.add(reports.getJSONObject(i));
			return text(200, "");
		} catch (JSONException e) {
			return text(400, String.valueOf(e.getMessage()));
		}
	}
}
