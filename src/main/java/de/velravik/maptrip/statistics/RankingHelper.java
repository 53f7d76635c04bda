/*
 * Maps a few statistic types to ranking text resources and returns -1 for every other type.
 */
package de.velravik.maptrip.statistics;

import de.velravik.maptripapplib.R;

public class RankingHelper {

	public static int getRankingTextResource(MaptripStatsType type){
		int resId = -1;
		
		switch(type){
		case DISTANCE:
			resId = R.string.ranking_distance;
			break;
			
		case BOSCH_COMPLETE:
			resId = R.string.ranking_bosch_partial;
			break;
			
		case BLITZER_CONFIRM:
			resId = R.string.ranking_blitzer_confirm;

			break;
		default:
			break;
		}

		return resId;
	}
	
}
