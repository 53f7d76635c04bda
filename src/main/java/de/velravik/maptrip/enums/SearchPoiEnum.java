/*
 * POI search areas with a mutable int; getByInt ignores it and indexes declaration order, throwing
 * for numbers outside 0 to 3.
 */
package de.velravik.maptrip.enums;

public enum SearchPoiEnum
{
	AROUND_OWN_POSITION(0),
	AROUND_CITY(1),
	AROUND_DESTINATION(2),
	ALONG_ROUTE(3);
	
	private SearchPoiEnum(int x)
	{
		this.x = x;
	}

    private int x;
	public int getValue()
	{
		return this.x;
	}

	public static SearchPoiEnum getByInt(int i)
	{
		return SearchPoiEnum.values()[i];
	}


	public void setValue(int x)
	{
		this.x = x;
	}
}
