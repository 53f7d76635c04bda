/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.briroto.android.lib;

class GnClosure {}
