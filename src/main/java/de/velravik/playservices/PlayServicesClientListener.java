/*
 * Callback through which PlayServicesClient reports whether its connection succeeded.
 */
package de.velravik.playservices;

/**
 * Told when the connection to Google Play services is made or fails.
 */
public interface PlayServicesClientListener {

	public void connectionStatusPlayServices(boolean connected);
}
