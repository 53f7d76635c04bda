/*
 * Fetches calendar events from a platform provider and forwards them over RPC as a calendar events
 * list. start builds the provider from the briroto context, registers a new listener on the
 * briroto handler, then asks for a refresh. When the provider reports a change, calendarChanged
 * reads the events inside the lookback and duration window, stops the provider, and sends them
 * through CalendarEventsListMethod on the stored gateway and connection unless there are none.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GCalendarListener;
import com.briroto.android.hal.GCalendarProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.GBrirotoPrivate;

class CalendarEventListener implements GCalendarListener
{
	public static void start(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto)
	{
		GCalendarProvider provider = HalFactory.createCalendarProvider(briroto.getContextHolder().getContext());
		// The listener is registered before refresh is requested, so a change reported by that
		// refresh has a receiver.
		provider.start(new CalendarEventListener(gateway, connection, briroto, provider), briroto.getHandler());
		provider.refresh();
	}
	
	private CalendarEventListener(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, GCalendarProvider provider)
	{
		this.gateway = gateway;
		this.connection = connection;
		_briroto = briroto;
		this.provider = provider;
	}
	
	// GCalendarListener interface
	@Override
	public long getSnapshotLookback()
	{
		// 3600 * 1000 = 3,600,000 ms; the L suffix makes the product a long.
		return 3600 * 1000L;			// 1 hour in the past
	}
	
	@Override
	public long getSnapshotDuration()
	{
		// 16 * 3600 * 1000 = 57,600,000 ms ahead of now.
		return 16 * 3600 * 1000L;		// 16 hours future
	}
	
	@Override
	public void calendarChanged(GCalendarProvider sender)
	{
		GVector<GCalendarEvent> events = provider.getEvents();
		// The provider is stopped on every change notification, before the empty check, so an
		// empty or null result stops it too.
		provider.stop();
		if (events == null || events.size() == 0)
		{
			return;
		}
		
		// Parameters go in as briroto followed by the event vector.
		GArray<Object> array = RpcMessages.packParameters(_briroto, events);
		new CalendarEventsListMethod().call(gateway, connection, array);
	}
	
	private GMessageGateway gateway;
	private GConnection connection;
	private GBrirotoPrivate _briroto;
	private GCalendarProvider provider;
}
