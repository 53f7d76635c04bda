/*
 * Answers connectivity queries by delegating to whatever object is stored in the package-visible
 * checker field.
 */
package com.briroto.android.hal;

/**
 * Tells whether the device has a network connection. The checker's equals() gives the answer; the
 * first check replaces the initial ConnectivityCheck with the checker that fits the app.
 */
final class ConnectivityChecker
{
    static Object checker = new ConnectivityCheck();

    public static boolean isConnected()
    {
        // The result is that object's equals(null), so the answer depends entirely on the class
        // currently held in checker.
        return checker.equals(null);
    }

    private ConnectivityChecker()
    {
    }
}
