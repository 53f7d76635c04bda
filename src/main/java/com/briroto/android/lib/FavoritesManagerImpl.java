/*
 * Keeps the user's favorite tickets and one draft ticket as a blob of tagged entries plus a log of
 * pending add, remove and move operations. Each change builds an operation with a tag and an
 * increasing op_index, appends it to _operations, applies it to _blob, then pushOperations
 * rebuilds the _favorites list from the blob and sends the blob with the last op_index to the
 * server, and save writes everything to the synced cache file. load must run before any accessor,
 * and start before any change that has operations to send, since pushing uses _briroto. Data is
 * read lazily on first access, and server replies come back through updateFavorites, which rebases
 * pending operations onto the server's blob.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class FavoritesManagerImpl implements GFavoritesManagerPrivate
{
	//-----------------------------------------------------------------
	// Data fields
	//-----------------------------------------------------------------

	/** Sync status and pending operations, always updated. */
	private CacheIndexFile _synced = new CacheIndexFile();
	/** Legacy local cache of favorites and draft, migrated on first load. */
	private CacheIndexFile _cached = new CacheIndexFile();
	/** Implementation of our listener management. */
	private CommonSink _sink = new CommonSink(Helpers.staticString("FavoritesManager"));
	/** Parent Briroto object. */
	private GBrirotoPrivate _briroto;

	/** ContextHolder used for storage. */
	private GContextHolder _contextHolder;
	/** Key we should use for storing / discovering data. */
	private String _storageKey;

	/** Current blob, empty until initialize / loadSync. */
	private GPrimitive _blob;
	/** Currently-accepted blob version, empty until initialize / loadSync. */
	private String _syncVersion;
	/** Pending operations to perform, empty until initialize / loadSync. */
	private GPrimitive _operations;
	/** Next operation to assign a sequence to, 0 until initialize / loadSync. */
	private long _nextOperation = 0;

	/** Current draft favorite, null until initialize / loadSync. */
	private GTicket _draft;
	/** Favorites synced with the server, null until initialize / loadSync. */
	private GVector<GTicket> _favorites;

	//-----------------------------------------------------------------
	// Safe creation and destruction
	//-----------------------------------------------------------------

	public FavoritesManagerImpl()
	{
	}

	/**
	 * Builds the file name the same way load does for the synced file, so this removes what load
	 * would open for the same storage key; in-memory state is not touched.
	 */
	public static void deleteSyncedFile(GDirectory directory, String storageKey)
	{
		String fileName = CacheIndexFile.buildFileName(
				storageKey, Helpers.staticString("favorites_synced_v2"));
		directory.deleteFile(fileName);
	}

	//-----------------------------------------------------------------
	// Draft management
	//-----------------------------------------------------------------

	@Override
	public void setDraft(GTicket draft)
	{
		// A null _favorites is the "not loaded yet" marker; ensureLoaded ends in rebuildFavorites,
		// which always assigns it.
		if (_favorites == null) {
			ensureLoaded();
		}
		// The draft is kept locally only: save persists it, but no operation is created or pushed
		// for it.
		_draft = draft;
		save();
	}

	@Override
	public GTicket getDraft()
	{
		if (_favorites == null) {
			ensureLoaded();
		}
		// May be null when no draft was ever set or stored.
		return _draft;
	}

	//-----------------------------------------------------------------
	// Favorite management
	//-----------------------------------------------------------------

	@Override
	public GArray<GTicket> getFavorites()
	{
		if (_favorites == null) {
			ensureLoaded();
		}
		// Each rebuild assigns a new vector, so a reference returned here does not reflect later
		// changes; callers should fetch again after a change event.
		return _favorites;
	}

	@Override
	public void addFavorite(GTicket ticket)
	{
		// A null ticket is ignored without an event.
		if ((ticket == null)) {
			return;
		}

		// Ensure we've been initialized
		if (_favorites == null) {
			ensureLoaded();
		}

		// Acquire the next tag
		long nextTag = _blob.getLong(Helpers.staticString("next_tag"));
		// Tags come from the blob's next_tag, which ensureBlob starts at 1; for example next_tag 5
		// gives this ticket tag 5 and stores 6.
		_blob.put(Helpers.staticString("next_tag"), nextTag + 1);

		// The add operation inserts at index 0, so a new favorite always appears first in the
		// list.
		appendOperation(addOperation(nextTag, encodeTicket((GTicketPrivate)ticket)));
		dispatchChange();
	}

	@Override
	public GTicket findMatch(GTicket ticket)
	{
		// Returns the first stored favorite that isEqual to the given ticket, not the argument
		// itself.
		if ((ticket == null)) {
			return null;
		}

		// Ensure we've been initialized
		if (_favorites == null) {
			ensureLoaded();
		}
		int count = _favorites.length();
		for (int i = 0; i < count; ++i) {
			GTicket favorite = _favorites.elementAt(i);
			if (favorite.isEqual(ticket)) return favorite;
		}
		return null;
	}

	@Override
	public boolean hasFavorite(GTicket ticket)
	{
		return (findMatch(ticket) != null);
	}

	@Override
	public void removeFavorite(int index)
	{
		// Ensure we've been initialized
		if (_favorites == null) {
			ensureLoaded();
		}

		// removeAt returns false when the blob entry at that position has no tag, and then no
		// event is sent.
		if (index >= _favorites.length() || !removeAt(index)) {
			return;
		}
		dispatchChange();
	}

	@Override
	public void removeFavorite(GTicket ticket)
	{
		if (ticket == null) {
			return;
		}

		// Ensure we've been initialized
		if (_favorites == null) {
			ensureLoaded();
		}

		boolean dirty = false;
		// Goes from the end because each removeAt rebuilds _favorites without the removed entry;
		// only entries after it shift, so the lower indices still to be visited stay valid.
		for (int i = _favorites.size() - 1; i >= 0; --i) {
			GTicket favorite = _favorites.elementAt(i);
			if (favorite.isEqual(ticket)) {
				// Collects across all matches so duplicates are all removed but listeners get a
				// single change event.
				dirty |= removeAt(i);
			}
		}
		if (dirty) {
			dispatchChange();
		}
	}

	@Override
	public void moveFavorite(int from, int to)
	{
		// Ensure we've been initialized
		if (_favorites == null) {
			ensureLoaded();
		}
		int count = _favorites.length();
		if (count < 2 || from >= count || to >= count || from == to) {
			// Empty list of favorites can't have moves.
			// Positions outside the list cannot be used.
			// We cannot move something to its current position.
			return;
		}

		// The tag is read from the blob, whose order matches _favorites; the move removes the
		// entry and reinserts it at "to", e.g. [A,B,C] moving 0 to 2 gives [B,C] then [B,C,A].
		long tag = getTagAt(from);
		if (tag < 0) return;
		appendOperation(moveOperation(tag, to));
		dispatchChange();
	}

	@Override
	public void updateFavorite(GTicket ticket, int index)
	{
		// Replaces by adding the new ticket at the front, moving it to the index and removing the
		// old entry, which the move pushed one place down.
		if (ticket == null) {
			return;
		}

		// Ensure we've been initialized
		if (_favorites == null) {
			ensureLoaded();
		}

		// Acquire the next tag
		long nextTag = _blob.getLong(Helpers.staticString("next_tag"));
		_blob.put(Helpers.staticString("next_tag"), nextTag + 1);

		// Example with [A,B,C] and index 1: the add gives [X,A,B,C], the move gives [A,X,B,C], and
		// removeAt(2) drops B for [A,X,C]; each step is saved and pushed, but only one event is
		// dispatched.
		appendOperation(addOperation(nextTag, encodeTicket((GTicketPrivate)ticket)));
		appendOperation(moveOperation(nextTag, index));
		removeAt(index + 1);
		dispatchChange();
	}

	@Override
	public void updateFavorites(GPrimitive blob, String version, long followThroughOperationIndex)
	{
		// Merging first means the push below sends the server blob with only the still-pending
		// operations replayed on it.
		mergeServerState(blob, version, followThroughOperationIndex);
		pushOperations();
		save();
		dispatchChange();
	}

	@Override
	public void checkFavoritesVersion(String version)
	{
		if (_favorites == null) {
			ensureLoaded();
		}

		// Any difference from the accepted version means local data is behind, so the full
		// favorites are requested again.
		if (!Helpers.safeEquals(version, _syncVersion)) {
			// All our current data is STALE, refresh from the server
			_briroto.getServerPost().invokeEndpoint(new FavoritesRequest(_briroto), false, true);
		}
	}

	//-----------------------------------------------------------------
	// GFavoritesManagerPrivate
	//-----------------------------------------------------------------

	@Override
	public void load(GContextHolder contextHolder, String storageKey)
	{
		// Only opens the two cache files; their contents are read later by ensureLoaded on first
		// access.
		_contextHolder = contextHolder;
		_storageKey = storageKey;

		_synced.open(_contextHolder, _storageKey, null, Helpers.staticString("favorites_synced_v2"));
		_cached.open(_contextHolder, _storageKey, null, Helpers.staticString("favorites_v2"));
	}

	@Override
	public void start(GBriroto briroto)
	{
		// Stored as the private interface because pushing and event posting need getServerPost and
		// the host reference.
		_briroto = (GBrirotoPrivate)briroto;
	}

	@Override
	public void stop()
	{
		// In-memory favorites, blob and pending operations stay as they are; only the files are
		// closed and the host released.
		_synced.stop();
		_cached.stop();

		// Release SDK reference
		_briroto = null;
	}

	//-----------------------------------------------------------------
	// Internal management
	//-----------------------------------------------------------------

	private boolean removeAt(int index)
	{
		// Acquire the tag
		long tag = getTagAt(index);
		// getTagAt returns -1 when the position has no entry or the entry has no tag, and then
		// nothing is recorded.
		if (tag < 0) return false;
		appendOperation(removeOperation(tag));
		return true;
	}

	private void save() {
		// Write out to disk
		GPrimitive root = new Primitive(2);
		if (_blob != null) {
			root.put(Helpers.staticString("blob"), _blob);
			root.put(Helpers.staticString("blob_version"), _syncVersion);
		}
		if (_operations != null) {
			root.put(Helpers.staticString("operations"), _operations);
			root.put(Helpers.staticString("next_operation"), _nextOperation);
		}
		if (_draft != null) {
			// The draft is stored in the same encoded form as blob entries so decodeTicket can
			// read it back.
			GPrimitive draftData = encodeTicket((GTicketPrivate)_draft);
			root.put(Helpers.staticString("draft"), draftData);
		}
		_synced.save(root);
	}

	private void ensureLoaded()
	{
		// The synced file takes priority; once it exists the legacy cache is deleted, so migration
		// can happen at most once per storage key.
		if (_synced.hasData()) {
			if (_cached.hasData()) {
				// Remove the cache entry, we shouldn't need it anymore
				_cached.remove();
			}

			// Read from disk
			GPrimitive root = _synced.load();
			_blob = root.get(Helpers.staticString("blob"));
			_syncVersion = root.getString(Helpers.staticString("blob_version"));
			_operations = root.get(Helpers.staticString("operations"));
			_nextOperation = root.getLong(Helpers.staticString("next_operation"));
			GPrimitive draftData = root.get(Helpers.staticString("draft"));
			if (draftData != null) {
				_draft = decodeTicket(draftData);
			}
		} else {
			// With no synced file, start with an empty operation log; migrateLegacy turns legacy
			// favorites into add operations, and saving right away keeps them from being migrated
			// again.
			_operations = new Primitive(1);
			if (_cached.hasData()) {
				// Unsynced version yet saved locally, upgrade upon startup
				migrateLegacy();
				save();
			}
		}
		// Always rebuilds _favorites, which ends the lazy-load state, and re-sends any pending
		// operations found on disk.
		pushOperations();
	}

	private void appendOperation(GPrimitive operation) {
		// Order matters: the operation is logged, applied to the local blob, the list rebuilt and
		// pushed, and only then persisted, so the file always has the log that produced the saved
		// blob.
		_operations.put(operation);
		applyOperation(_blob, operation);

		pushOperations();
		save();
	}

	private void migrateLegacy()
	{
		// Legacy data uses "dr" for the draft and "favs" for the favorites array.
		GPrimitive legacy = _cached.load();
		if (legacy == null) {
			return;
		}

		GPrimitive draftPrimitive = legacy.get(Helpers.staticString("dr"));
		if (draftPrimitive != null) {
			GTicketPrivate ticket = new TicketImpl(false);
			ticket.decode(draftPrimitive);
			_draft = ticket;
		}

		GPrimitive favoritesArray = legacy.get(Helpers.staticString("favs"));
		if (favoritesArray == null) {
			return;
		}

		ensureBlob();
		long nextTag = _blob.getLong(Helpers.staticString("next_tag"));

		// Legacy favorites are migrated in reverse order (n-1..0)
		for (int i = favoritesArray.size() - 1; i >= 0; --i) {
			GPrimitive ticketData = favoritesArray.get(i);
			GTicketPrivate ticket = new TicketImpl(false);
			ticket.decode(ticketData);

			GPrimitive encoded = encodeTicket(ticket);
			GPrimitive operation = addOperation(nextTag, encoded);
			_operations.put(operation);
			applyOperation(_blob, operation);

			nextTag += 1;
		}
		// next_tag is written once after the loop, past every tag used here.
		_blob.put(Helpers.staticString("next_tag"), nextTag);
		pushOperations();
	}

	private static GPrimitive encodeTicket(GTicketPrivate ticket)
	{
		// Optional fields are left out when null, and invites carry their request ticket encoded
		// the same way, so the structure can nest; keys must match decodeTicket.
		GPrimitive ticketData = new Primitive(2);
		ticketData.put(Helpers.staticString("duration"), ticket.getDuration());

		String msg = ticket.getMessage();
		if (msg != null) {
			ticketData.put(Helpers.staticString("message"), msg);
		}

		String name = ticket.getName();
		if (name != null) {
			ticketData.put(Helpers.staticString("name"), name);
		}

		GPlacePrivate destination = (GPlacePrivate)ticket.getDestination();
		if (destination != null) {
			GPrimitive destinationData = new Primitive(2);
			destinationData.put(Helpers.staticString("lat"), destination.getLatitude());
			destinationData.put(Helpers.staticString("lng"), destination.getLongitude());
			name = destination.getName();
			if (name != null) {
				destinationData.put(Helpers.staticString("name"), name);
			}
			ticketData.put(Helpers.staticString("destination"), destinationData);
		}

		GArray<GInvite> invites = ticket.getInvites();
		int addressCount = invites.length();
		if (addressCount > 0) {
			String kType = Helpers.staticString("type");
			String kSubtype = Helpers.staticString("subtype");
			String kName = Helpers.staticString("name");
			String kAddress = Helpers.staticString("address");
			String kReference = Helpers.staticString("reference");
			String kVisibility = Helpers.staticString("visibility");
			String kRequest = Helpers.staticString("request");

			GPrimitive addresses = new Primitive(1);
			for (int i = 0; i < addressCount; ++i) {
				GInvitePrivate invite = (GInvitePrivate)invites.at(i);
				GPrimitive element = new Primitive(2);

				element.put(kType, InviteImpl.getTypeName(invite.getType()));

				String v = invite.getSubtype();
				if (v != null) {
					element.put(kSubtype, v);
				}
				v = invite.getName();
				if (v != null) {
					element.put(kName, v);
				}
				v = invite.getAddress();
				if (v != null) {
					element.put(kAddress, v);
				}
				element.put(kVisibility, invite.isVisible());
				v = invite.getReference();
				if (v != null) {
					element.put(kReference, v);
				}
				GTicketPrivate invited = (GTicketPrivate)invite.getRequestTicket();
				if (invited != null) {
					element.put(kRequest, encodeTicket(invited));
				}

				addresses.put(element);
			}
			ticketData.put(Helpers.staticString("invites"), addresses);
		}

		return ticketData;
	}

	private static GTicketPrivate decodeTicket(GPrimitive ticketData)
	{
		GTicketPrivate ticket = new TicketImpl(false);
		// The duration is stored as a long and narrowed back to int here.
		ticket.setDuration((int)ticketData.getLong(Helpers.staticString("duration")));
		ticket.setMessage(ticketData.getString(Helpers.staticString("message")));
		ticket.setName(ticketData.getString(Helpers.staticString("name")));
		GPrimitive destinationData = ticketData.get(Helpers.staticString("destination"));
		if (destinationData != null) {
			GPlacePrivate destination = new PlaceData(
					destinationData.getDouble(Helpers.staticString("lat")),
					destinationData.getDouble(Helpers.staticString("lng")),
					destinationData.getString(Helpers.staticString("name")));
			ticket.setDestination(destination);
		}

		GPrimitive invites = ticketData.get(Helpers.staticString("invites"));
		if (invites != null) {
			String kType = Helpers.staticString("type");
			String kSubtype = Helpers.staticString("subtype");
			String kName = Helpers.staticString("name");
			String kAddress = Helpers.staticString("address");
			String kReference = Helpers.staticString("reference");
			String kVisibility = Helpers.staticString("visibility");
			String kRequest = Helpers.staticString("request");

			int count = invites.size();
			for (int i = 0; i < count; ++i) {
				GPrimitive element = invites.get(i);
				GInvitePrivate invite = new InviteImpl();

				invite.setType(InviteImpl.parseType(element.getString(kType)));
				invite.setSubtype(element.getString(kSubtype));
				invite.setName(element.getString(kName));
				invite.setAddress(element.getString(kAddress));
				invite.setVisible(element.getBool(kVisibility));
				invite.setReference(element.getString(kReference));
				GPrimitive invited = element.get(kRequest);
				if (invited != null) {
					// Decodes nested request tickets recursively, mirroring encodeTicket.
					invite.setRequestTicket(decodeTicket(invited));
				}

				ticket.addInviteCore(invite);
			}
		}

		return ticket;
	}

	private void ensureBlob()
	{
		// Insert base level structures, even if not present
		if (_blob == null) {
			_blob = new Primitive(2);
		}

		String key = Helpers.staticString("favorites");
		if (!_blob.hasKey(key)) {
			GPrimitive favorites = new Primitive(1);
			_blob.put(key, favorites);
		}

		key = Helpers.staticString("next_tag");
		if (!_blob.hasKey(key)) {
			_blob.put(key, 1L);
		}
	}

	private void rebuildFavorites()
	{
		// A new vector is built on every call from the blob entries; the stored tag field is not
		// read by decodeTicket.
		_favorites = new GVector<GTicket>();

		// Acquire server version
		ensureBlob();
		GPrimitive blobFavorites = _blob.get(Helpers.staticString("favorites"));

		// Load out of primitive representation

		for (int i = 0; i < blobFavorites.size(); ++i) {
			GPrimitive ticketData = blobFavorites.get(i);
			GTicketPrivate ticket = decodeTicket(ticketData);
			_favorites.addElement(ticket);
		}
	}

	private void pushOperations() {
		rebuildFavorites();

		// The list is rebuilt even when nothing is pending, so callers can rely on _favorites
		// after any push.
		if ((_operations == null) || (_operations.size() == 0)) {
			// Nothing to send over
			return;
		}

		// op_index values are assigned in increasing order and the log keeps that order, so the
		// last entry holds the highest index to report.
		GPrimitive lastOperation = _operations.get(_operations.size() - 1);
		long lastIndex = lastOperation.getLong(Helpers.staticString("op_index"));
		_briroto.getServerPost().invokeEndpoint(
				new FavoritesUpdateEndpoint(_briroto, _blob.clone(), _syncVersion, lastIndex),
				false, true);
	}

	private static void applyOperation(GPrimitive blob, GPrimitive operation)
	{
		// An unknown action changes nothing, and remove or move with a tag not found in the blob
		// is also a no-op.
		String action = operation.getString(Helpers.staticString("action"));
		GPrimitive favorites = blob.get(Helpers.staticString("favorites"));
		if (action.equals("add")) {
			String kTicket = Helpers.staticString("ticket");
			String kTag = Helpers.staticString("tag");
			GPrimitive newTicket = operation.get(kTicket);
			// The tag is copied into the stored ticket so later remove and move operations and
			// getTagAt can find the entry.
			newTicket.put(kTag, operation.getLong(kTag));
			favorites.insert(0, newTicket);
		} else if (action.equals("remove")) {
			String kTag = Helpers.staticString("tag");
			long tag = operation.getLong(kTag);
			int count = favorites.size();
			for (int i = 0; i < count; ++i) {
				GPrimitive element = favorites.get(i);
				if (tag == element.getLong(kTag)) {
					favorites.remove(i);
					break;
				}
			}
		} else if (action.equals("move")) {
			String kTag = Helpers.staticString("tag");
			long tag = operation.getLong(kTag);
			String kTarget = Helpers.staticString("location");
			int count = favorites.size();
			for (int i = 0; i < count; ++i) {
				GPrimitive element = favorites.get(i);
				if (tag == element.getLong(kTag)) {
					favorites.remove(i);
					// The target position is taken as it stands after removal, as in [A,B,C] with
					// A moved to 2 giving [B,C,A].
					favorites.insert((int)operation.getLong(kTarget), element);
					break;
				}
			}
		}
	}

	/**
	 * Merge pending operations onto a given version.  The given version
	 * is expected to contain all operations up till the given target
	 * operation index.
	 *
	 * @param blob Representation of current state on server.
	 * @param version Version number of the current state.
	 * @param targetVersion Last operation index already contained in this version.
	 */
	private void mergeServerState(GPrimitive blob, String version, long targetVersion) {
		final String kTag = Helpers.staticString("tag");
		final String kNextTag = Helpers.staticString("next_tag");
		final String kOpIndex = Helpers.staticString("op_index");
		final String kAction = Helpers.staticString("action");

		// Pending adds were tagged from the local counter, so their tags are shifted to start at
		// the server's next_tag to avoid colliding with entries the server created.
		long baseTag = blob.getLong(kNextTag);
		long offset = -1;
		GPrimitive remaining = new Primitive(1);
		long nextTag = baseTag;
		for (int i = 0; i < _operations.size(); ++i) {
			GPrimitive operation = _operations.get(i);
			// Operations up to the given index are already part of the server blob and are dropped
			// from the log.
			if (operation.getLong(kOpIndex) <= targetVersion) {
				continue;
			}

			long remappedTag = operation.getLong(kTag);

			// Determine if we need to shift this operation
			if (offset < 0 && operation.getString(kAction).equals("add")) {
				// Found our first pending add, establish offset
				offset = remappedTag;
			}

			// Example: server next_tag 10, pending adds tagged 4 and 5 and a remove of 5 give
			// offset 4, so the tags become 10, 11 and 11, and next_tag ends at 12.
			if (offset >= 0 && remappedTag >= offset) {
				// Remap to value appended to our resulting state
				remappedTag -= offset;
				remappedTag += baseTag;

				// Update next tag so we don't reuse this value
				if (remappedTag >= nextTag) {
					nextTag = remappedTag + 1;
				}

				// The stored operation is updated in place, so the remapped tags are what later
				// pushes and saves carry.
				operation.put(kTag, remappedTag);
			}
			remaining.put(operation);
			applyOperation(blob, operation);
		}
		// The server blob becomes the local blob with the remaining operations already applied to
		// it, and its version becomes the accepted one.
		_operations = remaining;
		_blob = blob;
		_blob.put(kNextTag, nextTag);
		_syncVersion = version;
	}

	private long getTagAt(int index)
	{
		String kTag = Helpers.staticString("tag");
		// Acquire the tag
		GPrimitive blobFavorites = _blob.get(Helpers.staticString("favorites"));
		// Returns -1 for a missing favorites array, a missing entry or an entry without a tag.
		GPrimitive oldPrimitive = (blobFavorites != null) ? blobFavorites.get(index) : null;
		return (oldPrimitive != null && oldPrimitive.hasKey(kTag)) ? oldPrimitive.getLong(kTag) : -1;
	}

	private GPrimitive addOperation(long tag, GPrimitive encodedTicket)
	{
		GPrimitive operation = new Primitive(2);
		operation.put(Helpers.staticString("action"), Helpers.staticString("add"));
		operation.put(Helpers.staticString("tag"), tag);
		operation.put(Helpers.staticString("ticket"), encodedTicket);
		// Every operation builder consumes one op_index; save persists the counter so indices keep
		// increasing across restarts.
		operation.put(Helpers.staticString("op_index"), _nextOperation++);
		return operation;
	}

	private GPrimitive removeOperation(long tag)
	{
		GPrimitive removeOperation = new Primitive(2);
		removeOperation.put(Helpers.staticString("action"), Helpers.staticString("remove"));
		removeOperation.put(Helpers.staticString("tag"), tag);
		removeOperation.put(Helpers.staticString("op_index"), _nextOperation++);
		return removeOperation;
	}

	private GPrimitive moveOperation(long tag, int location)
	{
		GPrimitive moveOperation = new Primitive(2);
		moveOperation.put(Helpers.staticString("action"), Helpers.staticString("move"));
		moveOperation.put(Helpers.staticString("tag"), tag);
		moveOperation.put(Helpers.staticString("location"), location);
		moveOperation.put(Helpers.staticString("op_index"), _nextOperation++);
		return moveOperation;
	}

	//-----------------------------------------------------------------
	// Event handling
	//-----------------------------------------------------------------

	private void dispatchChange()
	{
		// If attached to a Briroto, dispatch change notification
		if(_briroto != null)
		{
			// Nothing is posted while detached from a host, so changes made before start or after
			// stop raise no event.
			ListenerEvent.postEvent(_briroto, Helpers.wrapThis(this), BrirotoEvents.LISTENER_FAVORITES, BrirotoEvents.FAVORITES_CHANGED, null);
		}
	}

	@Override
	public boolean addListener(GEventListener listener)
	{
		// Listener and context handling is delegated to _sink, which was named "FavoritesManager"
		// when created.
		return _sink.addListener(listener);
	}

	@Override
	public boolean removeListener(GEventListener listener)
	{
		return _sink.removeListener(listener);
	}

	@Override
	public GArray<GEventListener> getListeners()
	{
		return _sink.getListeners();
	}

	@Override
	public void eventsOccurred(GBriroto briroto, int events, int code, Object ex)
	{
		// Passes the wrapped form of this object as the event source, the same form dispatchChange
		// posts with.
		_sink.eventsOccurred(Helpers.wrapThis(this), briroto, events, code, ex);
	}

	//-----------------------------------------------------------------
	// Utility
	//-----------------------------------------------------------------

	@Override
	public boolean hasContext(long id)
	{
		// Context storage lives in _sink, so ids set here are also visible through getContext and
		// getContextKeys.
		return _sink.hasContext(id);
	}

	@Override
	public void associateContext(long id, Object data)
	{
		_sink.associateContext(id,data);
	}

	@Override
	public Object getContext(long id)
	{
		return _sink.getContext(id);
	}

	@Override
	public void clearContext(long id)
	{
		_sink.clearContext(id);
	}

	@Override
	public Enumeration<Long> getContextKeys()
	{
		return _sink.getContextKeys();
	}

	@Override
	public void deriveContext(GEventSink parent)
	{
		_sink.deriveContext(parent);
	}
}
