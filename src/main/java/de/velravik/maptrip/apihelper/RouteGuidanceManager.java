/*
 * Lazily created singleton. It forwards vehicle-icon, simulation and stop requests to the
 * follow-me controller while follow-me guides, and to the navigation controller otherwise. It
 * reports guidance as active when either controller is active.
 */
package de.velravik.maptrip.apihelper;

/**
 * Answers for whichever route guidance is running: follow-me guidance while it is active,
 * otherwise the normal navigation.
 */
public class RouteGuidanceManager
{
	private static RouteGuidanceManager instance;

	private RouteGuidanceManager()
	{
	}

	public static RouteGuidanceManager Instance()
	{
		if (instance == null)
			instance = new RouteGuidanceManager();
		return instance;
	}

	public static void reset()
	{
		// Dropping the instance makes the next Instance() call build a new one; the manager holds
		// no other state.
		instance = null;
	}

	private RouteGuidanceController getActiveController()
	{
		// Follow-me takes precedence: when both controllers report active, requests go to
		// follow-me.
		if (FollowMeController.Instance().isRouteGuidanceActive())
			return FollowMeController.Instance();
		return NavigationController.Instance();
	}

	public boolean isRouteGuidanceActive()
	{
		return NavigationController.Instance().isRouteGuidanceActive()
				|| FollowMeController.Instance().isRouteGuidanceActive();
	}

	public boolean isSimulation()
	{
		return getActiveController().isSimulation();
	}

	public void stopRouteGuidance()
	{
		getActiveController().stopRouteGuidance();
	}

	public String getActiveVehicleIconName()
	{
		return getActiveController().getVehicleIconName();
	}

	public double getActiveVehicleIconSizeCm()
	{
		return getActiveController().getVehicleIconSizeCm();
	}
}
