package de.velravik.maptrip.apihelper.route;

public interface RouteDataListener {
	/**
	 * @param data New route data disassembled
	 * @param requestedDistance requested distance
	 * @param canMakeUpdates state if route data should be drawn
	 */
	void onRouteDataUpdate(RouteData data, double requestedDistance, boolean canMakeUpdates);
	
	void onRouteDataUpdateStarted();
}
