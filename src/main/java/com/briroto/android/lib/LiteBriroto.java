/*
 * Exposes a reduced client API over a GBrirotoPrivate instance. start verifies the lite
 * configuration, attaches a BrirotoLiteListener, configures and starts Briroto, then builds the
 * lite ticket list and loads the user's avatar. Most calls check _started and do nothing or return
 * a default until start succeeds. Lite listeners live in a ListenerDispatcher, and sendTicket
 * opens the send wizard through ControlsFactory, showing the intro screen only on the first send.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.ControlsFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GListenerLite;
import com.briroto.android.lite.GTicketLite;

/* package */ class LiteBriroto implements GBrirotoLite
{
    /**
     * Only wraps the instance; nothing starts until start. Listeners are dispatched through the
     * Briroto handler.
     */
    public LiteBriroto(GBriroto briroto)
    {
        _started = false;
        _initialized = false;
        _stopped = false;
        // The intro screen is on by default, so the first sendTicket shows it and records it as
        // seen.
        _introScreenEnabled = true;
        // The passed instance must implement GBrirotoPrivate, or the cast throws
        // ClassCastException.
        _briroto = (GBrirotoPrivate)briroto;
        _listeners = new ListenerDispatcher(_briroto.getHandler());
    }

    @Override
    public void start()
    {
        // only initialize once
        if (_initialized)
        {
            // _initialized is set only on a successful start and is never cleared, so start after
            // stop returns here without restarting Briroto.
            return;
        }

        // verify the lite configuration
        _briroto.getContextHolder().verifyLiteConfiguration(_briroto);

        // watch Briroto events
        _listener = new BrirotoLiteListener(Helpers.wrapThis(this));
        // Attached before Briroto starts so events raised during start reach this listener.
        _briroto.addListener(_listener);

        // set the build name to our flavor
        _briroto.setBuildName(ClientConstants.getFlavor());

        // set SMS send mode
        _briroto.setSmsSendMode(2);

        // start the Briroto library
        _briroto.start();

        // check Briroto state
        boolean started = _briroto.isStarted();
        // Ticket list, avatar load and the flags are set up only when Briroto reports it started.
        if (started)
        {
            // initialize our ticket list
            GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
            // Each full ticket from the history manager is turned into its lite ticket by
            // TicketContextConverter, which reads the context stored on the ticket.
            _tickets = new MappedArray<GTicket, GTicketLite>(tickets, new TicketContextConverter(this));

            // load user's avatar
            GUserManager userManager = _briroto.getUserManager();
            userManager.getSelf().getAvatar().load();

            // These are the only places the flags become true, so every _started check depends on
            // this branch.
            _started = true;
            _initialized = true;
        }
        else
        {
            // detach listener and mark ourselves not started
            _briroto.removeListener(_listener);
            // Both flags stay false here, so a later start runs the whole sequence again.
            _listener = null;
        }
    }

    @Override
    public void stop()
    {
        if (_started)
        {
            _started = false;
            // _stopped is never reset, so the speed sharing methods stay inert from now on.
            _stopped = true;

            // tell Briroto to stop
            _briroto.stop();

            // clear members now that we're stopped
            _tickets = null;
            // The listener is detached only after Briroto has stopped.
            _briroto.removeListener(_listener);
            _listener = null;
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // Ignored until start succeeds and after stop.
        if (_started)
        {
            _briroto.setActive(active);
        }
    }

    @Override
    public boolean isSynced()
    {
        // Reports false whenever not started, without touching the history manager.
        return (_started ? _briroto.getHistoryManager().isSynced() : false);
    }

    @Override
    public void setNickname(String nickname)
    {
        // make sure we are started and passed a valid value
        if ( ! _started || Helpers.isEmpty(nickname))
        {
            // A nickname rejected by Helpers.isEmpty leaves the current one unchanged.
            return;
        }

        // get user and set nickname
        GUserManager userManager = _briroto.getUserManager();
        userManager.getSelf().setNickname(nickname);
    }

    @Override
    public void setAvatar(GDrawable drawable)
    {
        // make sure we are started and passed a valid value
        if ( ! _started || (null == drawable))
        {
            return;
        }

        // set the avatar image
        GUserManager userManager = _briroto.getUserManager();
        userManager.getSelf().setAvatar(drawable);
    }

    @Override
    public void setAvatar(String name, int id)
    {
        // make sure we are started and passed a valid value
        if ( ! _started || Helpers.isEmpty(name))
        {
            return;
        }

        // URLs are loaded as images
        if (0 == name.indexOf("http", 0))
        {
            // Only a name that begins with "http" takes this branch; one containing it later goes
            // to the resource path. AvatarImageListener sets the avatar when the image reports
            // state 2 and detaches itself on any state other than 1.
            GImagePrivate image = (GImagePrivate)BrirotoFactory.createImage(null);
            image.setSupportedCache(0);
            image.attachCache(_briroto.getImageCache());
            image.setUrl(name);
            image.addListener(new AvatarImageListener(this));
            image.load();
        }
        else
        {
            // try to load from resources
            GUserManager userManager = _briroto.getUserManager();
            // If there is no user manager, the name is dropped.
            if (null != userManager)
            {
                // create drawable
                GDrawable drawable = CoreFactory.createDrawable(name, id);
                // When no drawable can be created from the name and id, the avatar stays as it
                // was.
                if (null != drawable)
                {
                    // grab user and set avatar
                    userManager.getSelf().setAvatar(drawable);
                }
            }
        }
    }

    @Override
    public String getNickname()
    {
        // Unlike the setters, this does not check _started and answers whenever a user manager
        // exists.
        GUserManager userManager = _briroto.getUserManager();
        return (null != userManager) ? userManager.getSelf().getNickname() : null;
    }

    @Override
    public GDrawable getAvatar()
    {
        GUserManager userManager = _briroto.getUserManager();
        return (null != userManager) ? userManager.getSelf().getAvatar().getDrawable() : null;
    }

    @Override
    public int isAvatarSet()
    {
        // Returns -1 when Briroto is not started; otherwise 2 if the avatar has a URL, else 1 when
        // history is synced and -1 when not. For example, a started instance with no avatar URL
        // and unsynced history gives -1.
        if (! _briroto.isStarted())
        {
            return -1;
        }

        // check to see if user has an avatar URL
        return (null != _briroto.getUserManager().getSelf().getAvatar().getUrl()) ? 2 : (_briroto.getHistoryManager().isSynced() ? 1 : -1);
    }

    @Override
    public void enableIntroScreen(boolean enable)
    {
        // Only stored here; sendTicket reads it to decide whether to show the intro.
        _introScreenEnabled = enable;
    }

    @Override
    public boolean isIntroScreenEnabled()
    {
        return _introScreenEnabled;
    }

    @Override
    public void allowSpeedSharing(boolean enable)
    {
        // Once stopped, the config is no longer changed.
        if ( ! _stopped)
        {
            _briroto.getConfig().allowSpeedSharing(enable);
        }
    }

    @Override
    public boolean isSharingSpeed()
    {
        return _stopped ? false : _briroto.getConfig().isSharingSpeed();
    }

    @Override
    public void setRestoreHistory(boolean restore)
    {
        // Passed straight to Briroto whatever the started state.
        _briroto.setRestoreHistory(restore);
    }

    @Override
    public boolean isHistoryRestored()
    {
        return _briroto.isHistoryRestored();
    }

    @Override
    public boolean sendTicket(GTicketLite ticket, int type)
    {
        // Stays false when not started, when the ticket already carries the context below, or when
        // the wizard reports failure.
        boolean success = false;
        if (_started)
        {
            boolean introEnabled = false;
            // The intro is marked seen before the wizard opens, so introEnabled is true only on
            // the first send while the intro screen is enabled.
            if (_introScreenEnabled && ! isIntroSeen())
            {
                markIntroSeen();
                introEnabled = true;
            }

            // send this particular ticket
            InviteTicketLite inviteTicket = (InviteTicketLite)ticket;
            // The lite ticket must be an InviteTicketLite, or the cast throws ClassCastException.
            GTicket fullTicket = inviteTicket.getTicket();
            // The wizard opens only when the full ticket has no context under this key, the same
            // key TicketContextConverter reads lite tickets from.
            if ( ! fullTicket.hasContext(281474976714753L))
            {
                TicketSendListener listener = new TicketSendListener(ticket, _briroto, fullTicket);

                // dispatch to controls factory
                success = ControlsFactory.showSendWizard(_briroto, fullTicket, introEnabled, type, listener);
            }
        }
        return success;
    }

    @Override
    public GArray<GTicketLite> getTickets()
    {
        // Null before a successful start and after stop.
        return _tickets;
    }

    @Override
    public boolean addListener(GListenerLite listener)
    {
        return _listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(GListenerLite listener)
    {
        return _listeners.removeListener(listener);
    }

    public GArray<GListenerLite> getListeners()
    {
        return _listeners.getListeners();
    }

    @Override
    public void eventsOccurred(GBrirotoLite briroto, int type, Object source, Object info)
    {
        // Lite events are handed to the dispatcher built in the constructor.
        _listeners.eventsOccurred(briroto, type, source, info);
    }

    @Override
    public void showAbout()
    {
        ControlsFactory.showAbout(Helpers.wrapThis(this), _briroto);
    }

    @Override
    public long getTime()
    {
        return _briroto.getTime();
    }

    @Override
    public String getApiVersion()
    {
        // Builds "1.0.18" from 1, '.', 0, '.' and 18; its six characters fit the initial capacity
        // of 10.
        StringBuilder builder = new StringBuilder(10);

        builder.append(1);
        builder.append('.');
        builder.append(0);
        builder.append('.');
        builder.append(18);

        return builder.toString();
    }

    public boolean isIntroSeen()
    {
        GPrimitive contents = ((GConfigPrivate)_briroto.getConfig()).getContents();
        long version = contents.getLong(ClientConstants.getIntroVersionKey());

        // Any stored version of 1 or more counts as seen.
        return (version >= 1L);
    }

    public void markIntroSeen()
    {
        GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
        GPrimitive contents = config.getContents();
        // Writes 1 under the intro version key and saves the config at once, so isIntroSeen
        // returns true from then on.
        contents.put(ClientConstants.getIntroVersionKey(), 1L);
        config.save();
    }

    /**
     * True only between a successful start and stop.
     */
    private boolean _started;
    private boolean _initialized;
    private boolean _stopped;
    private boolean _introScreenEnabled;
    private GBrirotoPrivate _briroto;
    private ListenerDispatcher _listeners;
    /**
     * The BrirotoLiteListener attached to Briroto; null before start, after a failed start and
     * after stop.
     */
    private GEventListener _listener;
    private GArray<GTicketLite> _tickets;
}
