/*
 * Gives each quick menu group and menu item a numeric id and maps ids back to constants. Ids 1–6
 * name menu groups, and items are numbered by hundreds: 100s, 200s, 300s and 400s.
 */
package de.velravik.maptrip.map.quickmenu;

/**
 * Hierarchy of menu ids.
 */

public enum QuickMenuEnum {
	MAIN_MENU(1),
	MORE_MENU(2),
	NAVIGATION_MENU(3),
	ROUTEBLOCK_MENU(4),
	TOUR_MENU(5),
	BRIROTO_MENU(6),

	MI_ADDRESS(100),
	MI_HOME(101),
	MI_WORK(102),
	MI_HISTORY(103),
	MI_FAVORITES(104),
	MI_POI(105),
	MI_POI_FILIALISTEN(106),
	MI_ITINERARY(107),
	MI_ADDRESS_GOOGLE_PLACES(108),
	MI_ADDRESS_PHOTON(109),
	MI_SELECT_POSITION(110),
	MI_STORE_POSITION(111),
	MI_MINIMIZE(112),
	MI_CLOSE_APP(113),
	MI_SETTINGS(114),
	MI_COMPANION_MAP(115),
	MI_COMPANION_TRAFFIC(116),

	MI_HORIZONT(201),
	MI_CONTACTS(202),
	MI_COORDINATE(203),
	MI_FOLLOWME(204),
	MI_REF_ROUTE(205),
	MI_CALENDAR(206),
	MI_START_FOLLOWME_RECORDING(207),
	MI_START_GPS_RECORDING(208),
	MI_LIVE_TRUCK_PARKING(209),
	MI_WHAT3WORDS(210),
	MI_MEMORY(211),
	MI_BRIROTO(212),		// circle menu for Briroto
	MI_BRIROTO_SEND(213),
	MI_BRIROTO_EXPIRE(214),
	MI_BRIROTO_PLUS15MIN(215),
	MI_BRIROTO_PLUS30MIN(216),
	MI_BRIROTO_PLUS60MIN(217),
	MI_RANKING(218),		// ranking

	MI_QUIT_NAVIGATION(301),
	MI_SHOW_DESTINATION(302),
	MI_ROUTE_OVERVIEW(303),
	MI_BLOCK_RANGE(304),
	MI_REMOVE_BLOCK_RANGE(305),
	MI_PAUSE_FOLLOWME(306),
	MI_RESUME_FOLLOWME(307),

	MI_ITINERARY_NEW(401),
	MI_ITINERARY_LOAD(402)
	;

	private int id;

	private QuickMenuEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Linear scan in declaration order. Returns the first constant whose current id matches, or
	 * null when none does.
	 */
	public static QuickMenuEnum getByInt(int intVal) {
		for (QuickMenuEnum qme : QuickMenuEnum.values()) {
			if(intVal == qme.getId()) {
				return qme;
			}
		}
		return null;
	}

	/**
	 * Replaces the id held by the shared constant for the whole process, so later getId and
	 * getByInt calls see it. If two constants then hold equal ids, getByInt returns the one
	 * declared first.
	 */
	public void setValue(int val) {
		this.id = val;
	}

}
