/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bosch.myspin.serversdk.window;

class WindowHelper {
}
