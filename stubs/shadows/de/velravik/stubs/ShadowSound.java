// Stand-in for the native engine's sound settings (libmaptripApi) in maptripapi.Sound.
package de.velravik.stubs;

import de.velravik.android.maptripapi.Sound;
import de.velravik.android.maptripapi.enums.AdviceUnits;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps the advice unit, in which the guidance ({@link ShadowNavigation}) says its distances:
 * metres, or yards below a quarter of a mile and miles above.
 */
@Implements(value = Sound.class, isInAndroidSdk = false)
public class ShadowSound {

	private static AdviceUnits unit = AdviceUnits.METERS;

	@Implementation
	protected static synchronized int setAdviceUnitNative(AdviceUnits adviceUnit) {
		unit = adviceUnit;
		return 0;
	}

	/** A distance as the advice says it: "140 metres", "150 yards" or "0.3 miles". */
	static synchronized String distance(double meters) {
		if (unit != AdviceUnits.MILES)
			return String.format(Locale.US, "%d metres", Math.round(meters / 10) * 10);
		double yards = meters / 0.9144;
		if (yards < 440)
			return String.format(Locale.US, "%d yards", Math.round(yards / 10) * 10);
		return String.format(Locale.US, "%.1f miles", yards / 1760);
	}

	@Resetter
	public static synchronized void reset() {
		unit = AdviceUnits.METERS;
	}
}
