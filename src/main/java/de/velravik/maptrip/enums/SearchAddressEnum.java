/*
 * Address search modes holding a mutable int; getByInt matches current values, so setValue changes
 * lookups, and unmatched numbers return null.
 */
package de.velravik.maptrip.enums;

public enum SearchAddressEnum
{
	CITY(0),
	CROSSROADS(1);
	
	private SearchAddressEnum(int x)
	{
		this.x = x;
	}
	
	private int x;
	public int getValue()
	{
		return this.x;
	}

	public static SearchAddressEnum getByInt(int value)
	{
		for (SearchAddressEnum item : SearchAddressEnum.values())
		{
			if (value == item.getValue())
				return item;
		}
		
		return null;
	}

	public void setValue(int x)
	{
		this.x = x;
	}
}
