/*
 * Owns one MaptripStatistics per MaptripStatsType and feeds them from location fixes and periodic
 * date updates. It is created on the first Instance() call and starts disabled. Every mutating
 * call does nothing until setEnabled(true).
 */
package de.velravik.maptrip.statistics;

import android.location.Location;
import android.os.Build;

import de.velravik.android.api.Position;
import de.velravik.config.BuildConfig;
import de.velravik.maptrip.apihelper.PositionHelper;

import java.util.Arrays;
import java.util.List;

public class MaptripStatisticsManager {

	private MaptripStatistics[] stats;

	private static MaptripStatisticsManager instance;
	private boolean isEnabled;
	private int minuteCnt = 0;
	
	private Position lastPos;
	private long lastTimestamp = -1;
	
	/**
	 * Indexing by ordinal works because the constructor fills the array in values() order.
	 */
	public MaptripStatistics getStatistics(MaptripStatsType type){
		return stats[type.ordinal()];
	}

	public List<MaptripStatistics> getStatistics(){
		return Arrays.asList(stats);
	}

	public void setEnabled(boolean enabled){
		this.isEnabled = enabled;
	}

	private MaptripStatisticsManager() {
		isEnabled = false;

		int len = MaptripStatsType.values().length;
		stats = new MaptripStatistics[len];

		for(int i = 0; i < len; i++){
			stats[i] = new MaptripStatistics(MaptripStatsType.values()[i]);
		}
	}

	public static MaptripStatisticsManager Instance() {
		if (instance == null) {
			instance = new MaptripStatisticsManager();
		}
		return instance;
	}
	
	public void updateLocation(Location loc){
		if(isEnabled){
			// Skips null fixes and mock-provider fixes (checked only on API 18 and later). It also
			// skips fixes from the "maptrip" provider unless this is a debug build.
			if(loc != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !loc.isFromMockProvider()) && (!"maptrip".equals(loc.getProvider()) || BuildConfig.isDebug())){

				// The timestamp is refreshed even for dropped fixes, so the gap is measured from
				// the latest fix. Fixes every 500 ms would all be dropped after the first.
				if(System.currentTimeMillis() - lastTimestamp < 700){
					lastTimestamp = System.currentTimeMillis();
				} else {

					lastTimestamp = System.currentTimeMillis();

					// Converts m/s to km/h and truncates: 2.5 m/s gives 9, which counts toward the
					// average but not toward driving time.
					int speed = (int)(loc.getSpeed() * 3.6);

					if(speed < 4){
						getStatistics(MaptripStatsType.STOP_TIME).inc(1);
					} else {
						getStatistics(MaptripStatsType.AVG_SPEED).addToAvgVal(speed);
						if(speed >= 10){
							getStatistics(MaptripStatsType.DRIVING_TIME).inc(1);
							getStatistics(MaptripStatsType.MAX_SPEED).setMaxVal(speed);
							
							Position curPos = new Position(loc.getLongitude(), loc.getLatitude());
							// Distance only joins consecutive fixes at 10 km/h or more, because
							// lastPos is updated only here. Jumps of 250 m or more and zero
							// distances are ignored.
							if(lastPos != null){
								int distance = (int) PositionHelper.getWGS84Distance(curPos, lastPos);
								if(distance > 0 && distance < 250){
									getStatistics(MaptripStatsType.DISTANCE).inc(distance);
								}
							}
							
							lastPos = curPos;
						}
					}
				}
			}
		}
	}	

	public void inc(MaptripStatsType type, int val){
		if(isEnabled){
			getStatistics(type).inc(val);
		}
	}
	
	/**
	 * Periods roll over before MAPTRIP_ACTIVE_TIME is incremented, so the increment lands in the
	 * new period. Every tenth call persists all statistics.
	 */
	public void updateDate(int dday, int dweek, int dmonth, int dyear) {
		if(isEnabled){
			for(MaptripStatistics s : stats){
				s.updateDate(dday, dweek, dmonth, dyear);
			}
			getStatistics(MaptripStatsType.MAPTRIP_ACTIVE_TIME).inc(1);
			
			minuteCnt++;
			if(minuteCnt % 10 == 0){
				minuteCnt = 0;
				saveAll();
			}
		}
	}
	
	public void saveAll(){
		if(isEnabled){
			for(MaptripStatistics s : stats){
				s.saveAll();
			}
		}
	}

	public void resetAll(){
		if(isEnabled){
			for(MaptripStatistics s : stats){
				s.reset();
			}
		}
	}

}
