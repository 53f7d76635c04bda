// Stand-in for the native engine's internal settings entry (libmaptripApi) in maptripapi.Internal.
package de.velravik.stubs;

import de.velravik.android.maptripapi.Internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the accessibility routing's narrow mode the app sets: function 1000 switches it on, 1001
 * off. Every call, of these and of the other functions (route update interval, server parameters,
 * map set test), succeeds (0).
 */
@Implements(value = Internal.class, isInAndroidSdk = false)
public class ShadowInternal {

	private static boolean narrowAccess;

	@Implementation
	protected static synchronized int function1(int value, String text) {
		if (value == 1000 || value == 1001)
			narrowAccess = value == 1000;
		return 0;
	}

	/** Whether the accessibility routing's narrow mode is on. */
	public static synchronized boolean isNarrowAccess() {
		return narrowAccess;
	}

	@Resetter
	public static synchronized void reset() {
		narrowAccess = false;
	}
}
