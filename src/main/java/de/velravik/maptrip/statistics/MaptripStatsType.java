package de.velravik.maptrip.statistics;

/**
 * Order matters: MaptripStatisticsManager indexes its array by ordinal.
 */
public enum MaptripStatsType {

	DISTANCE,
	MAX_SPEED,
	AVG_SPEED,
	DRIVING_TIME,
	STOP_TIME,
	BLITZER_CONFIRM,
	BLITZER_REPORT,
	BLITZER_REACHED,
	PREPARK_REPORT,
	BOSCH_PARTIAL,
	BOSCH_COMPLETE,
	MAPTRIP_ACTIVE_TIME,
	REACHED_DESTINATIONS,
	STARTED_NAVIGATIONS,
	FUELSAVE_EURO;

	/**
	 * Returns null for unknown names, where valueOf would throw.
	 */
	public static MaptripStatsType getByString(String name){
		MaptripStatsType type = null;
		for(MaptripStatsType t : values()){
			if(t.toString().equals(name)){
				type = t;
				break;
			}
		}
		return type;
	}
}
