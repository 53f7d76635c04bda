/*
 * Declares an empty package-private class with no fields, methods or constructors.
 */
package com.briroto.android.lib;

class EnClosure
{
}
