/*
 * Iterates native waypoint handles by giving IteratorImpl the handle and Waypoint as the element
 * type.
 */
package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.IteratorImpl;

final class WaypointIterator extends IteratorImpl<Waypoint> {

	public WaypointIterator(Integer defaultHandle) {
		super(defaultHandle, Waypoint.class);
	}

}
