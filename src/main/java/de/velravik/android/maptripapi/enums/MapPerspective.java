package de.velravik.android.maptripapi.enums;

public enum MapPerspective {
	/**
	 * \brief 3D perspective
	 */
	PERSPECTIVE_3D (0),
	
	/**
	 * \brief 2D perspective north up.
	 */
	PERSPECTIVE_2D_NORTHWARD (1),
	
	/**
	 * \brief 2D perspective heading towards region of interest up.
	 */
	PERSPECTIVE_2D_DRIVING_DIRECTION (2);

	/**
	 * Only the 2D perspectives differ in map rotation: one keeps north up, the other follows the
	 * driving direction.
	 */
	private final int intVal;
	
	private MapPerspective (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Returns null for codes outside 0 to 2.
	 */
	public static MapPerspective getByInt (int intVal) {
		for (MapPerspective v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
