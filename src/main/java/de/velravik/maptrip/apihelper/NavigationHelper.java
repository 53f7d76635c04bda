package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.NavRouteStatistic;
import de.velravik.android.maptripapi.enums.WptOption;
import de.velravik.util.Log;

/// This class contains useful static methods and is not responsible
/// for managing the navigation.
public class NavigationHelper
{
	/**
	 * Returns the first waypoint after the start that is neither reached nor ignored, or null when
	 * none is left.
	 */
	public static Waypoint getItineraryNextDestination(Navigation nav)
	{
		if (nav == null)
			return null;

		// Like getItineraryNextDestinationIndex, this checks for a null itinerary.
		Itinerary itn = nav.getItinerary();
		if (itn == null)
			return null;
		int num = 0;
		for (Waypoint wpt : itn.getWaypointIterator())
		{
			// skip the first waypoint
			++num;
			if (num == 1)
			{
				continue;
			}

			if (wpt.getOption(WptOption.IS_REACHED))
				continue;

			if (wpt.getOption(WptOption.IS_IGNORED))
				continue;

			// unreached and not ignored
			return wpt;
		}

		return null;
	}

	/**
	 * Same rule as getItineraryNextDestination, but skips via points (as the engine's way to the
	 * next destination does) and returns a zero-based index counted from the waypoint after the
	 * start, or -1.
	 */
	public static int getItineraryNextDestinationIndex(Navigation nav)
	{
		if (nav == null)
			return -1;

		int num = 0;
		Itinerary itn = nav.getItinerary();
		if (itn == null)
			return -1;

		for (Waypoint wpt : itn.getWaypointIterator())
		{
			// skip the first waypoint
			++num;
			if (num == 1)
			{
				continue;
			}

			if (wpt.getOption(WptOption.IS_REACHED))
				continue;

			if (wpt.getOption(WptOption.IS_IGNORED))
				continue;

			if (wpt.getViaPointRadius() > 0)
				continue;

			// unreached and not ignored
			return num - 1;
		}

		return -1;
	}

	/**
	 * Statistics the engine reports as negative leave the matching field at -1.
	 */
	public static NavigationStatistics getRouteStatistics(Navigation nav, int from, int to)
	{
		if (nav == null)
			return null;

		int val;
		NavigationStatistics st = new NavigationStatistics();
		
		val = nav.getRouteStatistic(NavRouteStatistic.DRIVE_TIME_SECONDS, from, to);
		if (val >= 0)
			st.setDriveTimeSeconds(val);

		val = nav.getRouteStatistic(NavRouteStatistic.FUEL_CONSUMPTION_MILLILITERS, from, to);
		if (val >= 0)
			st.setFuelConsumptionMilliliters(val);

		val = nav.getRouteStatistic(NavRouteStatistic.ROUTE_LENGTH_METERS, from, to);
		if (val >= 0)
			st.setRouteLengthMeters(val);
		
		val = nav.getRouteStatistic(NavRouteStatistic.OFFBOARD_BOOL, from, to);
		// The engine reports a nonzero value when the route was computed offboard.
		st.setIsOnboard(val == 0);

		Log.i("NavigationHelper", "getRouteStatistics " + from + "->" + to + " drivetime: " + st.getDriveTimeSeconds() + " length: " + st.getRouteLengthMeters());

		return st;
	}

	public static NavigationStatistics getCompleteRouteStatistics(Navigation nav)
	{
		if (nav == null)
			return null;

		Itinerary itn = nav.getItinerary();

		int lastIndex = 1;
		int viaRadiusCount = 0;

		if (itn != null)
		{
			// Waypoints with a via radius are subtracted from the last index; two such points on a
			// five-point itinerary give the range 0 to 2.
			lastIndex = ItineraryHelper.getLength(itn) - 1;
			for (Waypoint wpt : itn.getWaypointIterator())
			{
				if (wpt.getViaPointRadius() > 0.0d)
					++viaRadiusCount;
			}
		}

		return getRouteStatistics(nav, 0, lastIndex - viaRadiusCount);
	}

	/**
	 * True when no navigation or itinerary exists, the itinerary is empty, or the index names the
	 * last waypoint.
	 */
	public static boolean isLastDestinationReached(int iDestinationIndex)
	{
		if (NavigationController.Instance().getNavigation() == null)
			return true;

		Itinerary it = NavigationController.Instance().getNavigation().getItinerary();

		// Length is taken before the null check below, so ItineraryHelper.getLength must accept a
		// null itinerary.
		int itnCount = ItineraryHelper.getLength(it);

		if (it == null)
			return true;

		if ((itnCount - 1) == iDestinationIndex)
			return true;
		else if (itnCount <= 0)
			return true;
		else
			return false;

	}


}
