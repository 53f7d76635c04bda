package unnamed;

import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.SdkController;
import mobi.valterex.sdk.common.TimeFormatter;

/**
 * Scores location updates to decide whether the device's owner has parked.
 * Locations are fed in through {@link #checkLocation(Location)}; turn points
 * and stationary checkpoints are tracked internally.
 *
 */
public class TripDetector {

	/**
	 * Created on the first getInstance() call; all detection state lives in this one instance.
	 */
	private static TripDetector instance=null;
	
	public static final float PAIR_RANGE_M = 1000.0f;
	public static final float ABS_RANGE_M = 1200.0f;
	// distance from the last checkpoint before a new stationary point is recorded
	public static final float START_DISTANCE_M = 100.0f;
	public static final float MIN_ACCURACY_M = 20f;
	/** turn points closer than this to the current location add to the crc score */
	public static final float CRC_RANGE_M = 300.0f;
	public static final float LIST_RANGE_M = 400.0f;
	public static final float MAX_SCORE_PART = 40.0f;
	// samples with a worse accuracy than this are ignored
	public static final float MAX_ACCURACY_M = 30.0f;
	
	//weights of the score components
	public static final float PREV_WEIGHT = 1.5f;
	public static final float PAIR_WEIGHT = 0.0055f;
	public static final float ABS_WEIGHT = 0.006f;
	public static final float CRC_WEIGHT = 0.05f;
	public static final float SMALL_WEIGHT = 0.01f;
	public static final float SPEED_WEIGHT = 0.25f;
	public static final float MS_TO_KMH = 3.6f;
	
	private Location lastLocation;
	
	public static final float START_RADIUS_M = 100.0f;
	public static final float MIN_AVG_SPEED_KMH = 5.0f;
	public static final float MAX_SPEED_SCORE = 40.0f;
	public static final float MAX_CRC_SCORE = 40.0f;
	
	/**
	 * recentSamples holds the last three samples; turnSamples holds signed bearing changes since
	 * the last turn.
	 */
	private SampleWindow recentSamples = new SampleWindow(this, WINDOW_SIZE);//window size to determine a turn point
	private SampleWindow turnSamples = new SampleWindow(this, WINDOW_SIZE);//window size to determine a turn point
	private static final int WINDOW_SIZE = 3;
	
	private boolean stationary = false;
	/** summed bearing change above which the location is marked
	 * as a turn point. */
	private static final int MAX_TURN_SUM = 90;
	private static final int TURN_THRESHOLD = 70;

	private static final int PRUNE_RANGE_M = 600;
	private static final int HOME_RANGE_M = 400;
	
	/**
	 * Static text describing the latest scoring call; reset() restores both values.
	 */
	public static String STATUS="Waiting For enough data";
	public static String COUNTS="0-0";
	
	public static TripDetector getInstance(){
		if(instance==null){
			instance=new TripDetector();
		}
		
		return instance;
	}
	
	private TripDetector(){
	}
	
