/*
 * Declares an empty package-private class with no members.
 */
package com.briroto.android.lib;

class Stub
{}
