/*
 * Lists the horizon item kinds, with helpers converting between a constant and its position in
 * declaration order.
 */
package de.velravik.maptrip.apihelper.horizont;

public enum HorizontItemType {
	FLOW_GREEN_RED,
	FLOW_GREEN_YELLOW,
	WRONG_WAY_DRIVER,
	CURVE_LEFT,
	CURVE_RIGHT,
	SHARP_CURVE_LEFT,
	SHARP_CURVE_RIGHT,
	HARD_TRAFFIC_JAM_END,
	GRADIENT,
	SPEEDLIMIT,

	// POIs
	POI_BLITZER,
	POI_FUELSTOP,
	POI_TRAFFIC_JAM,
	POI_TRAFFIC_ACCIDENT,
	POI_TRAFFIC_ROADWORK,
	POI_TRAFFIC_DANGER,
	POI_ALDI,
	POI_LIDL,
	POI_REWE,
	POI_EDEKA,
	POI_MCDONALDS,
	POI_BURGERKING,
	POI_SUBWAY,
	POI_STARBUCKS;


	/**
	 * Equivalent to ordinal(): WRONG_WAY_DRIVER gives 2 and null gives -1; reordering the
	 * constants changes every index.
	 */
	public static int getIndex(HorizontItemType type) {
		int p = 0;
		for (HorizontItemType t : values()) {
			if (t == type)
				return p;
			++p;
		}
		return -1;
	}

	/**
	 * Inverse of getIndex; any index outside 0..23 gives null.
	 */
	public static HorizontItemType indexOf(int index) {
		int p = 0;
		for (HorizontItemType t : values()) {
			if (p == index)
				return t;
			++p;
		}
		return null;
	}
}
