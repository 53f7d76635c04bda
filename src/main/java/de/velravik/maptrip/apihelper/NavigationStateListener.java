/*
 * Callback contract for navigation events. It covers route calculation and rerouting results,
 * navigation start and stop, and guidance details such as signposts, lanes, speed limits,
 * crossings and corridors. It also reports the remaining distance, time and energy to the
 * destination and the reaching of a destination. Each event arrives through its own method.
 */
package de.velravik.maptrip.apihelper;

import android.graphics.Bitmap;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;

public interface NavigationStateListener 
{
	/**
	 * alternative tells whether the result belongs to an alternative route; error carries the
	 * outcome of the calculation.
	 */
	public void routeCalculationResult( boolean alternative, ApiError error );
	/**
	 * Rerouting hands over the running Task, while reroutingFinished and routeProgress receive it
	 * as a BaseTask.
	 */
	public void rerouting( Task<Void> task );
	public void routeUpdate( RouteComparison rc );
	public void routeUpdateNewRoute();
	public void reroutingFinished( BaseTask task );
	public void navigationStarted();
	public void onNavigationStopped();
	public void routeProgress( BaseTask task );
	public void openLRRouteStarted( ApiError apiError );
	public void referenceRouteStarted( ApiError apiError );
	public void onRouteCalculationStarted();
	public void signpostReceived( String text, SignpostType signPostType, Bitmap bitmap);
	public void vehicleWarningReceived( VehicleWarningType vehicleWarningType, double restrictionValue);
	public void beforeAdviceStarts(String announcement, String street, String alternativeText);
	public void speedLimitReceived(double speedLimit);
	public void laneInfoReceived(String allArrows, String divider, String relevantArrows);
	/**
	 * Start, end and middle positions each come paired with their own lateral distance.
	 */
	public void corridorInfoReceived(	Position startPos, double startLateralDistance, Position endPos, double endLateralDistance,
										Position middlePos, double middleLateralDistance, double maxLateralDistance, double corridorLength,
										int hint);
	public void crossingInfoReceived(	String actualStreetName, String nextStreetName, String pictoFileName, CrosswayStreetType streetType,
										double metersToCrossing );

	public void destinationInfoReceived(double secondsToDestination, double metersToDestination, double energyToDestination);

	public void destinationReached(int index);
}
