/*
 * Implementations run inside TimeoutHandler's posted Runnable, one after another in the order they
 * were added.
 */
package de.velravik.util;

/**
 * Called on the main thread when a TimeoutHandler runs out.
 */
public interface TimeoutHandlerListener
{
	void timeout();
}
