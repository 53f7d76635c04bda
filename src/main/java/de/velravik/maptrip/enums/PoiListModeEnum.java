/*
 * POI list modes with an int value; getByInt indexes by declaration order, so 1 gives SEARCH and 2
 * throws ArrayIndexOutOfBoundsException.
 */
package de.velravik.maptrip.enums;

public enum PoiListModeEnum
{
	MAP(0),
	SEARCH(1);
	
	private PoiListModeEnum(int x)
	{
		this.x = x;
	}
	
	private int x;
	public int getValue()
	{
		return this.x;
	}

	public static PoiListModeEnum getByInt(int i)
	{
		return PoiListModeEnum.values()[i];
	}

	public void setValue(int x)
	{
		this.x = x;
	}
	
}
