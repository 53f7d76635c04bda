// Stand-in for the native engine's points (libmaptripApi) in maptripapi.Point.
package de.velravik.stubs;

import de.velravik.android.maptripapi.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A point is its integer coordinates (int[] { x, y }) in the {@link HandleTable}.
 */
@Implements(value = Point.class, isInAndroidSdk = false)
public class ShadowPoint {

	@RealObject
	private Point realPoint;

	private int[] xy() {
		int[] xy = HandleTable.of(realPoint, int[].class);
		return xy == null ? new int[2] : xy;
	}

	@Implementation
	protected int getXCoord() {
		return xy()[0];
	}

	@Implementation
	protected int getYCoord() {
		return xy()[1];
	}
}
