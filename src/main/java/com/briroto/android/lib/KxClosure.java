/*
 * An empty package-private class with no members or behaviour.
 */
package com.briroto.android.lib;

class KxClosure {}
