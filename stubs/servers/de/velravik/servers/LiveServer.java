// Stand-in for the live services server and the report servers around it (settings
// server_liveservices, server_blitzer_report, server_blitzer_confirm, server_prepark,
// server_fuel_approach), which can't be had.
package de.velravik.servers;

import android.content.Context;

import de.velravik.maptripapplib.R;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live services server: it feeds POI categories (speed cameras, fuel prices, truck parking
 * occupancy, traffic events) and the TRAFFIC service. The engine asks for its offer (/services),
 * for the POIs of a category around a point (/pois?category=&amp;lat=&amp;lon=&amp;radius=) or along
 * a route (POSTed "lat,lon" lines, corridor=), and for the traffic events (/traffic), all answered
 * as JSON. Drivers' reports change what it serves: a reported mobile camera is served, one
 * reported as gone is dropped, a parking's reported occupancy is served; fuel station approaches
 * and hazards are taken (kept among the requests).
 */
public class LiveServer extends LocalServer {

	/** The categories it feeds (type ids). */
	public static final String[] CATEGORIES = { "BlitzerDeStatic", "BlitzerDeMobile", "CleverTanken", "prepark",
			"traffic jam", "roadwork", "accident", "closed", "dangerous situation" };

	/** A POI it serves. */
	public static final class Poi {
		public final String id, category, name;
		public final double lat, lon;
		public final Map<String, String> attributes = new LinkedHashMap<String, String>();
		public final Map<String, String> details = new LinkedHashMap<String, String>();
		public String street = "", zip = "", city = "";

		Poi(String id, String category, String name, double lat, double lon) {
			this.id = id;
			this.category = category;
			this.name = name;
			this.lat = lat;
			this.lon = lon;
		}
	}

	/** A traffic event: its POI (category, position of its start) and where it ends. */
	public static final class Event {
		public final Poi poi;
		public final String from, to, description;
		public final double endLat, endLon;
		public final int length, speed, code;

		Event(Poi poi, String from, String to, String description, double endLat, double endLon, int length, int speed,
				int code) {
			this.poi = poi;
			this.from = from;
			this.to = to;
			this.description = description;
			this.endLat = endLat;
			this.endLon = endLon;
			this.length = length;
			this.speed = speed;
			this.code = code;
		}
	}

	private final List<Poi> pois = new ArrayList<Poi>();
	private final List<Event> events = new ArrayList<Event>();
	private int reported;
	private String livePath, reportPath, confirmPath, preparkPath, fuelPath;

	/** Mounts the server at all its settings' addresses. */
	public LiveServer mount(Context context) throws IOException {
		livePath = at(context, R.string.server_liveservices);
		reportPath = at(context, R.string.server_blitzer_report);
		confirmPath = at(context, R.string.server_blitzer_confirm);
		preparkPath = at(context, R.string.server_prepark);
		fuelPath = at(context, R.string.server_fuel_approach);
		return this;
	}

	private String at(Context context, int setting) throws IOException {
		mountAt(context.getString(setting));
		return URI.create(context.getString(setting)).getPath();
	}

	/** A speed camera: mobile (type code "1") or fixed ("A"), with its speed limit. */
	public synchronized Poi addCamera(String id, boolean mobile, double lat, double lon, int speedLimit, String street) {
		Poi camera = add(new Poi(id, mobile ? "BlitzerDeMobile" : "BlitzerDeStatic", street, lat, lon));
		camera.street = street;
		camera.attributes.put("TYPE", mobile ? "1" : "A");
		camera.attributes.put("SPEEDLIM", String.valueOf(speedLimit));
		camera.attributes.put("STREET", street);
		return camera;
	}

	/** A fuel station with its prices (fuel name, e.g. "Diesel", then price, ...). */
	public synchronized Poi addFuelStation(String id, String name, double lat, double lon, String street, String city,
			Object... prices) {
		Poi station = add(new Poi(id, "CleverTanken", name, lat, lon));
		station.street = street;
		station.city = city;
		for (int i = 0; i + 1 < prices.length; i += 2)
			station.details.put(String.valueOf(prices[i]), String.valueOf(prices[i + 1]));
		return station;
	}

	/** A truck parking with its number of places and occupancy (FREE, FILLING, FULL, ...). */
	public synchronized Poi addParking(String id, String name, double lat, double lon, String street, int places,
			String situation) {
		Poi parking = add(new Poi(id, "prepark", name, lat, lon));
		parking.street = street;
		parking.details.put("numberOfParkings", String.valueOf(places));
		parking.details.put("situation", situation);
		return parking;
	}

	/**
	 * A traffic event (category e.g. "traffic jam") on a street from one place to another, with
	 * its TMC event code (e.g. 1701 for a wrong-way driver).
	 */
	public synchronized Event addTrafficEvent(String id, String category, String street, String from, String to,
			String description, double lat, double lon, double endLat, double endLon, int speed, int code) {
		Poi poi = add(new Poi(id, category, street, lat, lon));
		poi.street = street;
		poi.attributes.put("EVENT1", String.valueOf(code));
		Event event = new Event(poi, from, to, description, endLat, endLon, (int) meters(lat, lon, endLat, endLon), speed, code);
		events.add(event);
		return event;
	}

	/** The POI with the id, null when it is not served (any more). */
	public synchronized Poi poi(String id) {
		for (Poi poi : pois)
			if (poi.id.equals(id))
				return poi;
		return null;
	}

	/** The POIs of a category it serves. */
	public synchronized List<Poi> pois(String category) {
		List<Poi> list = new ArrayList<Poi>();
		for (Poi poi : pois)
			if (poi.category.equals(category))
				list.add(poi);
		return list;
	}

