/*
 * Parses push notification payloads, turns them into actions and events, and defers data refreshes
 * that cannot run yet. handle decodes the JSON message and dispatches on its type string to a
 * helper that may act on the running instance. It then posts one event whose code is a distinct
 * bit for each type, with the helper's result as the extra argument. Refresh requests either run
 * at once through applySync or are OR-ed into a bit mask kept in shared preferences. start and
 * setActive(true) take that mask and apply it. Listener and context calls are delegated to an
 * internal CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/*package*/ class NotificationCenterImpl implements GNotificationCenter
{
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // The instance must be stored before applySync runs, because applySync uses it without a
        // null check.
        _briroto = briroto;

        // The stored mask is reset to 0 before the flags are applied, so a deferred refresh is
        // taken only once.
        int sync_flags = takePendingSyncFlags();
        applySync(sync_flags);
    }

    @Override
    public void stop()
    {
        // Once the instance is cleared, handle still parses payloads, but the helpers skip work
        // that needs it, and sync defers its flags to preferences.
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Going inactive does nothing. Becoming active applies the deferred refreshes, which
        // assumes start has already stored the instance.
        if (active)
        {
            int sync_flags = takePendingSyncFlags();
            applySync(sync_flags);
        }
    }

    @Override
    public void handle(String payload)
    {
        handle(payload, null);
    }

    @Override
    public void handle(String message, String encoded)
    {
        // Empty messages, unparsable JSON and payloads without a type are dropped without posting
        // any event.
        if (Helpers.isEmpty(message))
        {
            return;
        }

        GPrimitive payload = JsonSerializer.toPrimitive(message);
        if (payload == null)
        {
            return;
        }

        String type = payload.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(type))
        {
            return;
        }

        // flags stays 0, and no event is posted, for an unknown type, for n_group, or when the
        // helper returns null. Example: n_refresh with flags "user,history" posts code 16 with
        // extra Long 3.
        int flags = 0;
        Object extra = null;

        if (type.equals("n_invite"))
        {
            String code = handleInvite(payload, message, encoded);
            if (null != code)
            {
                flags = 1;
                extra = code;
            }
        }
        else if (type.equals("n_group"))
        {

        }
        else if (type.equals("n_viewer"))
        {
            // n_viewer always posts code 4 with a null extra, even when refreshAndPost returns
            // early.
            refreshAndPost();
            flags = 4;
        }
        else if (type.equals("n_data_value"))
        {
            GUserMessage user_msg = parseUserMessage(payload);
            if (null != user_msg)
            {
                flags = 8;
                extra = user_msg;
            }
        }
        else if (type.equals("n_refresh"))
        {
            Long sync_flags = parseSyncFlags(payload);
            if (null != sync_flags)
            {
                flags = 16;
                extra = sync_flags;
            }
        }
        else if (type.equals("n_echo"))
        {
            String data = handleEcho(payload);
            if (null != data)
            {
                flags = 32;
                extra = data;
            }
        }
        else if (type.equals("n_sync"))
        {
            GPrimitive sync_info = handleFavorites(payload);
            if (null != sync_info)
            {
                flags = 64;
                extra = sync_info;
            }
        }

        if (0 != flags)
        {
            // Posted through this center's own sink, passing the stored instance even when it is
            // null.
            eventsOccurred(_briroto, 65542, flags, extra);
        }
    }

    /**
     * Returns the code whenever it is non-empty, even if no instance is available to decode it.
     * With an instance, an InviteImpl holding the raw message as text and the encoded form as
     * address is handed to decodeInvite along with the code.
     */
    private String handleInvite(GPrimitive payload, String message, String encoded)
    {
        String request = null;

        // NOTE:  Handling an Invite
        String code = payload.getString(Helpers.staticString("code"));
        if (!Helpers.isEmpty(code))
        {
            request = code;

            if (_briroto != null)
            {
                GInvitePrivate invite = new InviteImpl(6, null, null, null);
                invite.setText(message);
                invite.setAddress(encoded);

                _briroto.decodeInvite(code, 1, invite);
            }
        }

        return request;
    }

    /**
     * Neither the invite refresh nor the post runs unless the instance exists and okToPost returns
     * true.
     */
    private void refreshAndPost()
    {
        // If Briroto is ready, perform a data refresh and post outstanding requests
        if (_briroto == null || !_briroto.okToPost())
        {
            return;
        }

        // Invites are only refreshed here while not active.
        if (!_briroto.isActive())
        {
            _briroto.getTicketProtocol().refreshInvites();
        }

        GServerPost server_post = _briroto.getServerPost();
        // Outstanding posts are sent even when the invite refresh above was skipped because the
        // instance is active.
        server_post.doPost();
    }

	/**
	 * Expects a payload shaped like {id, data: {t, pid, n, v}}. Returns null when id is empty,
	 * data is missing, t is 0, or n or v is null; pid is not checked.
	 */
	private GUserMessage parseUserMessage(GPrimitive payload)
	{
        // Parse user key-value message
        String user_id = payload.getString(Helpers.staticString("id"));
        GPrimitive data = payload.get(Helpers.staticString("data"));

        if(Helpers.isEmpty(user_id) || data == null)
        {
            return null;
        }

        long timestamp = data.getLong(Helpers.staticString("t"));
        long pid = data.getLong(Helpers.staticString("pid"));
        String name = data.getString(Helpers.staticString("n"));
        GPrimitive value = data.get(Helpers.staticString("v"));

        if((0 == timestamp) || (name == null) || (value == null))
        {
            return null;
        }

        DataRow row = new DataRow(timestamp, pid, name, value);

        // With an instance, the user comes from the user manager's cache lookup, and a null result
        // drops the message. Without one, a bare UserImpl carrying only the id is used and nothing
        // is broadcast.
        if(_briroto != null)
        {
            GUserManagerPrivate user_manager = (GUserManagerPrivate)_briroto.getUserManager();
            GUserPrivate user = user_manager.extractFromCache(user_id, true);

            if(user==null)
            {
                return null;
            }

            GUserMessage user_msg = new UserMessageImpl(user, row);
            // The message reaches the instance's listeners here and, through handle, this center's
            // listeners too.
            _briroto.eventsOccurred(_briroto, 65538, 4096, user_msg);
                
            return user_msg;
        }
        else
        {
            GUserPrivate user = new UserImpl();
            user.setId(user_id);

            return new UserMessageImpl(user, row);
        }
	}

    /**
     * Example: "user,linked_accounts" gives 1|4 = 5. Repeated or unknown names add nothing, and a
     * string with no known name returns null without calling sync.
     */
    private Long parseSyncFlags(GPrimitive payload)
    {
        String flags_str = payload.getString(Helpers.staticString("flags"));
        if (Helpers.isEmpty(flags_str))
        {
            return null;
        }

        int flags = 0;

        GVector<String> parts = Helpers.split(flags_str, ",");
        int count = parts.size();

        for (int i=0; i<count; ++i)
        {
            String part = parts.elementAt(i);
            if (part.equals("user"))
            {
                flags |= 1;
            }
            else if (part.equals("history"))
            {
                flags |= 2;
            }
            else if (part.equals("linked_accounts"))
            {
                flags |= 4;
            }
        }

        if (0 == flags)
        {
            return null;
        }

        // The refresh is requested before returning, so the posted event reports flags that have
        // already been applied or deferred.
        sync(flags);

        return Long.valueOf(flags);
    }

    private String handleEcho(GPrimitive payload)
    {
        String data = payload.getString(Helpers.staticString("data"));
        if (Helpers.isEmpty(data))
        {
            return null;
        }

        // The data is returned, and so reported in the event, even when no echo request is sent.
        if (_briroto != null && _briroto.isStarted() && _briroto.isPushEchoingEbabled())
        {
            EchoRequest request = new EchoRequest(_briroto, data);
            GServerPost post = _briroto.getServerPost();
            post.invokeEndpoint(request, true);
        }

        return data;
    }

    /**
     * Returns the whole payload, which handle has already checked is non-null, so n_sync posts
     * code 64 even when favorites is empty.
     */
    private GPrimitive handleFavorites(GPrimitive payload)
    {
        String favorites = payload.getString(Helpers.staticString("favorites"));
        if (!Helpers.isEmpty(favorites))
        {
            if (_briroto != null && _briroto.isStarted())
            {
                GFavoritesManagerPrivate favorites_manager = (GFavoritesManagerPrivate)_briroto.getFavoritesManager();
                favorites_manager.checkFavoritesVersion(favorites);
            }
            else
            {
                // Without a started instance, the request is deferred as pending bit 1, which
                // applySync handles as a self-user refresh.
                addPendingSync(1);
            }
        }

        return payload;
    }

    @Override
    public void sync(int flags)
    {
        // Runs now only when the instance is started and one of these holds: a forced refresh is
        // configured, the instance is active, or a history entry is active. Otherwise the bits
        // wait in preferences for start or setActive(true).
        if (_briroto != null && _briroto.isStarted() &&
            (_briroto.getConfigPrivate().shouldForceRefresh() || _briroto.isActive() || _briroto.getHistoryManager().anyActive(false)))
        {
            applySync(flags);
        }
        else
        {
            addPendingSync(flags);
        }
    }

    @Override
    public void skipSync(int flags)
    {
        // Clears only the given bits from the pending mask; for example, pending 7 with flags 2
        // leaves 5.
        int pending = (int)prefs.getLong(_prefs_sync, 0);
        pending &= ~flags;
        prefs.putLong(_prefs_sync, pending);
    }

    private int takePendingSyncFlags()
    {
        int pending = (int)prefs.getLong(_prefs_sync, 0);
        prefs.putLong(_prefs_sync, 0);
        return pending;
    }

    private void addPendingSync(int flags)
    {
        int pending = (int)prefs.getLong(_prefs_sync, 0);
        // OR-ing merges repeated requests: deferring 1 and then 2 stores 3, and each refresh runs
        // once when the mask is taken.
        pending |= flags;
        prefs.putLong(_prefs_sync, pending);
    }

    /**
     * Precondition: _briroto is non-null. Bit 1 refreshes the self user, bit 2 the invites, bit 4
     * the linked accounts.
     */
    private void applySync(int flags)
    {
        if ((flags & 1) != 0)
        {
            GUserManagerPrivate user_manager = (GUserManagerPrivate)_briroto.getUserManager();
            GUserPrivate self = (GUserPrivate)user_manager.getSelf();
            user_manager.refreshUser(self);
        }

        if ((flags & 2) != 0)
        {
            _briroto.getTicketProtocol().refreshInvites();
        }

        if ((flags & 4) != 0)
        {
            _briroto.getLinkedAccountsManager().refresh();
        }
    }

    /**
     * All listener and context methods delegate to the sink created in the constructor.
     */
    @Override
    public boolean addListener(GEventListener listener)
	{
		return sink.addListener(listener);
	}

	@Override
	public boolean removeListener(GEventListener listener)
	{
		return sink.removeListener(listener);
	}

	@Override
	public GArray<GEventListener> getListeners()
	{
		return sink.getListeners();
	}

	@Override
	public void eventsOccurred(GBriroto briroto, int events, int code, Object extra)
	{
		sink.eventsOccurred(briroto, events, code, extra);
	}

	@Override
	public boolean hasContext(long id)
	{
		return sink.hasContext(id);
	}

	@Override
	public void associateContext(long id, Object context)
	{
		sink.associateContext(id, context);
	}

	@Override
	public Object getContext(long id)
	{
		return sink.getContext(id);
	}

	@Override
	public void clearContext(long id)
	{
		sink.clearContext(id);
	}

	@Override
	public Enumeration<Long> getContextKeys()
	{
		return sink.getContextKeys();
	}

	@Override
	public void deriveContext(GEventSink from)
	{
		sink.deriveContext(from);
	}

    public NotificationCenterImpl(GContextHolder context_holder, String prefs_name)
    {
        // The deferred sync mask is kept in these preferences under the key below until it is
        // taken or skipped.
        prefs = HalFactory.openSharedPreferences(context_holder.getContext(), prefs_name);
        sink = new CommonSink(Helpers.staticString("Notifications"));
        _prefs_sync = Helpers.staticString("sync_flags_v2");
    }

    private GBrirotoPrivate _briroto;
    private GSharedPreferences prefs;
    private String _prefs_sync;
    private CommonSink sink;
}
