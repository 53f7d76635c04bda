/*
 * Fuel types the app handles; toString gives hyphenated display names for two constants, and
 * getIndex returns a constant's declaration position.
 */
package de.velravik.maptrip.enums;

/**
 * list of all controlled by MapTrip fuel types
 *
 */
public enum Fueltype {
	
	Diesel,
	SuperE10,
	SuperE5,
	SuperPlus,
	Autogas,
    Erdgas,
    PremiumDiesel,
    LKWDiesel,
    Bioethanol;
	
	@Override
	public String toString()
    {
    	if( this == Fueltype.LKWDiesel ) return "LKW-Diesel";
    	if( this == Fueltype.PremiumDiesel ) return "Premium-Diesel";
    	return name();
    }
	
	public static int getIndex(Fueltype fuelType)
	{
		int counter = 0;
		for( Fueltype f : Fueltype.values() )
		{
			if (f == fuelType)
				return counter;
			
			counter++;
		}
		// Only reached for null, so getIndex(Diesel) is 0 and getIndex(null) is -1.
		return -1;
	}

    public static FragmentType getByInt(int intVal) {
		   return  null;
		}
}