	private Poi add(Poi poi) {
		pois.add(poi);
		return poi;
	}

	@Override
	protected synchronized Response serve(Request r) throws IOException {
		try {
			if (r.path.startsWith(reportPath))
				return report(r);
			if (r.path.startsWith(confirmPath))
				return confirm(r);
			if (r.path.startsWith(preparkPath))
				return prepark(r);
			if (r.path.startsWith(fuelPath))
				return text(200, "OK");
			String what = r.path.substring(livePath.length());
			if (what.equals("/services"))
				return json(new JSONObject().put("services", new JSONArray().put("TRAFFIC"))
						.put("categories", new JSONArray(CATEGORIES)).toString());
			if (what.equals("/pois"))
				return json(pois(r).toString());
			if (what.equals("/traffic"))
				return json(traffic().toString());
			return text(404, "unknown " + r.path);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A driver's report: a mobile (art 0) or fixed (art 1) camera is served; a hazard (art 2) is only taken. */
	private Response report(Request r) {
		String art = r.param("art");
		if ("0".equals(art) || "1".equals(art)) {
			Poi camera = addCamera("report-" + ++reported, "0".equals(art), r.number("lat"), r.number("lon"),
					(int) r.number("speed"), "");
			camera.attributes.put("REPORTED_BY", r.param("session"));
		}
		return text(200, "OK");
	}

	/** A driver passed a mobile camera: status 1 confirms it (it stays), 0 says it is gone. */
	private Response confirm(Request r) {
		Poi camera = poi(r.param("id"));
		if (camera == null)
			return text(404, "no camera " + r.param("id"));
		if (!"1".equals(r.param("status")))
			pois.remove(camera);
		return text(200, "OK");
	}

	/** A driver's report of a parking's occupancy (JSON body with parkingSituation). */
	private Response prepark(Request r) throws JSONException {
		Poi parking = poi(r.param("parkingId"));
		if (parking == null)
			return text(404, "no parking " + r.param("parkingId"));
		JSONObject report = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
		parking.details.put("situation", report.getString("parkingSituation"));
		return text(200, "OK");
	}

	private JSONArray pois(Request r) throws JSONException {
		String category = r.param("category");
		List<double[]> line = new ArrayList<double[]>();
		if (r.params.containsKey("corridor"))
			for (String point : new String(r.body, StandardCharsets.UTF_8).split("\n"))
				if (point.contains(","))
					line.add(new double[] { Double.parseDouble(point.split(",")[0]), Double.parseDouble(point.split(",")[1]) });
		JSONArray list = new JSONArray();
		for (Poi poi : pois) {
			if (!poi.category.equals(category))
				continue;
			boolean near = line.isEmpty() ? meters(r.number("lat"), r.number("lon"), poi.lat, poi.lon) <= r.number("radius")
					: fromLine(line, poi.lat, poi.lon) <= r.number("corridor");
			if (near)
				list.put(json(poi));
		}
		return list;
	}

	private JSONObject json(Poi poi) throws JSONException {
		JSONObject o = new JSONObject().put("id", poi.id).put("lat", poi.lat).put("lon", poi.lon).put("name", poi.name)
				.put("street", poi.street).put("zip", poi.zip).put("city", poi.city)
				.put("attributes", new JSONObject(poi.attributes));
		if (poi.category.equals("CleverTanken")) {
			StringBuilder xml = new StringBuilder("<poi><id>").append(esc(poi.id)).append("</id><name>").append(esc(poi.name))
					.append("</name><street>").append(esc(poi.street)).append("</street><city>").append(esc(poi.city))
					.append("</city><spritData>");
			for (Map.Entry<String, String> price : poi.details.entrySet())
				xml.append("<spritPreis><sprit>").append(esc(price.getKey())).append("</sprit><preis>")
						.append(esc(price.getValue())).append("</preis></spritPreis>");
			o.put("xml", xml.append("</spritData></poi>").toString());
		} else if (poi.category.equals("prepark")) {
			o.put("xml", "<poi><id>" + esc(poi.id) + "</id><name>" + esc(poi.name) + "</name><streetIdentifier>"
					+ esc(poi.street) + "</streetIdentifier><countryCode>DE</countryCode><parkingType>TRUCK</parkingType>"
					+ "<numberOfParkings>" + esc(poi.details.get("numberOfParkings")) + "</numberOfParkings><situation>"
					+ esc(poi.details.get("situation")) + "</situation></poi>");
		}
		return o;
	}

	private JSONArray traffic() throws JSONException {
		JSONArray list = new JSONArray();
		for (Event e : events)
			list.put(new JSONObject().put("id", e.poi.id).put("category", e.poi.category).put("street", e.poi.street)
					.put("from", e.from).put("to", e.to).put("description", e.description).put("lat", e.poi.lat)
					.put("lon", e.poi.lon).put("endLat", e.endLat).put("endLon", e.endLon).put("length", e.length)
					.put("speed", e.speed).put("code", e.code));
		return list;
	}

	/** Metres between two WGS84 positions (great circle). */
	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** Metres from a point to a polyline (flat earth around the point). */
	private static double fromLine(List<double[]> line, double lat, double lon) {
		double kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 110540;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < line.size(); i++) {
			double ax = (line.get(i)[1] - lon) * kx, ay = (line.get(i)[0] - lat) * ky;
			double bx = ax, by = ay;
			if (i + 1 < line.size()) {
				bx = (line.get(i + 1)[1] - lon) * kx;
				by = (line.get(i + 1)[0] - lat) * ky;
			}
			double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
			best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
		}
		return best;
	}
}
