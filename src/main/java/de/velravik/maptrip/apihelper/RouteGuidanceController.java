/*
 * Common contract that lets RouteGuidanceManager query and stop either kind of guidance without
 * knowing which one is running.
 */
package de.velravik.maptrip.apihelper;

/**
 * A kind of route guidance (normal navigation or follow-me) as RouteGuidanceManager sees it.
 */
public interface RouteGuidanceController
{
	public String getVehicleIconName();

	public double getVehicleIconSizeCm();

	public boolean isRouteGuidanceActive();

	public boolean isSimulation();

	public void stopRouteGuidance();
}
