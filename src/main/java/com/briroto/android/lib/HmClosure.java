/*
 * Declares an empty package-visible class with no fields or methods.
 */
package com.briroto.android.lib;

class HmClosure {
}
