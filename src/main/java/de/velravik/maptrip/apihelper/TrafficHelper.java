/*
 * Maps traffic events to display symbols and inspects their TMC codes. getTrafficSymbol takes
 * either an engine Traffic object, read by its first event code, or a traffic POI waypoint, read
 * by its POI type and then by its EVENT1 attribute; both paths end in the shared code-range table.
 * It also tells whether a traffic-flow live service is available.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.maptripapi.LiveService;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.enums.TrafficSymbol;

/**
 * Traffic event helpers: the symbol of an event (a Traffic object or a traffic POI carrying the
 * TMC event codes EVENT1 to EVENT5), TMC code checks and the live traffic-flow service.
 */
public class TrafficHelper
{
	/**
	 * Attribute names in order. EVENT1 alone decides the symbol of a POI, while isTMCEvent
	 * searches all five.
	 */
	private static final String[] EVENT_KEYS = { "EVENT1", "EVENT2", "EVENT3", "EVENT4", "EVENT5" };

	public static TrafficSymbol getTrafficSymbol(Handle ev)
	{
		if (ev instanceof Traffic)
			return getSymbolForEventCode(((Traffic) ev).getEvent(0));

		// Any handle that is not a Traffic must be a Waypoint, or this cast throws
		// ClassCastException.
		Waypoint wpt = (Waypoint) ev;
		PoiType type = WaypointHelper.getPoiType(wpt);
		if (type == PoiType.TRAFFIC_CLOSED)
			return TrafficSymbol.CLOSED;
		if (type == PoiType.TRAFFIC_ACCIDENT)
			return TrafficSymbol.ACCIDENT;
		if (type == PoiType.TRAFFIC_ROADWORK)
			return TrafficSymbol.ROADWORK;
		if (type == PoiType.TRAFFIC_JAM)
			return TrafficSymbol.TRAFFICJAM;
		// The POI type takes precedence. Only a POI of another type falls back to its code, and a
		// missing EVENT1 reads as 0, which gives OTHER.
		return getSymbolForEventCode(UserAttributeHelper.getInt(wpt, EVENT_KEYS[0]));
	}

	/**
	 * Sorts a TMC event code by the ranges of the TMC event list: level of service (jams),
	 * accidents, closures, roadworks; anything else is OTHER.
	 */
	private static TrafficSymbol getSymbolForEventCode(int code)
	{
		// Example: 101 gives TRAFFICJAM and 250 gives ACCIDENT. Codes 350 and 600 fall into the
		// gaps and give OTHER, as do 0 and negative codes.
		if (code >= 1 && code < 200)
			return TrafficSymbol.TRAFFICJAM;
		if (code >= 200 && code < 300)
			return TrafficSymbol.ACCIDENT;
		if (code >= 400 && code < 500)
			return TrafficSymbol.CLOSED;
		if (code >= 700 && code < 900)
			return TrafficSymbol.ROADWORK;
		return TrafficSymbol.OTHER;
	}

	/**
	 * True when one of the event codes of the traffic POI is the given TMC event code.
	 */
	public static boolean isTMCEvent(Waypoint wpt, int eventCode)
	{
		for (String key : EVENT_KEYS)
		{
			// A missing or non-numeric attribute reads as 0, so asking for code 0 matches any POI
			// that lacks one of the five keys.
			if (UserAttributeHelper.getInt(wpt, key) == eventCode)
				return true;
		}
		return false;
	}

	/**
	 * True when the initialised live services include a traffic-flow service.
	 */
	public static boolean isLiveserviceTrafficflowAvailable()
	{
		if (ApiHelper.isInitialized() && LiveService.isInitialized())
		{
			Iterable<LiveService> services = LiveService.getServices();
			if (services != null)
			{
				for (LiveService ls : services)
				{
					String name = ls.getServiceName();
					if (name != null && name.toUpperCase().contains("FLOW"))
						return true;
				}
			}
		}
		return false;
	}
}