	/**
	 * Check if a point leads to detection of a parking event and, if so,
	 * record the zone time.
	 * 
	 * @param loc The location point to check
	 * @return true if new point signals a parking event
	 */
	public boolean checkLocation(Location loc) {
		// processLocation always runs first and updates state. The zone time is set only when it
		// reports parking and the zone is not stale.
		if (processLocation(loc) && !SdkController.getInstance().isZoneStale()) {
			SdkController.getInstance().setLastZoneTime(System.currentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * Check if a point should be recorded as a turn and see if it should 
	 * lead to detection of a parking event.
	 * 
	 * @param loc The location point to check
	 * @return true if new point signals a parking event
	 */
	public boolean processLocation(Location loc) {		
		boolean parkingDetected = false;
		// Accuracy above 30 m is dropped; exactly 30 m, and a NaN accuracy, pass.
		if(!(loc.getAccuracy()>MAX_ACCURACY_M)){
			double course = loc.getBearing();
			/* if the bearing is a literal "0" ignore it */
			if(course != 0){
				// The first usable location seeds the reference for the checkpoint distance.
				if (lastLocation==null) {
					lastLocation=loc;
				}
				
				// The first three usable samples only fill the window; turn detection and scoring
				// begin with the fourth.
				if(recentSamples.size()<WINDOW_SIZE){
					recentSamples.addSample(new LocationSample(loc,course));
				}else{
					/* check history to see if this point defines a turn */
					this.updateSamples(loc);
					parkingDetected = scoreTrip(loc,turnPoints,checkpoints);
				}
			}
		}
		
		
		return parkingDetected;
	}
	
	/**
	 * See if the new point defines a turn or a stationary checkpoint.
	 * 
	 * @param loc The location to test
	 */
	private void updateSamples(Location loc) {
		// turnAngle is the whole-degree gap between the new bearing and the window's average
		// bearing, 0 to 180.
		double nextCourse = loc.getBearing();
		double prevCourse = recentSamples.averageBearing();
		double turnAngle = this.angleDifference(nextCourse, prevCourse);
		
		// Average speed under 5 km/h counts as stopped. One checkpoint is recorded per stop, and
		// only more than 100 m from the last one.
		if(recentSamples.averageSpeedKmh()<MIN_AVG_SPEED_KMH){
			TimeFormatter.logMessage(String.format("LOG:DISTANCE %f ",lastLocation.distanceTo(loc)));
			if(!stationary && lastLocation.distanceTo(loc)>START_DISTANCE_M){
				lastLocation=loc;
				checkpoints.add(loc);
				EventLogger.logHopStop(loc, recentSamples.averageSpeedKmh(), 0, false, loc.getProvider());
				stationary = true;
			}
		}else{
			// Moving again allows the next stop to record a checkpoint.
			stationary = false;
			// One jump over 70 degrees is a turn; the window restarts from this sample and the
			// running sum is cleared.
			if(turnAngle>TURN_THRESHOLD){
				/* the angle change at this location is a turn */
				turnPoints.add(loc);
				EventLogger.logHopStop(loc, turnAngle, prevCourse, true, loc.getProvider());
				recentSamples.replaceWith(new LocationSample(loc,nextCourse));
				turnSamples.clear();
				
			}else{
				/* accumulate the signed turn; a large enough sum is a turn */
				if(nextCourse>prevCourse){
					turnSamples.addSample(new LocationSample(loc,turnAngle));
				}else{
					turnSamples.addSample(new LocationSample(loc,-turnAngle));
				}
				
				// Gradual turns: the last three signed changes summing past 90 degrees either way,
				// e.g. 35 + 30 + 30 = 95.
				if(Math.abs(turnSamples.totalBearing())>MAX_TURN_SUM){
					turnPoints.add(loc);
					EventLogger.logHopStop(loc, turnAngle*-1, prevCourse, true, loc.getProvider());
					recentSamples.replaceWith(new LocationSample(loc,nextCourse));
					turnSamples.clear();
				}
			}
		}
		
		// The stored bearing is the turn angle, but averageBearing reads the Location's own
		// bearing.
		recentSamples.addSample(new LocationSample(loc,turnAngle));
		
	}

	/**
	 * Removes old and distant points from the point lists
	 * 
	 * @param loc The point against which to compare the list
	 * @param turnPoints The points list
	 * @param checkPoints The checkpoints list
	 */
	private void pruneOldPoints(Location loc, List turnPoints, List checkPoints) {
		// points collected here are removed from the lists
		ArrayList removed = new ArrayList(10);
		// Turn points are kept within 600 m of loc and checkpoints within 400 m. Either is dropped
		// once older than MAX_AGE_MS.
		if (turnPoints.size() > 0) {
			Iterator it = turnPoints.iterator();
			while (it.hasNext()) {
				Location place = (Location) it.next();
				// timeDelta is negative for past times, so below -MAX_AGE_MS means older than ten
				// minutes.
				if (timeDelta(place.getTime()) < -MAX_AGE_MS)
					removed.add(place);
				if (place.distanceTo(loc) > PRUNE_RANGE_M) {
					removed.add(place);
				}
			}
			turnPoints.removeAll(removed);
			removed.clear();
		}

		if (checkPoints.size() > 0) {
			Iterator it = checkPoints.iterator();
			while (it.hasNext()) {
				Location place = (Location) it.next();
				if (timeDelta(place.getTime()) < -MAX_AGE_MS)
					removed.add(place);
				if (place.distanceTo(loc) > HOME_RANGE_M) {
					removed.add(place);
				}
			}
			checkPoints.removeAll(removed);
			turnPoints.removeAll(removed);
			removed.clear();
		}
	}
	
	/**
	 * Scores the device's current position, against the known list
	 * of vehicular checkpoints
	 * @param loc The location to score.
	 * @param turnPoints Turn points previously logged
	 * @param checkPoints Vehicular checkpoints previously logged
	 * @return True if a score of more than 100 is reached.
	 */
	private boolean scoreTrip(Location loc, List turnPoints, List checkPoints) {
		/* first remove old points*/
		pruneOldPoints(loc,turnPoints,checkPoints);
		
		double locationScore = 0.f;
		double totalScore = 0.f;
		double zoneScore = 0.f;
		double currentSpeedScore = 0.f;
		String scoreTxt="";
		
		// Counts are taken after pruning.
		COUNTS=turnPoints.size()+" - "+checkPoints.size();
		
		float speed=TripDetector.msToKmh(loc.getSpeed());
		
		int turnCount = turnPoints.size();
		int checkpointCount = checkPoints.size();
		/* only score when there are more turn points than checkpoints */
		if (turnCount - checkpointCount > 0) {
			// Base part: turn count plus 1.5 per checkpoint, e.g. 4 turns and 2 checkpoints give
			// 7.
			locationScore += (turnCount+checkpointCount*PREV_WEIGHT);
			
			totalScore += locationScore;
			
			int closeCount = 0;
			//close range turn contribution
			double innerPairScore = 0.f;
			double absoluteScore = 0.f;
			double crcScore = 0.f;
			if (turnCount > 1) {
				/*
				 * visit each consecutive pair of turns
				 */
				Iterator it = turnPoints.iterator();
				Location prevTurn = (Location) it.next();
				for (int i = 1; i < turnCount; i++) {
					Location nextTurn = (Location) turnPoints.get(i);
					// Each consecutive pair adds 0.0055 per metre under 1000 m apart, e.g. 200 m
					// apart adds 4.4. Pairs farther apart subtract.
					innerPairScore += (PAIR_RANGE_M - prevTurn.distanceTo(nextTurn))
							* PAIR_WEIGHT;

					/*
					 * count turn points within CRC_RANGE_M of the current location
					 */
					float turnDist = loc.distanceTo(prevTurn);
					// A turn 200 m away adds (1200 - 200) * 0.006 = 6. Being under 300 m, it also
					// adds (300 - 200) * 0.05 = 5 to crc.
					absoluteScore += (ABS_RANGE_M - turnDist) * ABS_WEIGHT;
					if (turnDist < CRC_RANGE_M) {

						closeCount++;
						crcScore += ((CRC_RANGE_M - turnDist) * CRC_WEIGHT);
					}
					
					prevTurn = nextTurn;
				}
			}
			
			//each pair within range increase score
			totalScore += innerPairScore;
			totalScore += absoluteScore;
			
			if (closeCount < 2) {
				/*
				 * fewer than two close turns give no crc score
				 */
				
				crcScore = 0;
			} else {
				// Caps the crc part at 40.
				if(crcScore>MAX_CRC_SCORE){
					crcScore=MAX_CRC_SCORE;
				}
			}
			
			totalScore += crcScore;
			
			//add score from nearby parking zones
			ArrayList parkingZones = SdkController.getInstance().getZones();
			if (parkingZones!=null) {
				for(ParkingCluster zone: (ArrayList<ParkingCluster>) parkingZones){
					float distance=zone.getCentroid().distanceTo(loc);
					if (distance<HOME_RANGE_M) {
						// Each zone within 400 m adds (400 - distance) * turn count * zone radius,
						// with no cap. For example, 100 m away, 3 turns and radius 50 give 45000.
						zoneScore+=((HOME_RANGE_M-distance)*turnCount*zone.getRadius());
					}
				}
			}
			
			totalScore += zoneScore;
			
			
			
			//speed score
			currentSpeedScore = (MAX_SPEED_SCORE - speed)* SPEED_WEIGHT * turnCount;
			if (currentSpeedScore > MAX_SPEED_SCORE) {
				currentSpeedScore= MAX_SPEED_SCORE ;
			} 

			
			totalScore+=currentSpeedScore;
			
			STATUS=String.format("locs:%.1f, rlt:%.1f, abs:%.1f, crc:%.1f, homezones:%.1f, speed:%.1f, points:%.1f", locationScore, innerPairScore,absoluteScore,crcScore,zoneScore,currentSpeedScore,totalScore);
			scoreTxt=String.format("%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f", locationScore, innerPairScore,absoluteScore,crcScore,zoneScore,currentSpeedScore,totalScore);
		}
		
		// Scores over 80 are logged, and only over 100 counts as parking. With no more turns than
		// checkpoints the score stays 0.
		if (totalScore>80) {
			EventLogger.logProximity(scoreTxt,loc.getProvider());
		}
		
		

		return (totalScore > 100f);
	}
	
	/**
	 * Truncates to whole degrees before folding: 350.7 and 10 give 340, then 360 - 340 = 20.
	 */
	private double angleDifference(double a,double b){
		int angle=(int) Math.abs(a - b) % 360;
		return (angle > 180) ? (360 - angle) : angle;
	}

	/** Clears all instance data */
	public void reset() {
		recentSamples.clear();
		turnSamples.clear();
		this.stationary=false;
		turnPoints.clear();
		checkpoints.clear();
		STATUS="Waiting For enough data";
		COUNTS="0-0";

	}
	
	/**
	 * 600000 ms is ten minutes.
	 */
	private static final long MAX_AGE_MS = 600000;
	
	/** Returns the given time minus the current time. */
	public long timeDelta(long millis) {
		return millis - System.currentTimeMillis();
	}
	
	private ArrayList turnPoints = new ArrayList();
	private ArrayList checkpoints = new ArrayList();
	
	public static float msToKmh(float speedMS){
		return MS_TO_KMH*speedMS;
	}
}
