// Stand-in for the servers that take the app's reports as form posts (settings
// server_routequality and server_crashreport), which can't be had.
package de.velravik.servers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A server that takes reports as form posts: the route quality feedback (RouteQualitySender: form,
 * start, destination and rating, text and reasons or the error) and the crash reports of the
 * crash reporting library (ACRA: a field per report field, REPORT_ID among them). Each report is
 * kept with its fields; a post without the field that every report of its kind has is refused.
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
	protected Response serve(Request request) {
		if (!"POST".equals(request.method) || request.param(requiredField) == null)
			return text(400, "a form post with " + requiredField + " is needed");
		reports.add(new LinkedHashMap<String, String>(request.params));
		return text(200, "OK");
	}
}
