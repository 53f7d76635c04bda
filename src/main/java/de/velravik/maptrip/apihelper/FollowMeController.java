package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.FollowMeRoute;
import de.velravik.android.maptripapi.FollowMeRouteListener;
import de.velravik.android.maptripapi.Gps;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Guidance along a recorded follow-me route (an NMEA file): calculates the route, starts it real
 * or simulated, pauses it while a normal navigation runs, continues and stops it, and passes the
 * engine's progress, event and action callbacks on to its listeners.
 */
public class FollowMeController implements RouteGuidanceController, FollowMeRouteListener
{
	private static FollowMeController instance;

	private volatile FollowMeRoute route = null;
	private volatile boolean isActive = false;
	private volatile boolean isPaused = false;
	private volatile boolean routeCalculating = false;
	private int startRequest = 0;
	private boolean lastRouteSimulation = false;

	private CopyOnWriteArrayList<FollowMeStateListener> listener = new CopyOnWriteArrayList<FollowMeStateListener>();

	private FollowMeController()
	{
	}

	public static FollowMeController Instance()
	{
		if (instance == null)
			instance = new FollowMeController();
		return instance;
	}

	public static void reset()
	{
		instance = null;
	}

	/**
	 * Method needs to be called after API-Init!
	 */
	public void onApiInit()
	{
		FollowMeRoute.registerFollowMeRouteListener(this);
	}

	public void addListener(FollowMeStateListener fmListener)
	{
		if (!listener.contains(fmListener))
			listener.add(fmListener);
	}

	public void removeListener(FollowMeStateListener fmListener)
	{
		listener.remove(fmListener);
	}

	/**
	 * Calculates the route from the file on a worker thread and starts it; listeners then hear
	 * OnFollowMeStarted or OnStartFollowMeError.
	 */
	public void startFollowMeRouteNavigation(final String followMeFile, final boolean simulate)
	{
		Log.i("FollowMeController", "startFollowMeRouteNavigation " + followMeFile + " sim " + simulate);
		final int request;
		synchronized (this)
		{
			request = ++startRequest;
			routeCalculating = true;
			isPaused = false;
		}
		lastRouteSimulation = simulate;
		new Thread(new Runnable() {
			@Override
			public void run() {
				FollowMeRoute newRoute = FollowMeRoute.calculateFollowMeRoute(followMeFile);
				ApiError err = ApiError.ROUTING;
				if (newRoute != null)
				{
					if (simulate)
					{
						Gps.setGPSSimulationSpeed(AppSettingsManager.Instance().getSimulationSpeed());
						err = newRoute.startSimulatedFollowMeRoute();
					}
					else
					{
						err = newRoute.startFollowMeRoute();
					}
				}
				boolean cancelled;
				synchronized (FollowMeController.this)
				{
					cancelled = request != startRequest;
					if (!cancelled)
					{
						routeCalculating = false;
						if (err == ApiError.OK)
						{
							route = newRoute;
							isActive = true;
						}
					}
				}
				for (FollowMeStateListener l : listener)
					l.followMeRouteProgress(100);
				if (cancelled)
				{
					// stopped while calculating: do not follow the new route
					if (err == ApiError.OK)
						newRoute.stopFollowMeRoute();
					return;
				}

				Log.i("FollowMeController", "startFollowMeRouteNavigation result " + err);
				if (err == ApiError.OK)
				{
					for (FollowMeStateListener l : listener)
						l.OnFollowMeStarted();
				}
				else
				{
					for (FollowMeStateListener l : listener)
						l.OnStartFollowMeError(err);
				}
			}
		}, "FollowMeStart").start();
	}

	public void pauseFollowMeRoute()
	{
		if (route != null && isActive)
		{
			route.pauseFollowMeRoute();
			isActive = false;
			isPaused = true;
			for (FollowMeStateListener l : listener)
				l.OnFollowMePaused();
		}
	}

	/**
	 * Ends a running normal navigation and follows the paused route again.
	 */
	public ApiError continueFollowMeRoute()
	{
		if (route == null || !isPaused)
			return ApiError.OPERATION_INVALID;

		if (NavigationController.Instance().isRouteGuidanceActive())
			NavigationController.Instance().stopRouteGuidance();

		ApiError err = route.continueFollowMeRoute();
		if (err == ApiError.OK)
		{
			isActive = true;
			isPaused = false;
			for (FollowMeStateListener l : listener)
				l.OnFollowMeContinued();
		}
		return err;
	}

	@Override
	public void stopRouteGuidance()
	{
		stopRouteGuidance(false);
	}

	/**
	 * @param silent true when a new route replaces this one: listeners are not told, and the
	 *            remaining collection points are hidden at once instead of being left for them
	 */
	public void stopRouteGuidance(boolean silent)
	{
		Log.i("FollowMeController", "stopRouteGuidance silent " + silent);
		boolean wasActive;
		synchronized (this)
		{
			wasActive = isActive || isPaused;
			startRequest++;
			routeCalculating = false;
			if (route != null)
			{
				route.stopFollowMeRoute();
				if (silent)
					route.showRemainingCollectionPoints(false);
			}
			isActive = false;
			isPaused = false;
		}

		if (wasActive)
		{
			GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
			if (!silent)
			{
				for (FollowMeStateListener l : listener)
					l.OnFollowMeStopped();
			}
		}
	}

	public boolean isFollowMeNavigationPaused()
	{
		return isPaused;
	}

	/**
	 * True while a calculated route is followed or paused.
	 */
	public boolean isFollowMeRouteCalculated()
	{
		return route != null && (isActive || isPaused);
	}

	public boolean isRouteCalculating()
	{
		return routeCalculating;
	}

	public void showOnMapFollowMeRoute()
	{
		if (route != null)
			route.showOnMapFollowMeRoute();
	}

	public void showRemainingCollectionPoints(boolean show)
	{
		if (route != null)
			route.showRemainingCollectionPoints(show);
	}

	/**
	 * @return the collection points not yet visited, 0 without a route
	 */
	public int getRemainingCollectionPointsNum()
	{
		return route == null ? 0 : route.getRemainingCollectionPointsNum();
	}

	@Override
	public boolean isRouteGuidanceActive()
	{
		return isActive;
	}

	@Override
	public boolean isSimulation()
	{
		return lastRouteSimulation;
	}

	@Override
	public String getVehicleIconName()
	{
		return "CarIcon";
	}

	@Override
	public double getVehicleIconSizeCm()
	{
		return 1.0;
	}

	/*
	 * FollowMeRouteListener Methods
	 */

	@Override
	public boolean followMeRouteProgress(double progress)
	{
		for (FollowMeStateListener l : listener)
			l.followMeRouteProgress(progress * 100.0);
		// never ask the engine to stop the calculation
		return false;
	}

	@Override
	public boolean followMeEvent(int event, String eventInfo)
	{
		for (FollowMeStateListener l : listener)
			l.followMeEvent(event, eventInfo);
		return false;
	}

	@Override
	public boolean followMeAction(FmrActionType action, String docPath)
	{
		for (FollowMeStateListener l : listener)
			l.followMeAction(action, docPath);
		return false;
	}
}
