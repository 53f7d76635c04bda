/*
 * Map viewer reactions to a GPS update, each with a fixed int code from 0 to 3; getByInt returns
 * null for codes outside that range.
 */
package de.velravik.maptrip.enums;

public enum MapviewerActionOnGps
{
	CENTER_MAP(0),
	SHOW_CAR_ICON(1),
	CENTER_MAP_AND_SHOW_CAR_ICON(2),
	NO_OP(3);
	
	private final int intVal;
	public int getIntVal()
	{
		return this.intVal;
	}
	
	private MapviewerActionOnGps(int intVal)
	{
		this.intVal = intVal;
	}
	
	public static MapviewerActionOnGps getByInt(int intVal)
	{
		for (MapviewerActionOnGps x : MapviewerActionOnGps.values())
		{
			if (intVal == x.getIntVal())
				return x;
		}
		return null;
	}
}
