package de.velravik.android.maptripapi;

import android.graphics.Bitmap;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;

/**
 * Callbacks come from the native engine and may arrive on a thread other than the UI thread.
 */
public interface NavigationListener
{
	/**
	 * Listener can be used to listen to the navigation speed limit.
	 * @param speed Speed limit of a road.
	 */
	public void speedLimitReceived (double speed);
	
	/**
	 * This method delivers additional information on the corridor around a route.
	 * @param positionLeft Position with information about left border
	 * @param distanceLeft Distance of the left border
	 * @param positionRight Position with information about right border
	 * @param distanceRight Distance of the right border
	 * @param positionCenter Position with information about center of the route
	 * @param distanceCenter Distance of the center of the route
	 * @param turnAngle Turn angle
	 * @param curvature Curvature
	 * @param distanceToLeftRight Distance to left or right fork
	 */
	public void corridorInfoReceived (Position positionLeft, double distanceLeft, 
									  Position positionRight, double distanceRight, 
									  Position positionCenter, double distanceCenter,
									  double turnAngle, double curvature, int distanceToLeftRight);
	
	/**
	 * Delivers information about vehicle specific warnings like 
	 * "Country border ahead!", "No dangerous goods permitted!", etc.<br>
	 * See VehicleWarningType for a list of possible warnings.
	 */
	public void vehicleWarningReceived (VehicleWarningType warningType, double distance);

	/**
	 * Delivers information about crossings ahead.
	 */
	public void crossingInfoReceived (String name , String referencesBeyondCross, 
						    	 	  String crossingBranches, CrosswayStreetType type,
						    	 	  double distance);

	/**
	 * Delivers lane information.
	 * @param lanes The direction list for all lanes.
	 * @param advice The advice belonging to the lane information.
	 * @param phonetics The phonetic version of lanes for TTS (text to speech).
	 */
	public void laneInfoReceived (String lanes , String advice, String phonetics);

	/**
	 * When driving into a signposted junction, a representation of the signpost 
	 * information can be presented to the drivers by using this listener method.
	 * @param signpostText Signpost text
	 * @param signpostType Type of the signpost
	 * @param signpost Signpost graphics, may be null
	 */
	public void signpostReceived(String signpostText, SignpostType signpostType, Bitmap signpost);

	/**
	 * This method can be used to get information about the next destination.
	 * @param distanceToDestination Distance to the next destination (in m)
	 * @param durationToDestination Time to reach the next destination (in sec)
	 * @param distanceToFinalDestination Distance to the final destination (in m)
	 */
	public void destinationInfoReceived(double distanceToDestination, double durationToDestination, double distanceToFinalDestination);
	
	/**
	 * be used to inform the listener, that a destination is reached
	 * @param uNr Number of the destination.
	 */
	public void destinationReached(int uNr);
	
	/**
	 * Notifies the listener, that the routing engine is re-calculating the route.
	 * As soon as the new route is available the method routeUpdate(RouteComparison) 
	 * of this listener is called. 
	 */
	public void rerouting(Task<Void> isTaskActive);
	
	/**
	 * Delivers the comparison between the route before rerouting and the new route.
	 * @param comparison The object containing information about the 
	 * comparison between the old and the new route
	 */
	public void routeUpdate(RouteComparison comparison);
	
	/**
	 * Method can be used to control the playback of an advice.<br>
	 * @return Whether the advice shall be played.
	 */
	public boolean beforeAdviceStarts (String text, String soundFile, String avText);

	/**
	 * Called once navigation has actually started, after startNavigation or
	 * startSimulatedNavigation succeeds.
	 */
	public void navigationStarted ();
}
