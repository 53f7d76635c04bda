// Stand-in for the servers that take the app's reports as posts (settings server_routequality
// and server_crashreport), which can't be had.
package de.velravik.servers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server that takes reports as posts: the route quality feedback (RouteQualitySender, a form:
 * start, destination and rating, text and reasons or the error) and the crash reports of the
 * crash reporting library (ACRA, a JSON object: a member per report field, REPORT_ID among them;
 * a member that is an object or array is kept as its JSON text). Each report is kept with its
 * fields; a post without the field that every report of its kind has is refused.
 */
public class ReportServer extends LocalServer {

	/** The reports received, oldest first: their fields. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final String requiredField;

	/** A server whose reports each have the field named (route quality: "form", ACRA: "REPORT_ID"). */
	public ReportServer(String requiredField) {
		this.requiredField = requiredField;
	}

	@Override
	protected Response serve(Request request) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>(request.params);
		String type = request.headers.get("content-type");
		if (type != null && type.startsWith("application/json"))
			try {
				JSONObject report = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
				for (Iterator<String> names = report.keys(); names.hasNext();) {
					String name = names.next();
					fields.put(name, String.valueOf(report.get(name)));
				}
			} catch (JSONException e) {
				return text(400, "not a JSON object: " + e.getMessage());
			}
		if (!"POST".equals(request.method) || fields.get(requiredField) == null)
			return text(400, "a post with " + requiredField + " is needed");
		reports.add(fields);
		return text(200, "OK");
	}
}
