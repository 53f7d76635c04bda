package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GUserProfile;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Keeps the ticket list sorted by TicketOrderComparator, plus lookup tables by ticket id and
 * invite code, and the last-view and high post rate timers. start() must run before most methods,
 * since they use the services it captures.
 */
class TicketHistoryManager implements GHistoryManagerPrivate
{
	public TicketHistoryManager()
	{
	}

	@Override
	public boolean isSynced()
	{
		return _synced;
	}

	@Override
	public GArray<GTicket> getTickets()
	{
		return _tickets;
	}

	@Override
	public boolean anyActive()
	{
		return anyActive(false);
	}

	@Override
	public boolean anyActive(boolean includeOthers)
	{
		return anyActive(includeOthers, true);
	}

	@Override
	public boolean anyActive(boolean includeOthers, boolean visibleOnly)
	{
		// Only the first ticket is checked; that is enough because the list is kept sorted with
		// qualifying tickets on top.
		boolean active = true;

		// Use the corrected current time
		long now = _correctedTime.getTime();
		if (_tickets.size() > 0)
		{
			GTicket ticket = _tickets.elementAt(0);
			if ( isActive(ticket, now)
				&& (includeOthers || ticket.isMine())
				&& (!visibleOnly || ticket.isVisible()) )
			{
				return active;
			}
		}

		// The first ticket did not qualify, fall back on the store's expiration time
		active = (_store.locExpireTs > now);
		return active;
	}

	@Override
	public void refresh()
	{
		if (_briroto != null)
		{
			Debug.log(1, "[HistoryManager.refresh]");
			if (!_briroto.isSharingSiblings() && needsRefresh())
			{
				_ticketProtocol.refreshInvites();
			}
		}
	}

