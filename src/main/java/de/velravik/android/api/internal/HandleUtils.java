/*
 * Native entry points that compare, hash, release and duplicate the int handles used by Handle.
 */
package de.velravik.android.api.internal;

final class HandleUtils {
    public native static int isIdentical(int handle, int handle_to_compare);
    public native static int getHash(int handle);
    
    public native static int hndRelease(int handle);
    public native static int duplicateHandle(int handle); 
}
