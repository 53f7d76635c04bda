/*
 * Receives a traffic event with its event type and whether it lies on the route.
 */
package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.TrafficEventType;

public interface TrafficListener {

	void trafficEventReceived(Traffic traffic, TrafficEventType eventType, boolean isOnRoute);
	
}