	@Override
	public void simulateAddedEvents(GEventListener listener)
	{
		if (_synced && !_preSyncEventsEnabled)
		{
			if (_briroto != null)
			{
				// Broadcast added events for the leading tickets whose state
				// matches the 0x12 mask, stopping at the first one that doesn't
				int size = _tickets.size();
				// Relies on the sort order: once a ticket fails the mask, no later ticket can
				// match it, so the loop stops there.
				for (int i = 0; i < size; ++i)
				{
					GTicket ticket = _tickets.elementAt(i);
					int state = ticket.getState();
					if ((state & 0x12) == 0)
					{
						break;
					}
					listener.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ADDED, ticket);
				}
			}
		}
	}

	@Override
	public boolean canSend(GInvite invite)
	{
		boolean result = false;

		if ((_briroto != null) && (invite != null))
		{
			switch (invite.getType())
			{
				case 1:
				case 2:
				case 3:
				case 6:
				case 7:
				case 9:
				{
					result = true;
					break;
				}
				case 4:
				case 5:
				case 10:
				{
					result = _briroto.getLinkedAccountsManager().canSend(invite);
					break;
				}
				case 8:
				{
					// Type 8 can be sent only when the platform reports "android".
					result = Platform.getOsName().equals("android");
					break;
				}
				case 11:
				{
					result = _briroto.getApplicationsManager().canSend(invite);
					break;
				}
			}
		}

		return result;
	}

	@Override
	public void enablePreSyncEvents(boolean enable)
	{
		_preSyncEventsEnabled = enable;
	}

	@Override
	public boolean arePreSyncEventsEnabled()
	{
		return _preSyncEventsEnabled;
	}

	@Override
	public void enableInitialHighPostRate(boolean enable)
	{
		_initialHighPostRateEnabled = enable;
	}

	@Override
	public boolean isInitialHighPostRateEnabled()
	{
		return _initialHighPostRateEnabled;
	}

	@Override
	public void enableCancellationTimer(boolean enable)
	{
		_cancellationTimerEnabled = enable;
	}

	@Override
	public boolean isCancellationTimerEnabled()
	{
		return _cancellationTimerEnabled;
	}

	@Override
	public void setCancellationTimeout(int timeout)
	{
		_cancellationTimeout = timeout;
	}

	@Override
	public int getCancellationTimeout()
	{
		return _cancellationTimeout;
	}

	@Override
	public void setExpirationMode(int mode)
	{
		// The mode can change only after start() and before the first sync; values other than 0
		// and 1 are ignored.
		if ((_briroto != null) && !_synced)
		{
			switch (mode)
			{
				case 0:
				case 1:
				{
					_expirationMode = mode;
					break;
				}
			}
		}
	}

	@Override
	public int getExpirationMode()
	{
		return _expirationMode;
	}

	@Override
	public void setXoAListener(GXoAListener listener)
	{
		if (_ticketListener != null)
		{
			_ticketListener.setXoAListener(listener);
		}
	}

	@Override
	public void triggerXoAUpdate()
	{
		if (_ticketListener != null)
		{
			_ticketListener.triggerXoAUpdate();
		}
	}

	@Override
	public long getLastViewTime()
	{
		return _lastViewTime;
	}

	@Override
	public boolean isSomeoneWatching()
	{
		return (_correctedTime.getTime() < _watchingUntil);
	}

	@Override
	public GTicket findTicketByTicketId(String id)
	{
		GTicket ticket = null;

		if (!Helpers.isEmpty(id))
		{
			ticket = lookupTicketById(id);
		}

		return ticket;
	}

	@Override
	public GTicket findTicketByInviteCode(String code)
	{
		GTicket ticket = null;
		String cleaned = TicketCode.cleanupInviteCode(code);

		if (cleaned != null)
		{
			ticket = lookupTicketByCode(cleaned);
		}

		return ticket;
	}

	@Override
	public void start(GBrirotoPrivate briroto)
	{
		_briroto = briroto;
		_serverPost = _briroto.getServerPost();
		_ticketProtocol = _briroto.getTicketProtocol();
		_config = (GConfigPrivate)_briroto.getConfig();
		_correctedTime = _briroto.getCorrectedTime();

		_prefs = HalFactory.openSharedPreferences(_briroto.getContextHolder().getContext(), _briroto.getPrefix());

		// Start the store
		_store.start(briroto);

		setupListeners();
	}

	@Override
	public void stop()
	{
		// Hand the current tickets to the store
		_store.shutdown(_tickets);

		// Teardown every ticket we're managing
		while (_tickets.size() > 0)
		{
			// removeTicket shrinks the list, so element 0 is always the next ticket and the loop
			// ends once the list is empty.
			removeTicket((GTicketPrivate)_tickets.elementAt(0));
		}

		teardownListeners();

		// Reset the latest expire time
		saveLatestExpireTime(0);

		_store = null;
		_prefs = null;
		_config = null;
		_serverPost = null;
		_ticketProtocol = null;
		_briroto = null;
	}

	@Override
	public void setActive(boolean active)
	{
		// Notify the store
		_store.onTicketsUpdated(active, _tickets);

		Enumeration<GTicket> itr = _tickets.elements();
		while (itr.hasMoreElements())
		{
			((GTicketPrivate)itr.nextElement()).setActive(active);
		}
	}

	@Override
	public boolean isActive(GTicket ticket, long now)
	{
		boolean active = true;

		// Mode 0 checks the expire time, any other mode relies on the ticket state
		if (0 == _expirationMode)
		{
			if (ticket.getExpireTime() <= now)
			{
				active = false;
			}
		}
		else if ((ticket.getState() & 0x12) == 0)
		{
			active = false;
		}
		return active;
	}

	@Override
	public void updateState(long now)
	{
		int size = _tickets.size();
		for (int i = 0; i < size; ++i)
		{
			GTicketPrivate ticket = (GTicketPrivate)_tickets.elementAt(i);
			// Stops at the first ticket in state 64; the tickets after it are left without an
			// update.
			if (64 == ticket.getState())
			{
				// Stop at the first ticket in state 64
				break;
			}

			// Update the individual ticket's state
			ticket.updateState(now);
			if (ticket.getExpireTime() < now)
			{
				// Ticket should be expired, but state is not set to proper value
				if (16 == ticket.getState())
				{
					Debug.log(4, "[HistoryManager.updateState] Invalid ticket state");
				}
			}
		}
	}

	@Override
	public void setLastViewTime(long timestamp, boolean broadcast, boolean useInit)
	{
		// With useInit set, the update applies only while the initial high post rate is enabled.
		// An older or equal timestamp never moves the view time back.
		if ((!useInit || _initialHighPostRateEnabled) && (timestamp > _lastViewTime))
		{
			updateLastViewTime(timestamp, broadcast);
		}
	}

	@Override
	public boolean isHighPostRateOn()
	{
		return (_correctedTime.getTime() < _highPostRateUntil);
	}

	private void updateLastViewTime(long timestamp, boolean broadcast)
	{
		// The high post rate window always moves forward. The view time and watching window move
		// only on broadcast. Example: a period of 60000 and a timestamp of 1000 give 61000.
		_highPostRateUntil = _config.getPostRatePeriod() + timestamp;
		if (broadcast)
		{
			_lastViewTime = timestamp;
			_watchingUntil = _highPostRateUntil;
		}
	}

	private boolean needsRefresh()
	{
		// Always refresh when forced, otherwise it depends on whether a ticket has been sent
		boolean result = true;

		// When refresh is not forced, a refresh is needed only if a ticket has been sent. That
		// holds in both branches below; they differ only in which condition reaches them.
		if (!_config.shouldForceRefresh())
		{
			// Accounts not linked and account sharing disabled
			if (!_config.areAccountsLinked() && !_briroto.isAccountSharingEnabled())
			{
				result = _config.hasTicketBeenSent();
			}
			else if (!_briroto.areSiblingTicketsAllowed())
			{
				// Accounts are linked or shared, but sibling tickets are not allowed
				result = _config.hasTicketBeenSent();
			}
		}

		return result;
	}

	@Override
	public void syncFresh()
	{
		if (!isSynced())
		{
			if (needsRefresh())
			{
				requestSync(true);
			}
			else
			{
				// With nothing to fetch, a sync with an empty result is posted to the handler, so
				// the manager still becomes synced.
				postSyncTask();
			}
		}
	}

	@Override
	public void syncRefresh()
	{
		requestSync(false);
	}

	private void requestSync(boolean fresh)
	{
		// Invoke the server for a full sync
		long minExpire = 0;

		// Inhibit notification during sync
		_briroto.getNotificationCenter().skipSync(2);

		// Initialize the minimum expiration time restriction for this fetch request
		if (fresh)
		{
			// Without a stored expire time, look back by the configured period
			long period = _briroto.getHistoryLookback();
			// A stored max expire time of 0 means nothing is stored, so the lookback period is
			// used instead.
			if (0L == _store.maxExpireTs)
			{
				// A period of -1 disables the time restriction
				if (-1L != period)
				{
					minExpire = _correctedTime.getTime() - period;
				}
			}
			else
			{
				minExpire = _store.maxExpireTs;
			}
		}
		else
		{
			// Look back four hours, or further if the latest expire time is older
			long staticMinimum = _correctedTime.getTime() - 14400000L;

			minExpire = Math.min(staticMinimum, _latestExpireTime);
		}

		// Force a refresh when configured or when syncing fresh
		boolean refresh = _briroto.getConfigPrivate().shouldForceRefresh() || fresh;
		FetchTicketsEndpoint endpoint = new FetchTicketsEndpoint(_briroto, refresh, minExpire);
		_serverPost.invokeEndpoint(endpoint, false, true);
	}

	@Override
	public void syncedWithServer(TicketStore store, boolean refresh)
	{
		// This holds whether the manager was already synced when the call started. The later block
		// runs only on the first sync.
		boolean initialSyncing = _synced;
		if (_synced)
		{
			// Go through the tickets we're managing to determine ones we need to prune
			int myTicketCount = _tickets.size();
			for (int i = 0; i < myTicketCount; i++)
			{
				// Grab the next ticket to inspect
				GTicketPrivate myTicket = (GTicketPrivate)_tickets.elementAt(i);

				// Grab the ticket id
				String id = myTicket.getId();

				// Check if the id is valid
				if (!Helpers.isEmpty(id))
				{
					// Stop once the tickets are outside the range of the server's response
					if (myTicket.getExpireTime() < store.timestamp)
					{
						// Local tickets are sorted by descending expire time within each group, so
						// later tickets are assumed to be older than the server's window.
						break;
					}

					GTicketPrivate serverTicket = store.ticketsById.get(id);
					if (serverTicket != null)
					{
						myTicket.merge(serverTicket, _briroto, refresh, refresh);
						// Matched ids are removed, so afterwards the table holds only tickets the
						// server returned that are not managed locally.
						store.ticketsById.remove(id);
					}
					else
					{
						// The server doesn't know this ticket, remove it
						removeTicket(myTicket);
						// removeTicket shifts the list down by one, so the same index is checked
						// again with a smaller bound.
						i--;
						myTicketCount--;
					}
				}
			}

			// Go through the server tickets that are not managed locally
			Enumeration<String> leftIds = store.ticketsById.keys();
			while (leftIds.hasMoreElements())
			{
				String id = leftIds.nextElement();
				GTicketPrivate ticket = store.ticketsById.get(id);
				// Leftover server tickets are added only when they are siblings; all others are
				// ignored.
				if (ticket.isSibling())
				{
					// It's ours, explicitly add it to complete the sync.
					addTicket(ticket);

					// Refresh the invites for this ticket so we have the most up-to-date state
					_ticketProtocol.refreshTicket(ticket, false);
				}
			}

			// We removed/added tickets, check if we need to send anything pending
			_briroto.okToPost();
		}
		else
		{
			_briroto.getDirectionsManager();

			// Add the store's expired tickets without broadcasting
			Enumeration<GTicketPrivate> itrExpired = _store.expiredTickets.elements();
			while (itrExpired.hasMoreElements())
			{
				// The store's expired tickets go in without broadcasting. Because _synced is still
				// false here, orderChanged does not sort yet.
				insertTicket(itrExpired.nextElement(), false);
			}

			// Add or merge the tickets returned by the server
			Enumeration<GTicketPrivate> itrTickets = store.tickets.elements();
			while (itrTickets.hasMoreElements())
			{
				GTicketPrivate serverTicket = itrTickets.nextElement();
				GTicketPrivate localTicket = (GTicketPrivate)lookupTicketById(serverTicket.getId());
				if (localTicket == null)
				{
					addTicket(serverTicket);
				}
				else
				{
					localTicket.merge(serverTicket, _briroto, false, false);
				}

				// Update the watching state of active tickets
				if (serverTicket.isActive())
				{
					serverTicket.updateWatchingState();
				}
			}

			// Setting this before the orderChanged call below lets that call do the first real
			// sort.
			_synced = true;
		}

		// Advance last view as need be
		if (store.serverTime > 0)
		{
			updateLastViewTime(store.serverTime, true);
		}

		// The ticket order may have changed
		orderChanged();

		// Take care of events that are only applicable to freshly synced history managers
		if (!initialSyncing)
		{
			// Fill the profile from the device's user profile when needed
			if (ProfileInitializer.isProfileEmpty(_briroto))
			{
				if (ProfileInitializer.shouldInitProfile(_briroto))
				{
					GUserProfile profile = HalFactory.createUserProfile(_briroto.getContextHolder().getContext());
					if (profile.fetch())
					{
						ProfileInitializer initializer = new ProfileInitializer();
						initializer.initProfile(_briroto, profile.getName(), null, profile.getAvatar());
					}
				}
			}

			// Let the store process the synced tickets
			_store.markInvitesExpired(_tickets);

			// If we don't have tickets at this point, reset the ticket sent flag
			if (_tickets.size() == 0)
			{
				_config.setTicketSent(false);
			}

			_briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER);
		}
	}

	private void postSyncTask()
	{
		_briroto.getHandler().post(new SyncPostTask(_briroto));
	}

	@Override
	public boolean sendTicket(GTicket ticket)
	{
		// Double check sanity
		boolean result = false;

		// Only a new ticket qualifies: it has no id yet and is not already managed. Anything else
		// returns false without side effects.
		if ((ticket != null) && Helpers.isEmpty(ticket.getId()) && !_tickets.contains(ticket))
		{
			// Make sure the custom app's brand is always on a new ticket
			String brand = _briroto.getBrand();
			if (!Helpers.isEmpty(brand))
			{
				GArray<GInvite> invites = ticket.getInvites();
				int inviteCount = invites.length();
				for (int i = 0; i < inviteCount; ++i)
				{
					GInvite invite = invites.at(i);
					invite.applyBrand(brand);
				}
			}

			// Set base parameters for the ticket
			GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;
			long now = _correctedTime.getTime();
			ticketPrivate.setStartTime(now);
			// The expire time is the start time plus the raw duration, e.g. a start of 1000 and a
			// duration of 60000 give 61000.
			ticketPrivate.setExpireTime(now + ticketPrivate.getDurationRaw(), true);
			ticketPrivate.setState(2);

			// Add the ticket to our session
			addTicket(ticketPrivate);

			// Notify the location manager now because of the new ticket going out
			((GLocationManagerPrivate)_briroto.getLocationManager()).startStopLocation(_briroto.isSharing());

			TicketCreateRequest request = new TicketCreateRequest(_briroto, ticketPrivate);
			_serverPost.invokeEndpoint(request, true);
			if (_cancellationTimerEnabled)
			{
				// With the timer enabled, the create request is cancelled if it has not finished
				// within _cancellationTimeout ms (60000 by default).
				_serverPost.cancelEndpoint(request, _cancellationTimeout);
			}

			_config.setTicketSent(true);
			result = true;
		}

		// Tell the caller whether the ticket was sent
		return result;
	}

	@Override
	public void sendTicketPhase2(GTicketPrivate ticket, int duration, GHashtable<Long, GHashtable<String, GDataRow>> properties)
	{
		// Set some final properties on the ticket
		if (ticket.getDurationRaw() != duration)
		{
			ticket.modify(duration, null, null);
		}

		// For blasting off to the server
		GPrimitive items = new Primitive(1);

		long startTs = ticket.getStartTime();

		// Set the settable properties on the ticket
		String message = ticket.getMessage();
		if (!Helpers.isEmpty(message))
		{
			items.put(_ticketProtocol.prepareMessageProperty(startTs, message));
		}

		GPlace place = ticket.getDestination();
		if (place != null)
		{
			items.put(_ticketProtocol.preparePlaceProperty(startTs, place));
		}

		long etaRaw = ticket.getEtaRaw();
		if (0L != etaRaw)
		{
			// There is an ETA and it was set to something
			items.put(_ticketProtocol.prepareEtaProperty(startTs, ticket.getEtaTs(), etaRaw));
		}

		GTrack route = ticket.getRoute();
		if (route != null)
		{
			items.put(_ticketProtocol.prepareRouteProperty(startTs, route));
		}

		GTravelMode mode = ticket.getTravelMode();
		if (mode != null)
		{
			items.put(_ticketProtocol.prepareTravelModeProperty(startTs, mode));
		}

		// Set all of the named data entries in the property hashtable
		Enumeration<Long> providerEnumeration = properties.keys();
		while (providerEnumeration.hasMoreElements())
		{
			Long providerNumberKey = providerEnumeration.nextElement();
			GHashtable<String, GDataRow> providerEntry = properties.get(providerNumberKey);
			Enumeration<String> partnerEnumeration = providerEntry.keys();
			while (partnerEnumeration.hasMoreElements())
			{
				// Grab what we need to post to the server
				String propertyName = partnerEnumeration.nextElement();
				GDataRow row = providerEntry.get(propertyName);

				// Stash the property data in the ticket dictionary
				ticket.setPropertyData(new DataRow(startTs, row.getPartnerId(), row.getName(), row.getValue()));

				// A default visibility property is applied through the protocol
				// instead of being sent as a property
				if ((0 == providerNumberKey) && Helpers.safeEquals(propertyName, Helpers.staticString("visibility")))
				{
					_ticketProtocol.setVisibility(ticket, row.getValue());
					continue;
				}

				// Queue the property for the server
				items.put(_ticketProtocol.prepareProperty(startTs, providerNumberKey, propertyName, row.getValue()));
			}
		}

		// Fire the update away
		if (items.size() > 0)
		{
			PropertyUpdateRequest updateRequest = new PropertyUpdateRequest(_briroto, ticket.getId(), items);
			_serverPost.invokeEndpoint(updateRequest, false);
		}

		if (ticket.getProviderId() != null && ticket.getProviderData() != null)
		{
			// Send the provider data for the ticket
			SetOwnershipRequest ownershipRequest = new SetOwnershipRequest(_briroto, ticket, ticket.getProviderId(), ticket.getProviderData());
			_serverPost.invokeEndpoint(ownershipRequest, true);
		}
		else
		{
			// For tickets of up to a minute, send the current location as the starting point
			if (60000 >= ticket.getDuration())
			{
				// Try to fetch the last received location
				GLocation location = _briroto.getLocationManager().getLocation();
				if (location != null && _config.isSharingLocation())
				{
					// It exists, clone it and fire it as the starting location
					GLocationPrivate cloned = (GLocationPrivate)location.clone();
					cloned.setTime(startTs);

					GLinkedList<GLocation> queue = new GLinkedList<GLocation>();
					queue.addLast(cloned);
					_serverPost.invokeEndpoint(new AppendLocationRequest(_briroto, ticket, queue), false);

					// Also set the self location if the self track is still empty
					GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
					if (userManager.getSelfTrack().length() == 0)
					{
						userManager.setSelfLocation(cloned, true, true);
					}
				}
			}
			else
			{
				// Restart the current provider so it can start up location for the ticket
				((GLocationManagerPrivate)_briroto.getLocationManager()).restartProvider();
			}
		}

		// If there are any GInvite's, add them
		GArray<GInvite> invites = ticket.getInvites();
		for (int i = 0; i < invites.length(); ++i)
		{
			GInvitePrivate invite = (GInvitePrivate)invites.at(i);
			_ticketProtocol.addInvite(ticket, invite);
		}

		// Index the ticket now that it's completely finished
		indexTicketById(ticket);

		// Let interested parties know the creation is truly complete
		ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_CREATED, ticket);
	}

	@Override
	public void addTicket(GTicketPrivate ticket)
	{
		insertTicket(ticket, true);
	}

	private void insertTicket(GTicketPrivate ticket, boolean broadcast)
	{
		// Append our new ticket to the list, it gets sorted in orderChanged()
		_tickets.addElement(ticket);
		indexTicketById(ticket);
		indexTicketInvites(ticket);

		ticket.setBriroto(_briroto, Helpers.wrapThis(this));

		_ticketListener.registerTicket(ticket);

		orderChanged();

		// Let listeners know that a ticket has been added (unsynced
		// events only when pre-sync events are enabled).
		if (broadcast && (_synced || _preSyncEventsEnabled))
		{
			_briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ADDED, ticket);
		}
	}

	@Override
	public void removeTicket(GTicketPrivate ticket)
	{
		_ticketListener.unregisterTicket(ticket);

		ticket.setBriroto(null, null);

		// Remove the ticket from the system
		_tickets.removeElement(ticket);
		unindexTicketById(ticket);
		unindexTicketInvites(ticket);

		// The removal event is always broadcast, whether or not the manager is synced.
		_briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_REMOVED, ticket);
	}

	@Override
	public void completeTicket(GTicketPrivate ticket)
	{
		// Defer completion while locations are still being uploaded
		if (_serverPost.areLocationsPartiallyUploaded())
		{
			// Only the id is queued, so completePending skips tickets that have been removed in
			// the meantime.
			_pendingCompletions.addElement(ticket.getId());
			Debug.log(1, "[HistoryManager.completeTicket] Still uploading locations...");
		}
		else
		{
			_ticketProtocol.appendCompleted(ticket);
			Debug.log(1, "[HistoryManager.completeTicket] \"completed\" event was queued up");
		}
	}

	@Override
	public void completePending()
	{
		int itemCount = _pendingCompletions.size();
		for (int i = 0; i < itemCount; ++i)
		{
			String id = _pendingCompletions.elementAt(i);
			GTicketPrivate ticket = (GTicketPrivate)lookupTicketById(id);
			if (ticket != null)
			{
				if (!ticket.isCompleted())
				{
					_ticketProtocol.appendCompleted(ticket);
				}
			}
		}
		// The whole queue is cleared, including ids whose ticket is gone or already completed.
		_pendingCompletions.removeAllElements();
	}

	private void indexTicketById(GTicketPrivate ticket)
	{
		String id = ticket.getId();
		if (id != null)
		{
			_ticketsById.put(id, ticket);
		}
	}

	private void unindexTicketById(GTicketPrivate ticket)
	{
		String id = ticket.getId();
		if (id != null)
		{
			_ticketsById.remove(id);
		}
	}

	private GTicket lookupTicketById(String id)
	{
		return _ticketsById.get(id);
	}

	private void indexTicketInvites(GTicketPrivate ticket)
	{
		GArray<GInvite> invites = ticket.getInvites();
		int count = invites.length();
		for (int i = 0; i < count; ++i)
		{
			indexInviteCode(ticket, invites.at(i));
		}
	}

	private void indexInviteCode(GTicket ticket, GInvite invite)
	{
		String code = invite.getCode();
		if (code != null)
		{
			// A code points to one ticket; a repeated code replaces the earlier entry.
			_ticketsByCode.put(code, ticket);
		}
	}

	private void unindexTicketInvites(GTicketPrivate ticket)
	{
		GArray<GInvite> invites = ticket.getInvites();
		int count = invites.length();
		for (int i = 0; i < count; ++i)
		{
			unindexInviteCode(invites.at(i));
		}
	}

	private void unindexInviteCode(GInvite invite)
	{
		String code = invite.getCode();
		if (code != null)
		{
			_ticketsByCode.remove(code);
		}
	}

	private GTicket lookupTicketByCode(String code)
	{
		return _ticketsByCode.get(code);
	}

	@Override
	public void orderChanged()
	{
		// Only sort if a sort is not already pending
		if (!_orderPending)
		{
			// Sorting only takes place once the history manager is synced
			_orderPending = _synced;
			if (_orderPending)
			{
				if (_briroto != null)
				{
					// Re-sort the local list of tickets
					sortTickets();

					// Also broadcast to any listeners
					_briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_LIST_REORDERED, null);
				}
			}
		}
	}

	@Override
	public void inviteCreated(GTicket ticket, GInvite invite)
	{
		indexInviteCode(ticket, invite);
	}

	@Override
	public void inviteRemoved(GTicket ticket, GInvite invite)
	{
		unindexInviteCode(invite);
	}

	private void sortTickets()
	{
		if (_orderPending)
		{
			// Clear the pending flag and sort the list
			_orderPending = false;
			_tickets.sort(_ticketComparator);

			// Store the expire time of the first ticket
			updateLatestExpireTime();
		}
	}

	@Override
	public void clearLatestExpireTime()
	{
		saveLatestExpireTime(0);
	}

	private void updateLatestExpireTime()
	{
		long expireTime = 0;
		if (_tickets.size() > 0)
		{
			// After sorting, element 0 holds the latest expiry, or the top active ticket. This
			// value feeds the non-fresh sync lookback.
			expireTime = _tickets.elementAt(0).getExpireTime();
		}

		saveLatestExpireTime(expireTime);
	}

	private void saveLatestExpireTime(long expireTime)
	{
		_latestExpireTime = expireTime;
		_prefs.putLong(Helpers.staticString("latest_expire_time_v2"), _latestExpireTime);
	}

	private void setupListeners()
	{
		_ticketListener = new XoaManager(_briroto);
		_briroto.getLocationManager().addListener(_ticketListener);
		((GConfigPrivate)_briroto.getConfig()).addListener(_ticketListener);
	}

	private void teardownListeners()
	{
		((GConfigPrivate)_briroto.getConfig()).removeListener(_ticketListener);
		_briroto.getLocationManager().removeListener(_ticketListener);
		_ticketListener = null;
	}

	private TicketHistory _store = new TicketHistory();
	private boolean _synced = false;
	private GVector<GTicket> _tickets = new GVector<GTicket>();
	private GHashtable<String, GTicket> _ticketsById = new GHashtable<String, GTicket>();
	private GHashtable<String, GTicket> _ticketsByCode = new GHashtable<String, GTicket>();
	private long _lastViewTime = 0;
	private long _watchingUntil = 0;
	private long _highPostRateUntil = 0;
	private long _latestExpireTime = 0;
	private GVector<String> _pendingCompletions = new GVector<String>();
	private boolean _preSyncEventsEnabled = true;
	private boolean _cancellationTimerEnabled = false;
	private int _cancellationTimeout = 60000;
	private int _expirationMode = 0;
	private boolean _initialHighPostRateEnabled = true;
	private Comparator<GTicket> _ticketComparator = new TicketOrderComparator();
	private boolean _orderPending = false;
	private GBrirotoPrivate _briroto;
	private GServerPost _serverPost;
	private GTicketProtocol _ticketProtocol;
	private GConfigPrivate _config;
	private GCorrectedTime _correctedTime;
	private GSharedPreferences _prefs;
	private XoaManager _ticketListener;
}
