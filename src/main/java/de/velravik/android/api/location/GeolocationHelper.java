/*
 * Decides whether a new location fix should replace the current best one, judging age first, then
 * accuracy, then provider; isBetterLocation uses isSameProvider for the provider test.
 */
package de.velravik.android.api.location;

import android.location.Location;

class GeolocationHelper {

    /**
     * In milliseconds: a fix over ten seconds newer always wins, and one over ten seconds older
     * always loses.
     */
    private static final int REFERENCE_TIME_DELTA = 10000;
    private static final int REFERENCE_ACCURACY_DELTA = 200;

    public static boolean isSameProvider(final String providerA, final String providerB) {
        if (providerA == null) {
            return providerB == null;
        }
        return providerA.equals(providerB);
    }

    public static boolean isBetterLocation(final Location location,
                                           final Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        final long timeDelta = location.getTime() - currentBestLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > REFERENCE_TIME_DELTA;
        final boolean isSignificantlyOlder = timeDelta < -REFERENCE_TIME_DELTA;
        final boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // The cast truncates toward zero, so a new 350 m radius against 100 m gives 250, above
        // 200; differences under one metre count as equal.
        final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > REFERENCE_ACCURACY_DELTA;
        final boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        }
        if (isNewer && !isLessAccurate) {
            return true;
        }
        // A newer fix up to 200 m less accurate is still taken, but only from the same provider.
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

}
