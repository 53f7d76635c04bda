// Stand-in for the map server's identify service (the address CompanionMapFragment names), which
// can't be had.
package de.velravik.servers;

import java.util.ArrayList;
import java.util.List;

/**
 * The map server's identify service for the footway layer: footways are added with their
 * position and attributes; a GetIdentifyInfo request (centre mapcx / mapcy in the engine's
 * Mercator metres, extent mapdx / mapdy in metres) gets those inside the box as XML records.
 */
public class IdentifyServer extends LocalServer {

	/** The address the app's code names. */
	public static final String ADDRESS = "http://identify.example/Navi/MapserverProxy.jsp";

	private static final double EARTH_RADIUS = 6378137;

	private final List<String[]> footways = new ArrayList<String[]>();
	private final List<double[]> positions = new ArrayList<double[]>();

	/** Adds a footway at a WGS84 position with its name and accessibility attributes. */
	public synchronized IdentifyServer addFootway(double latitude, double longitude, String name, String highway,
			String width, String incline, String smoothness, String surface) {
		footways.add(new String[] { name, highway, width, incline, smoothness, surface });
		positions.add(new double[] { EARTH_RADIUS * Math.toRadians(longitude),
				EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) });
		return this;
	}

	@Override
	protected synchronized Response serve(Request request) {
		if (!"GetIdentifyInfo".equals(request.param("cmd")) || !"footwaysForIdentify".equals(request.param("idflayer1")))
			return text(400, "unknown request");
		double x = request.number("mapcx"), y = request.number("mapcy");
		double dx = request.number("mapdx") / 2, dy = request.number("mapdy") / 2;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<IDENTIFY><LAYER name=\"footwaysForIdentify\">");
		String[] tags = { "NAME", "HIGHWAY", "WIDTH", "INCLINE", "SMOOTHNESS", "SURFACE" };
		for (int i = 0; i < footways.size(); i++) {
			if (Math.abs(positions.get(i)[0] - x) > dx || Math.abs(positions.get(i)[1] - y) > dy)
				continue;
			xml.append("<RECORD>");
			for (int t = 0; t < tags.length; t++)
				xml.append('<').append(tags[t]).append('>').append(esc(footways.get(i)[t])).append("</").append(tags[t]).append('>');
			xml.append("</RECORD>");
		}
		return xml(xml.append("</LAYER></IDENTIFY>").toString());
	}
}
