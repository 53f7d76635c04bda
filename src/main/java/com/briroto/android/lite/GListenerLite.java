package com.briroto.android.lite;

import com.briroto.android.core.GCommon;

/**
 * The GListenerLite object is an interface for receiving notifications about asynchronous events.
 */
public interface GListenerLite extends GCommon
{
	/**
	 * Notification indicating events occurred.
	 * 
	 * @param briroto	     The object on which the Event occurred.
	 * @param event          The type of event that occurred.
	 * @param about          The object that the event is about.
	 * @param extra          An object supplying more information about the event.
	 */
	void eventsOccurred(GBrirotoLite briroto, int event, Object about, Object extra);
}
