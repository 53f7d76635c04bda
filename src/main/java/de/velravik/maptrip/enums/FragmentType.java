/*
 * Fragment kinds, each tied to a fixed int code from 0 to 2; getByInt maps a code back to its
 * constant and returns null for any other number.
 */
package de.velravik.maptrip.enums;

/**
 * types of known fragments
 *
 */
public enum FragmentType {

    CAMERAFRAGMENT(0),

    MAPFRAGMENT(1),

    TRAFFICFRAGMENT(2);

    private FragmentType(int intVal) {
		this.intVal = intVal;
	}

	private final int intVal;
	public int getIntVal()
	{
		return this.intVal;
	}

	public static FragmentType getByInt(int intVal)
	{
		for (FragmentType t : FragmentType.values())
		{
			if (intVal == t.getIntVal())
				return t;
		}
		return null;
	}
}
