// Stand-in for the POI data service of the POI details page (the address WaypointWebView names),
// which can't be had.
package de.velravik.servers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The POI details pages of the POIs that have an id (OVL_ID, e.g. "0035-4785") in the map data
 * set's POI file, the engine stand-in's (stubs/mapdata). A request (format=HTML) names the ids
 * (ids=, comma separated) and the chain's group of each (group_category=filialisten_ and the id's
 * part after the dash); it gets an HTML page with each such POI's name, address and phone.
 */
public class PoiDataServer extends LocalServer {

	/** The address the app's code names. */
	public static final String ADDRESS = "http://poi-data.example:80/MapContentServer/getPoiData.htm";
	/** The POI file: "P;category;name;street;house number;postcode;city;latitude;longitude;phone;id" lines. */
	private static final String POIS = "stubs/mapdata/maptrip/data/mapset/data/poi/pois.txt";

	@Override
	protected Response serve(Request request) throws IOException {
		if (!"HTML".equals(request.param("format")) || request.param("ids") == null)
			return text(400, "format=HTML and ids are needed");
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>");
		int found = 0;
		for (String id : request.param("ids").split(",")) {
			if (!("filialisten_" + id.substring(id.indexOf('-') + 1)).equals(request.param("group_category")))
				continue;
			for (String line : Files.readAllLines(Paths.get(POIS), StandardCharsets.UTF_8)) {
				String[] f = line.split(";", -1);
				if (!line.startsWith("P;") || f.length < 11 || !f[10].equals(id))
					continue;
				html.append("<div class=\"poi\"><h1>").append(esc(f[2])).append("</h1><p>").append(esc(f[3])).append(' ')
						.append(esc(f[4])).append("<br>").append(esc(f[5])).append(' ').append(esc(f[6])).append("</p>");
				if (!f[9].isEmpty())
					html.append("<p>Tel. ").append(esc(f[9])).append("</p>");
				html.append("</div>");
				found++;
			}
		}
		if (found == 0)
			return text(404, "no POI " + request.param("ids"));
		return new Response(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}
}
