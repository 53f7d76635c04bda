/*
 * Lists the app's switchable features, each paired with a numeric code that getByInt maps back to
 * a constant.
 */
package de.velravik.feature;

public enum Feature {
	BLITZER_FIXED(1),
	CLEVER_TANKEN(2),
	CLEVER_TANKEN_BACKGROUND(3),
	TRUCK(4),
	BOSCH(5),
	TRAFFIC_FLOW(6),
	TRAFFIC_EVENTS(7),
	HYBRID_ROUTING(8),
	PREPARK(9),
	PREPARK_ROUTE(10),
	DISPATCHER(11),
	MAP_OSM(12),
	MAP_TOMTOM(13),
	MAP_HERE(14),
	BLITZER_MOBILE(15),
	CLEVER_TANKEN_ROUTE(16),
	PREPARK_BACKGROUND(17),
	COMP_TRAFFIC(18),
	NUANCE_TTS(19),
	PREPARK_MENU(20),
	PREPARK_FEEDBACK(21),
	PREPARK_TTS(23),
	INTENT_API(24),
	GOOGLE_PLACES_ADDRESS(25),
	HORIZONT(26),
	PHOTON_ADDRESS(27),
	CALENDAR(28),
	COMP_MAP(29),
	CLEVER_TANKEN_ALWAYS_ROUTE(30),
	NAVIGATION(31),
	CLEVER_TANKEN_MPP(32),
	COMP_TRAFFIC_HORIZON_VIEW(33),
	HORIZONT_MENU(34),
	FUEL_SAVER(36),
	MYSPIN(37),
	BRIROTO(38),
	FILIALISTEN(39),
	W3W_ADDRESS(40),
	RANKING(41),
	VALTEREX(42),
	GECO_OFFBOARD_STRUCTURED(43),
	BLAULICHT(44),
	EVACUATION(45),
	REPORT_FUELSTATIONS(46),

	API_FOLLOWME(1001),
	API_OPENLR(1004),
	API_REFROUTE(1006),
	API_BLUELIGHT_ROUTING(1007),
	API_EVAC_ROUTING(1008),
	;
	
	private int x;
	
	private Feature(int x){
		this.x = x;
	}
	
	public int getValue(){
		return x;
	}
	
	/**
	 * Scans values() in declaration order and returns the first constant with the given code, or
	 * null when none matches, e.g. 22, which no constant carries.
	 */
	public static Feature getByInt(int x){
		for (Feature e : values()) {
			if (x == e.getValue())
				return e;
		}
		return null;
	}
	
	/**
	 * Changes the code of this shared constant for every caller, so getByInt afterwards finds it
	 * only by the new code.
	 */
	public void setValue(int x){
		this.x = x;
	}
}
