package de.velravik.maptrip.enums;

/**
 * Symbols for traffic events: closed, accident, roadworks, traffic jam, other
 *
 */
public enum TrafficSymbol
{
	CLOSED(0),
	ACCIDENT(1),
	ROADWORK(2),
	TRAFFICJAM(3),
	OTHER(4);
	
	private final int intVal;
	public int getIntVal()
	{
		return this.intVal;
	}
	
	private TrafficSymbol(int intVal)
	{
		this.intVal = intVal;
	}
	
	/**
	 * Returns null for any number outside 0..4.
	 */
	public static TrafficSymbol getByInt(int intVal)
	{
		for (TrafficSymbol t : TrafficSymbol.values())
		{
			if (intVal == t.getIntVal())
				return t;
		}
		return null;
	}
}
