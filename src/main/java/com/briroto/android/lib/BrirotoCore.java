/*
 * Central client object that owns the client's lifecycle and its managers. The constructor records
 * the key, prefix and base URL, builds the components that always exist and loads the stored
 * configuration. start() then starts them in a fixed order, authenticates with the server and
 * reports a platform-started event. Optional managers are created by their getters on first use,
 * and a getter starts its new manager at once when the client is already started, while start()
 * starts any that were created beforehand. Active state is reference-counted through setActive,
 * which fans out to the managers via applyActive and decides whether the server post should run;
 * location fixes, URLs, invites, push notifications and device tokens are routed from here to the
 * server post and the managers, and events go out through one shared sink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GFavoritesManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GPlaceSearchEngine;
import com.briroto.android.api.GSocialManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GServiceWrapper;
import com.briroto.android.hal.GSmsProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Managers and jobs are handed the object returned by Helpers.wrapThis(this) rather than this
 * itself.
 */
class BrirotoCore implements GBrirotoPrivate
{
    /**
     * Only records settings and builds components; nothing is started here. The defaults are SMS
     * send mode 1, ETA mode 1, a history lookback of -1 and push echoing on, and most setters
     * below only accept changes while the client is stopped.
     */
    public BrirotoCore(GContextHolder contextHolder, String baseUrl, String apiKey, String prefix)
    {
        Debug.log(Debug.INFO, "[Briroto.Briroto]");

        _apiKey = apiKey;
        _prefix = prefix;
        _active = false;
        _activeRefs = 0;
        _sharingState = false;

        _contextHolder = contextHolder;

        _smsSendMode = 1;
        _etaMode = 1;
        _restoreHistory = false;
        _historyLookback = -1L;
        _smsScraping = false;
        _accountSharing = false;
        _siblingTickets = false;
        _privateGroups = false;
        _pushEchoing = true;
        _applicationsEnabled = false;
        _started = false;
        _initialized = false;

        // GlobalSettings receives the raw base URL and key as static values, so a second instance
        // overwrites what the first one set; _baseUrl below holds the cleaned URL instead.
        GlobalSettings.baseUrl = baseUrl;
        GlobalSettings.applicationKey = _apiKey;

        Debug.init(_contextHolder);
        DiagnosticsHook.init();
        // The handler made here is only the default; setHandler can replace it until start() runs.
        _handler = HalFactory.createHandler();
        _correctedTime = new ClockImpl();
        // The sink created here lives for the whole instance; stop() removes its listeners but
        // keeps the sink.
        _eventSink = new CommonSink(Helpers.staticString("Briroto"));
        _serviceWrapper = HalFactory.createServiceWrapper();
        // The components built from here on exist from construction, so their fields are non-null;
        // stop() stops them but does not clear them.
        _config = new ConfigStore();
        _serverPost = new ServerPostController();
        _messageCenter = new MessageCenterImpl();
        _batteryManager = new BatteryManagerImpl();
        _diagnosticsManager = new DiagnosticsManagerImpl();
        _handoffManager = new HandoffManagerImpl();
        _triggersManager = new TriggersManagerImpl();

        // cleanupBaseUrl may yield null, in which case the stored configuration is not loaded
        // here.
        _baseUrl = UrlParser.cleanupBaseUrl(baseUrl);

        if (_baseUrl != null)
        {
            _config.load(_contextHolder, _prefix, _baseUrl, _apiKey);
        }
    }

    /*
     * GBriroto
     */

    /**
     * Sets the handler used by the Briroto client.  This method must be called before calling
     * {@link #start()}. Once the client has been started this property is read-only.
     *
     * @param gHandler handler to use for main thread processing
     */
    @Override
    public void setHandler(GHandler gHandler)
    {
        // A null handler is ignored, and once start() has run the handler is fixed, because the
        // handler manager and job queue are built on it at that point.
        if ((!_started) && (null != gHandler))
        {
            _handler = gHandler;
        }
    }

    /**
     * Helper method for obtaining the Briroto server corrected time.
     *
     * @return current Briroto server time calculated from device time
     */
    @Override
    public long getTime()
    {
        // Delegates to the ClockImpl built in the constructor, so it works before start() as well
        // as after stop().
        return _correctedTime.getTime();
    }

    /**
     * Returns the current handler being used by the Briroto client
     *
     * @return handler the client is using for processing
     */
    @Override
    public GHandler getHandler()
    {
        return _handler;
    }

    private boolean isConfigured(GBrirotoPrivate _this)
    {
        // Configured means both the cleaned base URL and the API key are non-empty; start() does
        // nothing otherwise.
        return !Helpers.isEmpty(_baseUrl) && !Helpers.isEmpty(_apiKey);
    }

    /**
     * Configures the Briroto object with a previously obtained account profile.
     * Must be called before {@link #start()}.
     *
     * @param gAccountProfile GPrimitive object containing the previously saved account profile
     * @return true if account is successfully set
     */
    @Override
    public boolean login(GPrimitive gAccountProfile)
    {
        // The profile is kept only before the first start and only when the configuration holds no
        // current account; otherwise false is returned and any earlier profile stays. The kept
        // profile is what getAccountProfile returns.
        boolean result = false;

        if (!_initialized && !hasUserAccount())
        {
            _accountProfile = gAccountProfile;
            result = true;
        }

        return result;
    }

