/*
 * Country-group constants with a lookup by exact constant name.
 */
package de.velravik.maptrip.enums;

/**
 * list of different country groups
 */
public enum CountryGroup {
    D, DACH, WESTEU, EU;
	
	public static CountryGroup nameOf(String name)
	{
		for( CountryGroup c: CountryGroup.values() )
			if (c.toString().equals(name))
				return c;
		
		// Reached for null, unknown or differently cased names.
		return null;
	}
	
}
