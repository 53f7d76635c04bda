/*
 * Declares an empty interface that requires no methods of implementers.
 */
package de.velravik.android.mti.extension;

public interface MTIReceiverListener {
}