    /**
     * Clears the account information associated with the current Briroto object.
     *
     * @return false if the client is started, true otherwise
     */
    @Override
    public boolean logout()
    {
        // Refused with false while started. When stopped, accounts are wiped in memory, the
        // config, user, group, history and favorites files under this prefix are deleted, and the
        // configuration is reloaded so later reads see the emptied state.
        boolean result = true;

        if (!_started)
        {
            _config.wipeAccounts();

            // Wipe the stored configuration and settings, then re-load the configuration.
            GDirectory directory = HalFactory.openDirectory(_contextHolder.getContext(), null, true);
            // If the directory cannot be opened the files stay on storage, but the in-memory wipe
            // and the reload still happen.
            if (null != directory)
            {
                ConfigStore.deleteConfigFile(directory, _prefix);
                UserManagerImpl.deleteStoredUsers(directory, _prefix);
                GroupManagerImpl.deleteGroupStore(directory, _prefix);
                TicketHistory.deleteHistory(directory, _prefix);
                FavoritesManagerImpl.deleteSyncedFile(directory, _prefix);
            }

            _config.load(_contextHolder, _prefix, _baseUrl, _apiKey);
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Starts the client and its managers
     */
    @Override
    public void start()
    {
        // _initialized is never cleared, so start() runs at most once per instance: a second call,
        // or a call after stop(), does nothing. It also does nothing while the client is not
        // configured, leaving the instance unstarted and uninitialized.
        if (!_initialized)
        {
            GBrirotoPrivate _this = Helpers.wrapThis(this);

            if (isConfigured(_this))
            {
                // Both flags are set before any component starts, so any lazy getter called during
                // the sequence below sees a started client and starts what it creates.
                _started = true;
                _initialized = true;
                _activeRefs = 0;

                // configure
                Debug.start(_this);
                // The account is read first because it is passed to the server post as its
                // starting account.
                GPrimitive account = _config.getCurrentAccount();

                // create job queue
                _handlerManager = new HandlerManagerImpl(_handler);
                _jobQueue = new JobQueueImpl(_handler);
                _jobQueue.start(2);

                _serviceWrapper.start(_this);

                // start config
                _config.start(_this);

                // start the server connection
                _serverPost.start(_this, account);

                // start the message center
                _messageCenter.start(_this);

                // start battery manager
                _batteryManager.start(_this);

                // start diagnostics manager
                _diagnosticsManager.start(_this);

                // start handoff manager
                _handoffManager.start(_this);

                // start triggers manager
                _triggersManager.start(_this);

                // start recipients manager
                if (null != _recipientsManager)
                {
                    // The optional managers in this run of blocks exist only if their getters were
                    // called before start(); any created later are started by the getter itself.
                    _recipientsManager.start(_this);
                }

                // start favorites manager
                if (null != _favoritesManager)
                {
                    _favoritesManager.start(_this);
                }

                // start messages manager
                if (null != _messagesManager)
                {
                    _messagesManager.start(_this);
                }

                // start wifi manager
                if (null != _wifiManager)
                {
                    _wifiManager.start(_this);
                }

                // start places manager
                if (null != _placesManager)
                {
                    _placesManager.start(_this);
                }

                // start ticket protocol
                if (null != _ticketProtocol)
                {
                    _ticketProtocol.start(_this);
                }

                // start pairing manager
                if (null != _pairingManager)
                {
                    _pairingManager.start(_this);
                }

                // prepare avatar uploads
                AvatarUploaderImpl.scheduleStart(_this);

                // start linked accounts manager if need to
                if (_config.areAccountsLinked())
                {
                    // Called only for its side effect: since _started is already true, the getter
                    // creates and starts the linked accounts manager.
                    getLinkedAccountsManager();
                }

                // attach diagnostics
                DiagnosticsHook.setDiagnosticsManager(_diagnosticsManager);

                // send off to server to secure our token
                _serverPost.authenticate();

                // notify all tiers we have started
                int flags = BrirotoEvents.PLATFORM_STARTED;
                // The first-launch bit is OR-ed into the same flags, so listeners get a single
                // platform event saying started and, when it applies, first launch.
                if (_config.isFirstLaunch())
                {
                    flags |= BrirotoEvents.PLATFORM_FIRST_LAUNCH;
                }
                eventsOccurred(_this, BrirotoEvents.LISTENER_PLATFORM, flags, null);
            }
        }
    }

    /**
     * Stops the client and its managers
     */
    @Override
    public void stop()
    {
        // Does nothing unless started. _initialized stays set, so this instance cannot be started
        // again, and managers created by the getters keep their references after being stopped.
        if (_started)
        {
            _diagnosticsManager.logEvent(Helpers.staticString("platform"), Helpers.staticString("state"), Helpers.staticString("stopped"));

            _started = false;
            _activeRefs = 0;

            // A pending delayed deactivation is cancelled so it does not run after stop.
            if (null != _pendingDeactivate)
            {
                _handler.cancel(_pendingDeactivate);
                _pendingDeactivate = null;
            }

            GBrirotoPrivate _this = Helpers.wrapThis(this);
            // The stopped event is sent before the listeners are removed at the end, so registered
            // listeners still receive it.
            eventsOccurred(_this, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_STOPPED, null);

            // Stop the job queue
            _jobQueue.stop(StaticConfig.canAbortNetworkRequest());
            // Whether in-flight network requests may be aborted comes from StaticConfig. The field
            // is then cleared; getJobQueue returns null anyway once _started is false.
            _jobQueue =  null;

            // The diagnostics hook is detached before the diagnostics manager itself is stopped
            // below.
            DiagnosticsHook.clearDiagnosticsManager(_diagnosticsManager);

            _handlerManager.stop();
            _serviceWrapper.stop();

            _config.stop();
            _serverPost.stop();
            _messageCenter.stop();
            _batteryManager.stop();
            _diagnosticsManager.stop();
            _handoffManager.stop();
            _triggersManager.stop();

            // Managers built by the getters may still be null and are skipped; the ones built in
            // the constructor were stopped unconditionally above.
            if (null != _notificationCenter)
            {
                _notificationCenter.stop();
            }

            if (null != _placeSearchEngine)
            {
                _placeSearchEngine.stop();
            }

            if (null != _imageCache)
            {
                _imageCache.stop();
            }

            if (null != _avatarUploader)
            {
                _avatarUploader.stop();
            }

            if (null != _ticketProtocol)
            {
                _ticketProtocol.stop();
            }

            if (null != _wifiManager)
            {
                _wifiManager.stop();
            }

            if (null != _socialManager)
            {
                _socialManager.stop();
            }

            if (null != _linkedAccountsManager)
            {
                _linkedAccountsManager.stop();
            }

            if (null != _applicationsManager)
            {
                _applicationsManager.stop();
            }

            if (null != _directionsManager)
            {
                _directionsManager.stop();
            }

            if (null != _favoritesManager)
            {
                _favoritesManager.stop();
            }

            if (null != _recipientsManager)
            {
                _recipientsManager.stop();
            }

            if (null != _messagesManager)
            {
                _messagesManager.stop();
            }

            if (null != _placesManager)
            {
                _placesManager.stop();
            }

            if (null != _networkManager)
            {
                _networkManager.stop();
            }

            if (null != _locationManager)
            {
                _locationManager.stop();
            }

            if (null != _userManager)
            {
                _userManager.stop();
            }

            if (null != _historyManager)
            {
                _historyManager.stop();
            }

            if (null != _groupManager)
            {
                _groupManager.stop();
            }

            if (null != _pairingManager)
            {
                _pairingManager.stop();
            }

            // Listeners are removed only after every component has been stopped, so events raised
            // during those stop calls can still reach them.
            _eventSink.removeAllListeners();

            Debug.stop(_this);
        }
    }

    /**
     * Whether this is the first time the user launched this app
     *
     * @return true if user running the app for the first time
     */
    @Override
    public boolean isFirstLaunch()
    {
        return _config.isFirstLaunch();
    }

    /**
     * Whether or not Briroto is currently started
     *
     * @return true if objects are started
     */
    @Override
    public boolean isStarted()
    {
        return _started;
    }

    /**
     * Adds or removes an active reference; the client turns inactive when no references remain
     *
     * @param active true to add a reference, false to remove one
     * @return current number of active references
     */
    @Override
    public int setActive(boolean active)
    {
        // -1 tells the caller the client is not started; nothing changes then. Extra false calls
        // clamp at zero: with 0 references, setActive(false) computes -1, which is reset to 0, so
        // a single later true makes the client active again.
        int refCount = -1;

        if (_started)
        {
            // update the number of active stages
            _activeRefs += (active ? 1 : -1);

            // check for background with no active tickets
            if (_activeRefs <= 0)
            {
                // no active stages
                _activeRefs = 0;

                // check if should actually do something
                if ((true == _active) && (null == _pendingDeactivate))
                {
                    // in background mode 2 the deactivation is delayed
                    if (2 == Concurrent.getBackgroundMode())
                    {
                        // In background mode 2 the switch to inactive waits 2000 ms on the
                        // handler. Example: with 1 reference, setActive(false) gives 0 and posts
                        // the task; setActive(true) 1.5 s later gives 1, cancels the task, and
                        // since _active is still true nothing else happens.
                        _pendingDeactivate = new DeactivateTask(Helpers.wrapThis(this));
                        _handler.postDelayed(_pendingDeactivate, 2000L);
                    }
                    else
                    {
                        // actually deactivate
                        applyActive(false);
                    }
                }
            }
            else
            {
                // stages active
                // see if there is a pending deactivate
                if (_pendingDeactivate != null)
                {
                    // cancel the pending deactivate
                    _handler.cancel(_pendingDeactivate);
                    // Clearing the field lets a later drop to zero schedule a fresh task, since a
                    // task is only scheduled while this field is null.
                    _pendingDeactivate = null;
                }

                // apply normal active logic
                if (false == _active)
                {
                    // Only the call that finds the client inactive activates it; further
                    // references just raise the count.
                    applyActive(true);
                }
            }

            Debug.log(Debug.INFO, "[Briroto.setActive] Active references: " + Helpers.toString(_activeRefs));
            refCount = _activeRefs;
        }

        return refCount;
    }

    /**
     * This method takes care of setting the new active state
     */
    /* package */ final void applyActive(boolean active)
    {
        // check for change
        if (_active != active)
        {
            // save state
            if (!active)
            {
                // The configuration is saved only when going inactive, and before any component is
                // told of the change.
                _config.save();
            }

            // update the current state
            _active = active;

            // The job queue, handler manager and service wrapper switch first, then the server
            // post and the managers; the getters used for the managers create any of them that do
            // not exist yet.
            _jobQueue.setActive(active);

            _handlerManager.setActive(_active);
            _serviceWrapper.setActive(_active);

            // notify others
            _serverPost.setActive(_active);
            _handoffManager.setActive(_active);
            getNotificationCenter().setActive(_active);
            getImageCachePrivate().setActive(_active);
            getWifiManager().setActive(_active);
            getDirectionsManagerPrivate().setActive(_active);
            getLocationManagerPrivate().setActive(_active);
            getUserManagerPrivate().setActive(_active);
            getHistoryManagerPrivate().setActive(_active);

            // start location if necessary
            boolean post = okToPost();
            // okToPost also starts or stops location updates as a side effect, so it runs on every
            // state change; a post is made right away only when it returns true.
            if (post)
            {
                _serverPost.doPost();
            }

            // notify listeners
            eventsOccurred(Helpers.wrapThis(this), BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_STATE_CHANGED, null);

            // notify the corrected time of the state change
            _correctedTime.stateChanged();

            _diagnosticsManager.logEvent(Helpers.staticString("platform"), Helpers.staticString("state"),
                    Helpers.staticString((_active) ? "active" : "inactive"));

            // log event
            Debug.log(Debug.NOTICE, Helpers.staticString("[Briroto.setActive] active:") +
                    ((true == _active) ? "true post:" : "false post:") +
                    ((true == post) ? "true" : "false"));
        }
    }

    /**
     * Whether or not Briroto is currently active
     *
     * @return true if objects are active
     */
    @Override
    public boolean isActive()
    {
        return _active;
    }

    /**
     * Returns the access token of the current account, as stored in the configuration
     *
     * @return string access token
     */
    @Override
    public String getAccessToken()
    {
        // Returns only the token read from the configuration, and null while stopped. When the
        // configuration has none but the server post holds one, that token is handed to the server
        // post's AccessTokenCollector side, and this call still returns the null it read.
        String token = null;

        if (_started)
        {
            token = _config.getAccessToken();
            if (null == token)
            {
                String serverToken = _serverPost.getAccessToken();
                if (null != serverToken)
                {
                    // The cast relies on the server post also implementing AccessTokenCollector;
                    // the constructor assigns a ServerPostController.
                    AccessTokenCollector accessTokenCollector = (AccessTokenCollector)_serverPost;
                    accessTokenCollector.collectAccessToken(serverToken);
                }
            }
        }

        return token;
    }

    /**
     * Returns the current configuration object
     *
     * @return config object
     */
    @Override
    public GConfig getConfig()
    {
        return _config;
    }

    /**
     * @return manager for anything battery related
     */
    @Override
    public GBatteryManager getBatteryManager()
    {
        // Null before the first start, even though the battery manager already exists from the
        // constructor.
        return (!_initialized) ? null : _batteryManager;
    }

    /**
     * @return the location manager
     */
    @Override
    public GLocationManager getLocationManager()
    {
        // Shared by the location, user, group, network, social, linked accounts, pairing and
        // applications getters: null before the first start, otherwise created on the first call
        // and started at once only while the client is started, so one first created after stop()
        // stays unstarted.
        GLocationManagerPrivate locationManager;

        if (!_initialized)
        {
            locationManager = null;
        }
        else
        {
            if (null == _locationManager)
            {
                _locationManager = new LocationManagerImpl();

                if (_started)
                {
                    _locationManager.start(Helpers.wrapThis(this));
                }
            }

            locationManager = _locationManager;
        }

        return locationManager;
    }

    /**
     * @return the user manager for the given user
     */
    @Override
    public GUserManager getUserManager()
    {
        GUserManagerPrivate userManager;

        if (!_initialized)
        {
            userManager = null;
        }
        else
        {
            if (null == _userManager)
            {
                _userManager = new UserManagerImpl();

                if (_started)
                {
                    // The user manager is the only one created by these getters that is also given
                    // the current account from the configuration.
                    _userManager.start(Helpers.wrapThis(this), _config.getCurrentAccount());
                }
            }

            userManager = _userManager;
        }

        return userManager;
    }

    /**
     * @return the history manager
     */
    @Override
    public GHistoryManager getHistoryManager()
    {
        // Unlike the other getters, creation is tied to the main thread: a first call from another
        // thread returns null and creates nothing, so off-thread callers get null until a
        // main-thread call has created it. Once it exists, any thread gets the same instance.
        GHistoryManagerPrivate historyManager = null;

        if (_initialized)
        {
            if (null == _historyManager)
            {
                // The first call must come from the main thread.
                if (!_handler.isMainThread())
                {
                    return historyManager;
                }

                _historyManager = new TicketHistoryManager();

                if (_started)
                {
                    _historyManager.start(Helpers.wrapThis(this));
                }
            }

            historyManager = _historyManager;
        }

        return historyManager;
    }

    /**
     * @return the group manager
     */
    @Override
    public GGroupManager getGroupManager()
    {
        GGroupManagerPrivate gm;

        if (!_initialized)
        {
            gm = null;
        }
        else
        {
            if (null == _groupManager)
            {
                _groupManager = new GroupManagerImpl();

                if (_started)
                {
                    _groupManager.start(Helpers.wrapThis(this));
                }
            }

            gm = _groupManager;
        }

        return gm;
    }

    /**
     * Returns the network manager object
     *
     * @return network manager object
     */
    @Override
    public GNetworkManager getNetworkManager()
    {
        GNetworkManagerPrivate nm;

        if (!_initialized)
        {
            nm = null;
        }
        else
        {
            if (null == _networkManager)
            {
                _networkManager = new NetworkManagerImpl();

                if (_started)
                {
                    _networkManager.start(Helpers.wrapThis(this));
                }
            }

            nm = _networkManager;
        }

        return nm;
    }

    /**
     * @return the social manager
     */
    @Override
    public GSocialManager getSocialManager()
    {
        GSocialManagerPrivate sm;

        if (!_initialized)
        {
            sm = null;
        }
        else
        {
            if (null == _socialManager)
            {
                _socialManager = new SocialManagerImpl();

                if (_started)
                {
                    _socialManager.start(Helpers.wrapThis(this));
                }
            }

            sm = _socialManager;
        }

        return sm;
    }

    /**
     * @return the linked accounts manager
     */
    @Override
    public GLinkedAccountsManager getLinkedAccountsManager()
    {
        GLinkedAccountsManagerPrivate lam;

        if (!_initialized)
        {
            lam = null;
        }
        else
        {
            if (null == _linkedAccountsManager)
            {
                _linkedAccountsManager = new LinkedAccountsManager();

                if (_started)
                {
                    _linkedAccountsManager.start(Helpers.wrapThis(this));
                }
            }

            lam = _linkedAccountsManager;
        }

        return lam;
    }

    /**
     * @return the pairing manager
     */
    @Override
    public GPairingManager getPairingManager()
    {
        GPairingManagerPrivate pm;

        if (!_initialized)
        {
            pm = null;
        }
        else
        {
            if (null == _pairingManager)
            {
                _pairingManager = new PairingManager();

                if (_started)
                {
                    _pairingManager.start(Helpers.wrapThis(this));
                }
            }

            pm = _pairingManager;
        }

        return pm;
    }

    /**
     * @return the applications manager
     */
    @Override
    public GApplicationsManager getApplicationsManager()
    {
        GApplicationsManagerPrivate apm;
        if (!_initialized)
        {
            apm = null;
        }
        else
        {
            if (null == _applicationsManager)
            {
                _applicationsManager = new ApplicationsManagerImpl();

                if (_started)
                {
                    _applicationsManager.start(Helpers.wrapThis(this));
                }
            }

            apm = _applicationsManager;
        }

        return apm;
    }

    /**
     * @return the Briroto directions engine
     */
    @Override
    public GDirectionsManager getDirectionsManager()
    {
        GDirectionsManagerPrivate directionsManager;

        // Directions, triggers, place search, image cache, avatar uploader and notification center
        // are gated on _started instead: null while stopped, and created and started together on
        // first use, so after stop() they return null although the stopped instance is still held.
        if (!_started)
        {
            directionsManager = null;
        }
        else
        {
            if (null == _directionsManager)
            {
                _directionsManager = new DirectionsManagerImpl();
                _directionsManager.start(Helpers.wrapThis(this));
            }

            directionsManager = _directionsManager;
        }

        return directionsManager;
    }

    /**
     * Returns a reference to the triggers manager associated with this object.
     *
     * @return Triggers manager object.
     */
    @Override
    public GTriggersManager getTriggersManager()
    {
        GTriggersManagerPrivate triggersManager;

        if (!_started)
        {
            triggersManager = null;
        }
        else
        {
            // The constructor already builds a triggers manager, so this branch creates one only
            // when the field is null; otherwise the constructor's instance is returned while
            // started.
            if (null == _triggersManager)
            {
                _triggersManager = new TriggersManagerImpl();
                _triggersManager.start(Helpers.wrapThis(this));
            }

            triggersManager = _triggersManager;
        }

        return triggersManager;
    }

    /**
     * Returns a reference to the place search engine associated with this object.
     *
     * @return Place Search Engine object.
     */
    @Override
    public GPlaceSearchEngine getPlaceSearchEngine()
    {
        GPlaceSearchEnginePrivate placeSearchEngine;

        if (!_started)
        {
            placeSearchEngine = null;
        }
        else
        {
            if (null == _placeSearchEngine)
            {
                _placeSearchEngine = new PlaceSearchEngine();
                _placeSearchEngine.start(Helpers.wrapThis(this));
            }

            placeSearchEngine = _placeSearchEngine;
        }

        return placeSearchEngine;
    }

    /**
     * Returns handoff manager associated with the Briroto object
     *
     * @return handoff manager singleton
     */
    @Override
    public GHandoffManager getHandoffManager()
    {
        // Returned in any state; the instance is built in the constructor and never replaced.
        return _handoffManager;
    }

    @Override
    public GSmsProvider getSmsProvider()
    {
        // Created on the first call whatever the client state and kept for the life of the
        // instance; canDeviceSendSms and setSmsSendMode both go through it.
        if (null == _smsProvider)
        {
            _smsProvider = HalFactory.createSmsProvider(_contextHolder.getContext());
        }

        return _smsProvider;
    }

    @Override
    public String cleanupInviteCode(String code)
    {
        return TicketCode.cleanupInviteCode(code);
    }

    @Override
    public boolean compareInviteCodes(String a, String b)
    {
        // Codes are compared by decoded value, so two spellings of the same code match. A decoded
        // value of 0 never matches, so two codes that both decode to 0 are reported as different.
        long decodedA = TicketCode.toLong(a);
        long decodedB = TicketCode.toLong(b);
        return ((decodedA == decodedB) && (0 != decodedA));
    }

    /**
     * Tries to decode the invitation code
     *
     * @param code        invitation code
     * @param viewProfile flags in decoding of the invite
     * @return a {@link GEventSink} for the decoding request, or null if it could not be started
     */
    @Override
    public GEventSink decodeInvite(String code, int viewProfile)
    {
        // Same as the three-argument form with no invite attached.
        return decodeInvite(code, viewProfile, null);
    }

    @Override
    public GEventSink decodeInvite(String code, int viewProfile, GInvite invite)
    {
        // Cleanup may return null, which makes the call return null without contacting the server;
        // the same happens while stopped.
        code = TicketCode.cleanupInviteCode(code);

        // set default return value
        GEventSink sink = null;

        // make sure the string is valid
        if ((_started) && (null != code))
        {
            Debug.log(Debug.INFO, "[Briroto.decodeInvite] Code: " + code);
            // The same sink is passed into the InviteRequest, so whatever the request reports goes
            // to the sink returned here. The cleaned code is attached to the sink under the
            // invite-code context key, letting listeners tell requests apart.
            sink = new EventSinkImpl();

            // associate the code with the sink
            sink.associateContext(GCP.CONTEXT_SINK_INVITE_CODE, code);

            // create the endpoint in a jobby
            InviteRequest endpoint = new InviteRequest(Helpers.wrapThis(this), code, sink, viewProfile, invite);
            _serverPost.invokeEndpoint(endpoint, true);
        }

        // return our new request
        return sink;
    }

    @Override
    public boolean openUrl(String url, int flags, GInvite invite)
    {

        // True whenever the client is started and the URL is non-empty, whether or not anything in
        // it was recognised; false only when either condition fails. Each kind of content found is
        // reported as its own event on this object's sink.
        boolean result;

        if (_started && !Helpers.isEmpty(url))
        {
            Debug.log(Debug.INFO, "[Briroto.openUrl] Message: " + url);

            // Parse message to extract anything that Briroto needs to respond to it, e.g. invites, token, service, etc.
            GBriroto _this = Helpers.wrapThis(this);
            UrlParser parser = new UrlParser();
            parser.parseUrls(url, _config.getSupportedServersAndSchemes(), false);

            // Set the initial profile values.
            String initialName = parser.getInitialNickname();
            String initialAvatar = parser.getInitialAvatar();
            // The initial name and avatar are applied before the server check, so they take effect
            // even when the URL names an unsupported server.
            this.applyInitialProfile(initialName, initialAvatar);

            // Check if a valid service is present.
            String service = parser.getServer();
            if (_config.isServerSupported(service))
            {
                // Fire events if needed.
                GArray<String> inviteCodes = parser.getInviteCodes();
                if (null != inviteCodes)
                {
                    int count = inviteCodes.length();
                    if (count > 0)
                    {
                        // Codes whose request could not be started, where decodeInvite returned
                        // null, are left out, so the event can carry fewer sinks than codes, or
                        // none.
                        GVector<GEventSink> sinks = new GVector<GEventSink>(count);
                        for (int i = 0; i < count; ++i)
                        {
                            GEventSink sink = decodeInvite(inviteCodes.at(i), flags, invite);
                            if (null != sink)
                            {
                                sinks.addElement(sink);
                            }
                        }

                        // Notify the controller about the new sinks
                        eventsOccurred(_this, 65538, 1, sinks);
                    }
                }
                GArray<String> publicGroups = parser.getPublicGroups();
                if (null != publicGroups)
                {
                    int count = publicGroups.length();
                    if (count > 0)
                    {
                        GVector<GEventSink> sinks = new GVector<GEventSink>(count);
                        for (int i = 0; i < count; ++i)
                        {
                            String name = publicGroups.at(i);
                            // Bit 1 of flags picks the path for each group: when set, each name
                            // becomes a PublicGroupJob announced through the group manager and
                            // nothing is added to sinks; when clear, viewGroup is called and its
                            // sink collected. With the bit set the event below carries an empty
                            // vector.
                            if (0 != (flags & 1))
                            {
                                PublicGroupJob job = new PublicGroupJob(name, invite);
                                getGroupManager().eventsOccurred(_this, BrirotoEvents.LISTENER_GROUPS, BrirotoEvents.GROUPS_INVITE, job);
                            }
                            else
                            {
                                GEventSink sink = getGroupManager().viewGroup(name);
                                sinks.addElement(sink);
                            }
                        }

                        eventsOccurred(_this, 65538, 8, sinks);
                    }
                }
            }
            else
            {
                // Notify that the provided service is invalid.
                eventsOccurred(_this, 65538, 32768, service);
            }

            // Set viewer access token.
            String token = parser.getViewer();
            // The viewer token, ticket, screen and log level are handled whether or not the server
            // was supported.
            if (!Helpers.isEmpty(token))
            {
                _config.setViewerToken(token);
            }

            // Check for ticket to display.
            GTicket ticket = parser.getTicket();
            if (null != ticket)
            {
                eventsOccurred(_this, 65538, 2, ticket);
            }

            // Check for screen to open
            String screenName = parser.getScreen();
            if (null != screenName)
            {
                eventsOccurred(_this, 65538, 4, screenName);
            }

            // Check for new logging levels
            String level = parser.getLogLevel();
            // A new level sets both the file and debug levels and is saved. The values read back
            // from the configuration, not the raw string, are what Debug receives and what picks
            // the event code: a file level below Debug.ERROR sends 128, otherwise 256.
            if (!Helpers.isEmpty(level))
            {
                _config.setFileLevel(level);
                _config.setDebugLevel(level);
                _config.save();

                long fileLogging = _config.getFileLevel();
                long debugLogging = _config.getDebugLevel();

                Debug.updateLevels((int) fileLogging, (int) debugLogging, null);
                eventsOccurred(_this, 65538, fileLogging < Debug.ERROR ? 128 : 256, null);
            }

            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public GArray<String> extractInviteCodes(String text)
    {
        GArray<String> result;
        // Only parses, so it works whether or not the client is started; null for empty text,
        // otherwise whatever the parser found, which may itself be null.
        if (Helpers.isEmpty(text))
        {
            result = null;
        }
        else
        {
            UrlParser parser = new UrlParser();
            parser.parseUrls(text, _config.getSupportedServersAndSchemes(), false);
            result = parser.getInviteCodes();
        }
        return result;
    }

    @Override
    public int getInviteAspect(String code)
    {
        int aspect = 0;

        // 0 is returned both for an empty code and for one that decodes to 0.
        if (!Helpers.isEmpty(code))
        {
            long decoded = TicketCode.toLong(code);
            if (0L != decoded)
            {
                aspect = TicketCode.getInviteAspect(decoded);
            }
        }

        return aspect;
    }

    @Override
    public GImage createInviteSnapshot(String code, GPrimitive size, GPrimitive options)
    {
        GImage result;

        // Null unless the code and size are present, the client is started and the server post
        // reports the logged-in state. Otherwise the CachedImage is returned at once, and the
        // SnapshotJob queued on the image cache's own job queue holds that same image object.
        if ((Helpers.isEmpty(code)) || (null == size) || (!_started) || (GCP.AUTH_LOGGED_IN != _serverPost.getAuthState()))
        {
            result = null;
        }
        else
        {
            CachedImage image = new CachedImage();
            SnapshotJob job = new SnapshotJob(Helpers.wrapThis(this), image, code, size, options);

            getImageCachePrivate().getJobQueue().addJob(job);
            result = image;
        }

        return result;
    }

    /**
     * Views the given user ticket
     *
     * @param gTicket ticket to view
     */
    @Override
    public GTicket viewTicket(GUserTicket gTicket)
    {
        // While started the client is also initialized, so the private user manager getter cannot
        // return null here.
        return (!_started) ? null : getUserManagerPrivate().viewTicket(gTicket);
    }

    /**
     * Sends the given ticket through the history manager
     *
     * @param gTicket ticket to send
     * @return true if successfully started the request
     */
    @Override
    public boolean sendTicket(GTicket gTicket)
    {
        // False while stopped; otherwise the history manager's own result is returned.
        return (!_started) ? false : getHistoryManagerPrivate().sendTicket(gTicket);
    }

    /**
     * Requests a ticket from the single invitee of the given ticket
     *
     * @param gTicket ticket holding exactly one invite
     */
    @Override
    public void requestTicket(GTicket gTicket)
    {
        if (_started)
        {
            GInvite invite;
            // Acts only while started and only for a ticket in state 1 whose invite list has
            // exactly one entry; a ticket with zero or several invites is ignored without notice.
            GArray<GInvite> invites = (null != gTicket) ? gTicket.getInvites() : null;
            if ((null != invites) && (1 == invites.length()))
            {
                invite = invites.at(0);
            }
            else
            {
                invite = null;
            }

            if ((null != gTicket) && (null != invite) && (1 == gTicket.getState()))
            {
                // The brand is applied and the invite recorded as a recipient before the server
                // request is built. The casts expect the ticket and invite to be this library's
                // own private types.
                invite.applyBrand(_brand);
                getRecipientsManager().addRecipient(invite);
                CreateInviteRequest request = new CreateInviteRequest(Helpers.wrapThis(this), (GTicketPrivate) gTicket, (GInvitePrivate) invite);
                _serverPost.invokeEndpoint(request, true);
            }
        }
    }

    @Override
    public int canDeviceSendSms()
    {
        return getSmsProvider().canDeviceSendSms();
    }

    /**
     * Sets the sending mode used when posting invitations or text updates.
     *
     * @param mode smsSendMode
     */
    @Override
    public void setSmsSendMode(int mode)
    {
        // Modes 1 and 3 are always taken; mode 2 only when canDeviceSendSms() does not return 3.
        // Any other value, or a rejected 2, leaves the current mode unchanged. Unlike most setters
        // here, this one also works while started.
        if (1 == mode)
        {
            _smsSendMode = mode;
        }
        else if (3 == mode)
        {
            _smsSendMode = mode;
        }
        // mode 2 is only taken when the device's SMS capability is not 3
        else if (2 == mode && 3 != canDeviceSendSms())
        {
            _smsSendMode = mode;
        }
    }

    /**
     * Returns the sending mode used when posting invitations or text updates
     */
    @Override
    public int getSmsSendMode()
    {
        return _smsSendMode;
    }

    @Override
    public void enableSmsScraping(boolean enable)
    {
        // we want to store here only when Briroto object is in stopped state
        if (!_started)
        {
            _smsScraping = enable;
        }
    }

    /**
     * Whether or not we are scraping text messages
     */
    @Override
    public boolean isSmsScrapingEnabled()
    {
        return _smsScraping;
    }

    /**
     * Sets what to show on the sms ETA
     */
    @Override
    public void setEtaMode(int newEtaMode)
    {
        if (!_started)
        {
            // Ignored while started, so the ETA mode stays fixed for the length of a run.
            _etaMode = newEtaMode;
        }
    }

    /**
     * Returns what to show on the sms ETA
     */
    @Override
    public int getEtaMode()
    {
        return _etaMode;
    }

    /**
     * Sets whether or not to expire a ticket on arrival
     */
    public void setExpireOnArrival(int expire)
    {
        if (!_started)
        {
            // Stored in the configuration rather than in a field of this object.
            _config.setExpireOnArrival(expire);
        }
    }

    /**
     * Returns whether or not to expire a ticket on arrival; -1 while the client is started
     */
    public int getExpireOnArrival()
    {
        return (_started) ? -1 : _config.getExpireOnArrival();
    }


    /**
     * Display current status of the Briroto API
     */
    @Override
    public void showDebugView()
    {
        DebugBase.showDebugView(Helpers.wrapThis(this));
    }

    @Override
    public void overrideLoggingLevels(int file, int debug)
    {
        // Both levels must lie in 1..7 or neither changes; for example (3, 9) leaves both as they
        // were. Unlike the two single-level overrides further down, nothing is written to the
        // configuration.
        if ((file >= 1) && (file <= 7) &&
                (debug >= 1) && (debug <= 7))
        {
            Debug.overrideLoggingLevels(file, debug);
        }
    }

    /**
     * @return the filename for the current log file
     */
    @Override
    public String getLogFile()
    {
        // The file name is chosen from Concurrent.getTime() rather than from the server-corrected
        // clock.
        return Debug.getLogFile(Concurrent.getTime());
    }

    @Override
    public GArray<GEventSink> findSinks(GEventListener listener)
    {
        // A null listener gives null rather than an empty array.
        return (null == listener) ? null : SinkFinder.collectSinks(Helpers.wrapThis(this), listener);
    }

    @Override
    public void setRestoreHistory(boolean restore)
    {
        if (!_started)
        {
            // Ignored while started; other components read the value through isHistoryRestored.
            _restoreHistory = restore;
        }
    }

    @Override
    public boolean isHistoryRestored()
    {
        return _restoreHistory;
    }

    @Override
    public void setHistoryLookback(long lookback)
    {
        // Accept non-negative values or -1.
        if ((lookback >= 0) || (-1L == lookback))
        {
            // Unlike most settings, the lookback can change while started. Example: -1 and 0 are
            // stored, while -5 is ignored and the previous value kept.
            _historyLookback = lookback;
        }
    }

    @Override
    public long getHistoryLookback()
    {
        return _historyLookback;
    }

    @Override
    public void allowSiblingTickets(boolean allowSiblingTickets)
    {
        if (!_started)
        {
            // Like the other allow and enable setters, the value changes only while stopped and
            // stays fixed for a run.
            _siblingTickets = allowSiblingTickets;
        }
    }

    @Override
    public boolean areSiblingTicketsAllowed()
    {
        return _siblingTickets;
    }

    @Override
    public void enablePrivateGroups(boolean enable)
    {
        if (!_started)
        {
            _privateGroups = enable;
        }
    }

    @Override
    public boolean arePrivateGroupsEnabled()
    {
        return _privateGroups;
    }

    @Override
    public boolean hasUserAccount()
    {
        // An account exists when the configuration has a current account; login relies on this to
        // refuse replacing a stored one.
        return (null != _config.getCurrentAccount());
    }

    @Override
    public void setBrand(String brand)
    {
        // Null or empty brands are stored as given; others are lowercased, so "Blue" and "blue"
        // end up as the same brand applied by requestTicket.
        if (Helpers.isEmpty(brand))
        {
            _brand = brand;
        }
        else
        {
            _brand = brand.toLowerCase();
        }
    }

    @Override
    public String getBrand()
    {
        return _brand;
    }

    @Override
    public void enableApplicationsManager(boolean enable)
    {
        if (!_started)
        {
            _applicationsEnabled = enable;
        }
    }

    @Override
    public boolean isApplicationsManagerEnabled()
    {
        return _applicationsEnabled;
    }

    @Override
    public String getBaseUrl()
    {
        return _baseUrl;
    }

    @Override
    public String getApiKey()
    {
        return _apiKey;
    }

    @Override
    public String getPrefix()
    {
        return _prefix;
    }

    @Override
    public void verify()
    {
        _contextHolder.verifyFullConfiguration(Helpers.wrapThis(this));
    }

    @Override
    public String getApiVersion()
    {
        // Joins the three numbers with dots, giving "2.21.100".
        return new StringBuilder(10)
                .append(2).append('.')
                .append(21).append('.')
                .append(100)
                .toString();
    }

    @Override
    public String getApiVersionFull()
    {
        // Returns the same string as getApiVersion, passed through a builder.
        return new StringBuilder(20)
                .append(getApiVersion())
                .toString();
    }

    private boolean isWatching()
    {
        // see if active tickets
        return (_active && (getUserManager().anyActiveTracked() || getGroupManager().anyActiveTracked()));
    }

    @Override
    public boolean isSharing()
    {
        // see if active outgoing tickets
        boolean sharing;

        // Sharing needs location sharing enabled in the configuration and an active outgoing
        // ticket in the history manager.
        if (_config.isSharingLocation())
        {
            sharing = getHistoryManager().anyActive(false);
        }
        else
        {
            sharing = false;
        }

        // _sharingState holds the last value reported, so an event fires only when the value
        // flips: 8192 on becoming true, 16384 on becoming false. Repeated calls with no change
        // fire nothing.
        if (sharing != _sharingState)
        {
            _sharingState = sharing;

            int flags = (_sharingState) ? 8192 : 16384;
            eventsOccurred(Helpers.wrapThis(this), 65538, flags, null);
        }

        return sharing;
    }

    @Override
    public boolean isSharingSiblings()
    {
        // see if active outgoing tickets
        // if active outgoing tickets
        return (_active && getHistoryManager().anyActive(true));
    }

    @Override
    public boolean okToPost()
    {
        // can share data when an outgoing tickets
        boolean sharing = isSharing();

        getLocationManagerPrivate().startStopLocation(sharing);
        getBatteryManagerPrivate().setKeepAwake();

        // Battery must be ok, and then sharing, watching, sibling sharing and pending data are
        // tried in that order, stopping at the first that is true.
        return
                // battery is fine
                getBatteryManager().isBatteryOk()
                        &&

                        (
                                // if we're sharing...
                                sharing
                                        ||

                                        // see if we're watching
                                        isWatching()
                                        ||

                                        // if still sharing to siblings...
                                        isSharingSiblings()
                                        ||

                                        // or it's okay if we have data to post
                                        _serverPost.haveDataToPost()
                        );
    }

    @Override
    public void startStopLocation()
    {
        // Location runs exactly while isSharing() is true; the call may also fire the
        // sharing-changed event.
        getLocationManagerPrivate().startStopLocation(isSharing());
    }

    @Override
    public GContextHolder getContextHolder()
    {
        return _contextHolder;
    }

    @Override
    public void enableAccountSharing(boolean enable)
    {
        if (!_started)
        {
            _accountSharing = enable;
        }
    }

    @Override
    public boolean isAccountSharingEnabled()
    {
        // On the platform whose OS name is "bb" the flag is ignored and account sharing is always
        // reported as enabled.
        return _accountSharing || Platform.getOsName().equals("bb");
    }

    @Override
    public void applyInitialProfile(String name, String avatar)
    {
        // Does nothing while stopped or when both name and avatar are empty; either one alone is
        // enough to run the initializer.
        if (_started && (!Helpers.isEmpty(name) || !Helpers.isEmpty(avatar)))
        {
            ProfileInitializer initProfile = new ProfileInitializer();
            initProfile.initProfile(Helpers.wrapThis(this), name, avatar);
        }
    }

    @Override
    public GDiagnosticsManager getDiagnosticsManager()
    {
        return _diagnosticsManager;
    }

    @Override
    public GRecipientsManager getRecipientsManager()
    {
        // Recipients, favorites, messages, wifi, places and the ticket protocol are not gated:
        // they are created whenever first asked for, even before start(), which then starts them;
        // one created while started is started at once.
        if (null == _recipientsManager)
        {
            _recipientsManager = new RecipientsManagerImpl();
            if (_started)
            {
                _recipientsManager.start(Helpers.wrapThis(this));
            }
        }

        return _recipientsManager;
    }

    @Override
    public GFavoritesManager getFavoritesManager()
    {
        if (null == _favoritesManager)
        {
            _favoritesManager = new FavoritesManagerImpl();
            // The stored data is loaded at creation, so it is in place even when the manager is
            // created before start().
            _favoritesManager.load(_contextHolder, _prefix);

            if (_started)
            {
                _favoritesManager.start(Helpers.wrapThis(this));
            }
        }

        return _favoritesManager;
    }

    @Override
    public GMessagesManager getMessagesManager()
    {
        if (null == _messagesManager)
        {
            _messagesManager = new MessagesManagerImpl();
            _messagesManager.load(_contextHolder, _prefix);

            if (_started)
            {
                _messagesManager.start(Helpers.wrapThis(this));
            }
        }

        return _messagesManager;
    }

    @Override
    public GWifiManager getWifiManager()
    {
        if (null == _wifiManager)
        {
            _wifiManager = new WifiManagerImpl();

            if (_started)
            {
                _wifiManager.start(Helpers.wrapThis(this));
            }
        }

        return _wifiManager;
    }

    @Override
    public GPlacesManager getPlacesManager()
    {
        if (null == _placesManager)
        {
            _placesManager = new PlacesManagerImpl();
            _placesManager.load(_contextHolder, _prefix);

            if (_started)
            {
                _placesManager.start(Helpers.wrapThis(this));
            }
        }

        return _placesManager;
    }

    @Override
    public GImageCache getImageCache()
    {
        GImageCachePrivate imageCache;

        if (!_started)
        {
            imageCache = null;
        }
        else
        {
            if (null == _imageCache)
            {
                _imageCache = new ImageCache();
                _imageCache.start(Helpers.wrapThis(this));
            }

            imageCache = _imageCache;
        }

        return imageCache;
    }

    @Override
    public void registerDeviceToken(String token)
    {
        // Empty tokens are rejected here; unregisterDeviceToken sends the same kind of job with a
        // null token.
        if (_started && !Helpers.isEmpty(token))
        {
            Debug.log(Debug.DUMP, "[Briroto.registerDeviceToken]");
            DeviceTokenJob request = new DeviceTokenJob(Helpers.wrapThis(this), token);
            _serverPost.invokeEndpoint(request, true);
        }
    }

    @Override
    public void unregisterDeviceToken()
    {
        if (_started)
        {
            Debug.log(Debug.DUMP, "[Briroto.unregisterDeviceToken]");
            DeviceTokenJob request = new DeviceTokenJob(Helpers.wrapThis(this), null);
            _serverPost.invokeEndpoint(request, true);
        }
    }

    @Override
    public boolean hasValidDeviceToken()
    {
        // Reads the registration token kept in the configuration, so this answers in any client
        // state.
        return (null != _config.getRegistrationToken());
    }

    @Override
    public void handleRemoteNotification(String notificationJson)
    {
        handleRemoteNotification(notificationJson, null);
    }

    @Override
    public void handleRemoteNotification(String notificationJson, String channel)
    {
        // Ignored while stopped. The raw payload is dumped to the debug log before the
        // notification center handles it with the channel, which is null for the one-argument
        // overload.
        if (_started)
        {
            Debug.log(Debug.DUMP, "[Briroto.handleRemoteNotification] PUSH notification is reveived");
            Debug.dumpPackets(notificationJson);
            getNotificationCenter().handle(notificationJson, channel);
        }
    }

    @Override
    public boolean postMessage(String ticketId, long timestamp, String key, GPrimitive payload)
    {
        boolean result;

        // False, with nothing posted, when stopped or when the ticket id, key or payload is
        // missing; true only means the message was handed to the user manager.
        if (_started && !Helpers.isEmpty(ticketId) && !Helpers.isEmpty(key) && (null != payload))
        {
            getUserManagerPrivate().postMessage(ticketId, timestamp, key, payload);
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public void enablePushEchoing(boolean enable)
    {
        // Locally tracked state always take effect immediately.
        _pushEchoing = enable;
    }

    @Override
    public boolean isPushEchoingEbabled()
    {
        return (_pushEchoing);
    }

    @Override
    public void overrideDebugLoggingLevel(int level)
    {
        // Levels outside 1..7 are ignored. The level is applied to Debug at once, written to the
        // configuration under "g.dbgLog" and saved; the file variant below does the same under
        // "g.fileLog".
        if (level >= 1 && level <= 7)
        {
            Debug.overrideDebugLoggingLevel(level);
            _config.getContents().put(Helpers.staticString("g.dbgLog"), level);
            _config.save();
        }
    }

    @Override
    public int getDebugLoggingLevel()
    {
        return Debug.getDebugLoggingLevel();
    }

    @Override
    public void overrideFileLoggingLevel(int level)
    {
        if (level >= 1 && level <= 7)
        {
            Debug.overrideFileLoggingLevel(level);
            _config.getContents().put(Helpers.staticString("g.fileLog"), level);
            _config.save();
        }
    }

    @Override
    public int getFileLoggingLevel()
    {
        return Debug.getFileLoggingLevel();
    }

    @Override
    public void setBuildName(String buildName)
    {
        // Writes a static field, so the name applies to every instance and in any state.
        StaticConfig.BUILD_NAME = buildName;
    }

    @Override
    public GPrimitive getAccountProfile()
    {
        return _accountProfile;
    }

    @Override
    public GServerPost getServerPost()
    {
        return _serverPost;
    }

    @Override
    public GJobQueue getJobQueue()
    {
        // Only allow access to a job queue when the client is started.
        return (_started) ? _jobQueue : null;
    }

    @Override
    public GTicketProtocol getTicketProtocol()
    {
        if (null == _ticketProtocol)
        {
            _ticketProtocol = new TicketProtocolImpl();

            if (_started)
            {
                _ticketProtocol.start(Helpers.wrapThis(this));
            }
        }

        return _ticketProtocol;
    }

    @Override
    public GContentResolver getContentResolver()
    {
        GContentResolver contentResolver;

        if (!_started)
        {
            contentResolver = null;
        }
        else
        {
            if (null == _contentResolver)
            {
                // The content resolver is created on first use while started but is never started
                // or stopped by this class.
                _contentResolver = new ContentResolverImpl();
            }

            contentResolver = _contentResolver;
        }

        return contentResolver;
    }

    @Override
    public GAvatarUploader getAvatarUploader()
    {
        GAvatarUploader avatarUploader;

        if (!_started)
        {
            avatarUploader = null;
        }
        else
        {
            if (null == _avatarUploader)
            {
                _avatarUploader = new AvatarUploaderImpl();
                _avatarUploader.start(Helpers.wrapThis(this));
            }

            avatarUploader = _avatarUploader;
        }

        return avatarUploader;
    }

    @Override
    public GNotificationCenter getNotificationCenter()
    {
        GNotificationCenter notificationCenter;

        if (!_started)
        {
            notificationCenter = null;
        }
        else
        {
            if (null == _notificationCenter)
            {
                _notificationCenter = new NotificationCenterImpl(_contextHolder, _prefix);
                _notificationCenter.start(Helpers.wrapThis(this));
            }

            notificationCenter = _notificationCenter;
        }

        return notificationCenter;
    }

    @Override
    public GMessageCenter getMessageCenter()
    {
        // The message center exists from construction but is only handed out while started.
        return _started ? _messageCenter : null;
    }

    @Override
    public GCorrectedTime getCorrectedTime()
    {
        return _correctedTime;
    }

    @Override
    public GHandlerManager getHandlerManager()
    {
        // Null until the first start(), because the handler manager is built there.
        return _handlerManager;
    }

    @Override
    public GConfigPrivate getConfigPrivate()
    {
        return _config;
    }

    @Override
    public GNetworkManagerPrivate getNetworkManagerPrivate()
    {
        // The private getters cast the public ones and so share their rules: null before the first
        // start for the initialized-gated managers, null while stopped for the started-gated ones.
        return (GNetworkManagerPrivate) getNetworkManager();
    }

    @Override
    public GImageCachePrivate getImageCachePrivate()
    {
        return (GImageCachePrivate) getImageCache();
    }

    @Override
    public GDirectionsManagerPrivate getDirectionsManagerPrivate()
    {
        return (GDirectionsManagerPrivate) getDirectionsManager();
    }

    @Override
    public GLocationManagerPrivate getLocationManagerPrivate()
    {
        return (GLocationManagerPrivate) getLocationManager();
    }

    @Override
    public GLinkedAccountsManagerPrivate getLinkedAccountsManagerPrivate()
    {
        return (GLinkedAccountsManagerPrivate) getLinkedAccountsManager();
    }

    @Override
    public GUserManagerPrivate getUserManagerPrivate()
    {
        return (GUserManagerPrivate) getUserManager();
    }

    @Override
    public GHistoryManagerPrivate getHistoryManagerPrivate()
    {
        return (GHistoryManagerPrivate) getHistoryManager();
    }

    @Override
    public GBatteryManagerPrivate getBatteryManagerPrivate()
    {
        return (GBatteryManagerPrivate) getBatteryManager();
    }

    private GTriggersManagerPrivate getTriggersManagerPrivate()
    {
        return (GTriggersManagerPrivate) getTriggersManager();
    }

    @Override
    public void onLowMemory()
    {
        // Low memory is passed only to the image cache, and only while started.
        if (_started)
        {
            GImageCachePrivate imageCache = getImageCachePrivate();
            imageCache.onLowMemory();
        }
    }

    @Override
    public void addLocation(GLocation location)
    {
        // pick off timestamp
        long timestamp = _correctedTime.getTime();

        // when inactive, a new location could still slip in
        if (!_active)
        {
            // While inactive the history manager is first told the time, and in background mode 1
            // the battery status is refreshed; if the battery is then not ok, the fix is dropped
            // without reaching the server post or the user manager.
            getHistoryManagerPrivate().updateState(timestamp);

            // in background mode 1, check the battery before going on
            if (1 == Concurrent.getBackgroundMode())
            {
                // update and check battery status
                getBatteryManagerPrivate().updateStatus();

                // check if it's worth continuing
                if (!getBatteryManager().isBatteryOk())
                {
                    return;
                }
            }
        }

        // if sharing add to server pool
        boolean isSharing = isSharing();
        // When sharing, the fix is queued with the corrected timestamp; otherwise location updates
        // are stopped and any already queued locations are posted right away. In both cases the
        // user manager then gets the fix, with the last argument true only when the client is both
        // active and sharing.
        if (isSharing)
        {
            _serverPost.addLocation(timestamp, location);
        }
        else
        {
            getLocationManagerPrivate().startStopLocation(false);
            if (_serverPost.haveLocationsToPost())
            {
                _serverPost.doPost();
            }
        }

        // ask user manager to update our tickets with it
        getUserManagerPrivate().setSelfLocation(location, isSharing, _active && isSharing);
    }

    @Override
    public void declineLocation(GLocation location)
    {
        // A declined fix stops location only when not sharing; while sharing nothing changes.
        if (!isSharing())
        {
            getLocationManagerPrivate().startStopLocation(false);
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object context)
    {
        // Events are sent with the wrapped object as the source sink, and the given briroto is
        // passed through unchanged.
        _eventSink.eventsOccurred((GEventSink) Helpers.wrapThis(this), briroto, type, code, context);
    }

    @Override
    public boolean hasContext(long envelope)
    {
        return _eventSink.hasContext(envelope);
    }

    @Override
    public void associateContext(long envelope, Object context)
    {
        _eventSink.associateContext(envelope, context);
    }

    @Override
    public Object getContext(long envelope)
    {
        return _eventSink.getContext(envelope);
    }

    @Override
    public void clearContext(long envelope)
    {
        _eventSink.clearContext(envelope);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        _eventSink.deriveContext(parent);
    }

    /*
     * Private variables
     */

    private GContextHolder _contextHolder;
    /**
     * Holds persisted settings and accounts; built in the constructor and reloaded by logout.
     */
    private GConfigPrivate _config;

    /**
     * Changed only by applyActive; it can stay true while the reference count is 0 during a
     * pending delayed deactivation.
     */
    private boolean _active;
    /**
     * Set once by start() and never cleared; gates login and the initialized-only getters.
     */
    private boolean _initialized;
    /**
     * True from start() until stop(); gates most setters, the started-only getters and the request
     * methods.
     */
    boolean _started;
    /**
     * Last sharing value reported by isSharing, used to fire an event only when it changes.
     */
    private boolean _sharingState;
    /**
     * Number of outstanding setActive(true) calls, never below zero; reset to 0 on start and stop.
     */
    private int _activeRefs;
    /**
     * Either -1 or a non-negative value, as enforced by setHistoryLookback.
     */
    private long _historyLookback;

    /**
     * The delayed DeactivateTask posted in background mode 2, or null; at most one is pending
     * because one is scheduled only while this is null.
     */
    Runnable _pendingDeactivate;
    private String _baseUrl;
    private String _apiKey;
    private String _prefix;
    /**
     * Null until setBrand is called; kept lowercased when non-empty.
     */
    private String _brand;

    /**
     * Always 1, 2 or 3, starting at 1.
     */
    private int _smsSendMode;
    private boolean _smsScraping;
    private int _etaMode;

    private boolean _restoreHistory;
    private boolean _accountSharing;
    private boolean _siblingTickets;
    private boolean _privateGroups;
    private boolean _pushEchoing;
    private boolean _applicationsEnabled;

    private GAvatarUploader _avatarUploader;
    private GCorrectedTime _correctedTime;
    private GDiagnosticsManager _diagnosticsManager;
    private GServerPost _serverPost;
    private GFavoritesManagerPrivate _favoritesManager;
    private GGroupManagerPrivate _groupManager;
    private GImageCachePrivate _imageCache;
    private GMessageCenter _messageCenter;
    private GMessagesManager _messagesManager;
    private GNotificationCenter _notificationCenter;
    private GPlaceSearchEnginePrivate _placeSearchEngine;
    private GRecipientsManager _recipientsManager;
    private GSmsProvider _smsProvider;
    private GWifiManager _wifiManager;
    private GServiceWrapper _serviceWrapper;
    private GBatteryManagerPrivate _batteryManager;
    private GDirectionsManagerPrivate _directionsManager;
    private GHandoffManagerPrivate _handoffManager;
    private GHistoryManagerPrivate _historyManager;
    private GLinkedAccountsManagerPrivate _linkedAccountsManager;
    private GLocationManagerPrivate _locationManager;
    private GNetworkManagerPrivate _networkManager;
    private GPairingManagerPrivate _pairingManager;
    private GPlacesManager _placesManager;
    private GSocialManagerPrivate _socialManager;
    private GTicketProtocol _ticketProtocol;
    private GTriggersManagerPrivate _triggersManager;
    private GUserManagerPrivate _userManager;
    private GApplicationsManagerPrivate _applicationsManager;
    private GContentResolver _contentResolver;
    /**
     * Created by start() and set to null by stop().
     */
    private GJobQueue _jobQueue;
    private GHandlerManager _handlerManager;
    /**
     * The HalFactory default until setHandler replaces it before start().
     */
    private GHandler _handler;

    /**
     * Set only by login and returned by getAccountProfile.
     */
    private GPrimitive _accountProfile;

    /**
     * Every listener and context method of this object delegates to this sink.
     */
    private CommonSink _eventSink;
}
