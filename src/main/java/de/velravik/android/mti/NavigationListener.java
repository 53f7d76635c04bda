/*
 * Declares the callbacks for Navigation: one result per call with a requestId and an ApiError,
 * some with a returned value. Guidance events report position and remaining distance, point and
 * crossing details, reached destinations and routing progress.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface NavigationListener {
	
	public void startNavigationResult(int requestId, ApiError errorMsg);
	public void stopNavigationResult(int requestId, ApiError errorMsg);
	public void startRouteFromFileResult(int requestId, ApiError errorMsg);
	public void startSimulationResult(int requestId, ApiError errorMsg);
	public void insertGeocodedDestinationResult(int requestId, ApiError errorMsg);
	/**
	 * The append results, unlike the insert results, also deliver an integer value.
	 */
	public void appendGeocodedDestinationResult(int requestId, int returnedInteger, ApiError errorMsg);
	public void insertDestinationCoordinateResult(int requestId, ApiError errorMsg);
	public void appendDestinationCoordinateResult(int requestId, int returnedInteger, ApiError errorMsg);
	/**
	 * In this method and in the count and current-destination results, the ApiError comes before
	 * the returned values. Argument order therefore differs between methods of this interface.
	 */
	public void getDestinationCoordinateResult(int requestId, ApiError errorMsg, double returnedDouble0, double returnedDouble1);
	public void getReferenceRouteFileResult(int requestId, String returnedString, ApiError errorMsg);
	public void markDestinationCoordinateAsViaPointResult(int requestId, ApiError errorMsg);
	public void getDestinationCoordinateCountResult(int requestId, ApiError errorMsg, int returnedInteger);
	public void removeAllDestinationCoordinatesResult(int requestId, ApiError errorMsg);
	public void getCurrentDestinationResult(int requestId, ApiError errorMsg, int returnedInteger);
	public void startReferenceRouteResult(int requestId, ApiError errorMsg);
	/**
	 * The methods from here on carry no requestId, so they are not tied to any one Navigation
	 * call.
	 */
	public void statusInfo(double longitude, double latitude, double countdown, double remainingDistance);
	public void coiInfo(double longitude, double latitude, String align, String text, double maxSpeed);
	public void crossingInfo(double longitude, double latitude, String align, String text, String displayText, double distance);
	public void destinationReached(int index);
	public void routingStarted();
	public void routeCalculated();
	public void newRouteAvailable();

}
