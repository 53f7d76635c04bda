/*
 * Holds a single constant with code 1000000 and converts that code back into it.
 */
package de.velravik.android.maptripapi.enums;

public enum PoiCategoryId {
	ID_USER_POI (1000000);

	private final int intVal;

	private PoiCategoryId (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Every code except 1000000 returns null.
	 */
	public static PoiCategoryId getByInt (int intVal) {
		for (PoiCategoryId v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
