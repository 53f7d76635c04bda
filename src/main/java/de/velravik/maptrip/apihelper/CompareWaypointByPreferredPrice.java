/*
 * Sorts fuel station waypoints by the price of the preferred fuel, cheapest first.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.Waypoint;

import java.util.Comparator;

/**
 * Orders fuel stations by the price of the preferred fuel type, cheapest first; stations without
 * that price come last.
 */
public class CompareWaypointByPreferredPrice implements Comparator<Waypoint>
{
	@Override
	public int compare(Waypoint lhs, Waypoint rhs)
	{
		return Double.compare(price(lhs), price(rhs));
	}

	private static double price(Waypoint wpt)
	{
		double price = WaypointHelper.getPreferredFuelPrice(wpt);
		// A price of 0 or below counts as missing and maps to Double.MAX_VALUE. So 1.59, none and
		// 1.49 sort as 1.49, 1.59, none, and two missing prices compare equal.
		return price > 0.0 ? price : Double.MAX_VALUE;
	}
}
