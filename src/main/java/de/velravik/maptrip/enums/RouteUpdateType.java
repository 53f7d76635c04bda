package de.velravik.maptrip.enums;

/**
 * enum class defines how to react on the route update.
 * 
 */
public enum RouteUpdateType 
{
	DIALOG(0),
	NEW_ROUTE(1),
	OLD_ROUTE(2);
	
	private final int intVal;
	public int getIntVal()
	{
		return this.intVal;
	}
	
	private RouteUpdateType(int intVal)
	{
		this.intVal = intVal;
	}
	
	/**
	 * Returns null for any number outside 0..2.
	 */
	public static RouteUpdateType getByInt(int intVal)
	{
		for (RouteUpdateType t : RouteUpdateType.values())
		{
			if (intVal == t.getIntVal())
				return t;
		}
		return null;
	}
}
