/*
 * Callbacks for horizon updates, warnings, passed waypoints and the upcoming waypoint.
 */
package de.velravik.maptrip.apihelper.horizont;

public interface HorizontListener {
	void newHorizontAvailable();

	boolean onHorizontWarning(HorizontWaypoint wpt);

	void onPassedWaypoint(HorizontWaypoint wpt);

	void nextHorizontWaypoint(HorizontWaypoint wpt);
}
