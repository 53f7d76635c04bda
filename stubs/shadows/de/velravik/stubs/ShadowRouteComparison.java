// Stand-in for the native engine's route comparisons (libmaptripApi) in maptripapi.RouteComparison.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A comparison of the guided route ahead with an updated route through a via point beside a
 * traffic event ({@link ShadowTraffic}): lengths (m) and driving times (s) of both, the stretch
 * where they differ (the updated route from the current position over the via point back to the
 * old route), and taking the updated route (the guidance turns through the via point).
 */
@Implements(value = RouteComparison.class, isInAndroidSdk = false)
public class ShadowRouteComparison {

	/** A comparison's state. */
	static final class Comparison {
		Position via;
		/** The updated route's points from the current position over the via point. */
		List<Position> updated;
		int oldLength, oldTime, newLength, newTime;
	}

	@RealObject
	private RouteComparison realComparison;

	/** A Java RouteComparison for a new handle to comparison, built as the engine builds it. */
	static RouteComparison wrap(Comparison comparison) {
		return ReflectionHelpers.callConstructor(RouteComparison.class,
				ClassParameter.from(int.class, HandleTable.add(comparison)));
	}

	private Comparison state() {
		Comparison comparison = HandleTable.of(realComparison, Comparison.class);
		return comparison == null ? new Comparison() : comparison;
	}

	@Implementation
	protected ApiError useUpdatedRouteNative() {
		return state().via == null ? ApiError.INVALID_OBJECT : ShadowNavigation.rerouteVia(state().via);
	}

	/** The updated route up to the point after the via point, where it meets the old route again. */
	@Implementation
	protected Iterable<Polygon> getDifferencesNative() {
		Comparison comparison = state();
		List<Object> differences = new ArrayList<Object>();
		if (comparison.updated != null)
			differences.add(ShadowPolygon.of(comparison.updated.subList(0,
					Math.min(comparison.updated.size(), comparison.updated.indexOf(comparison.via) + 2))));
		return new IteratorImpl<Polygon>(HandleTable.iterator(differences), Polygon.class);
	}

	@Implementation
	protected int getLengthOfUpdatedRouteNative() {
		return state().newLength;
	}

	@Implementation
	protected int getDrivingTimeOfUpdatedRouteNative() {
		return state().newTime;
	}

	@Implementation
	protected int getLengthOfOldRouteNative() {
		return state().oldLength;
	}

	@Implementation
	protected int getDrivingTimeOfOldRouteNative() {
		return state().oldTime;
	}
}
