package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GBatteryListener;
import com.briroto.android.hal.GBatteryProvider;
import com.briroto.android.hal.GTimer;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Tracks whether the battery level is good, with hysteresis between the min and max levels, plus a
 * user force that overrides a bad level until the level becomes good again.
 */
class BatteryManagerImpl implements GBatteryListener, GBatteryManagerPrivate
{
    public BatteryManagerImpl()
    {
    }

    /**
     * Both levels must be within 0 to 100 and min may equal max. A min of 0 turns the low-battery
     * check off.
     */
    public boolean setBatteryLevels(int min, int max)
    {
        // Sanity check levels and save them as long as they make sense
        if (min < 0 ||
            min > 100 ||
            max < 0 ||
            max > 100 ||
            min > max)
        {
            return false;
        }

        _minLevel = min;
        _maxLevel = max;

        // Re-evaluate at once so the new bounds apply without waiting for the next provider
        // callback.
        if (_batteryProvider != null)
        {
            updateStatus(_batteryProvider.getLevel(), _batteryProvider.isPlugged(),
                _batteryProvider.isPresent());
        }

        return true;
    }

    public boolean isBatteryLevelGood()
    {
        return _batteryLevelGood;
    }

    public boolean isBatteryOk()
    {
        // Forcing only matters while the level is bad, since updateStatus clears the force as soon
        // as the level turns good.
        return (_batteryLevelGood || _batteryForce);
    }

    public boolean isBatteryForce()
    {
        return _batteryForce;
    }

    public void setBatteryForce()
    {
        // If already good or already forced, can't do anything
        if (_briroto == null || _batteryLevelGood || _batteryForce)
        {
            return;
        }

        // Set force and dispatch change event
        _batteryForce = true;

        // Perform post
        if (_briroto.okToPost())
        {
            _briroto.getServerPost().doPost();
        }

        eventsOccurred(_briroto, BrirotoEvents.LISTENER_BATTERY, BrirotoEvents.BATTERY_STATE_CHANGED, null);

        // Log event
        logBatteryEvent(null);
    }

    public boolean isWakeLockEnabled()
    {
        return _wakeLockEnabled;
    }

    public void enableWakeLock(boolean flag)
    {
        // Sanity check
        if (_briroto == null)
        {
            return;
        }

        if (flag == _wakeLockEnabled)
        {
            return;
        }

        // Modify the wake lock and set keep awake
        _wakeLockEnabled = flag;
        setKeepAwake();
    }

    /**
     * The watchdog runs whenever we should stay awake, even if the wake lock itself is disabled.
     * The wake lock is released whenever staying awake is not needed, whatever the enabled flag.
     */
    public void setKeepAwake()
    {
        // Get keep awake flag from battery / wake lock as necessary
        boolean wake = shouldKeepAwake();

        // Determine if stopping or starting wake lock as necessary
        if (wake)
        {
            if (_wakeLockEnabled)
            {
                _batteryProvider.acquireWakeLock();
            }
            else
            {
                _batteryProvider.releaseWakeLock();
            }

            startWatchdogTimer();
        }

        if (!wake)
        {
            _batteryProvider.releaseWakeLock();

            stopWatchdogTimer();
        }
    }

    public void updateStatus(int level, boolean plugged, boolean present)
    {
        // Sanity check
        if (_briroto == null ||
            level < 0)
        {
            return;
        }

        // Determine where current level falls in relation to bounds
        boolean belowBounds = (level <= _minLevel);
        boolean aboveBounds = (level >= _maxLevel);

        // Keep the current state unless one of the checks below changes it
        boolean levelGood = _batteryLevelGood;

        // If level is above upper bound, or we're plugged in, or there is no
        // battery, or the check is disabled, then we can say our battery is good
        if (aboveBounds ||
            plugged ||
            !present ||
            _minLevel == 0)
        {
            levelGood = true;
        }

        // If level is below lower bound, and we're not plugged in, and we know
        // that we have a battery and should check it, then battery level is no
        // good
        if (belowBounds &&
            !plugged &&
            present &&
            _minLevel > 0)
        {
            levelGood = false;
        }

        // Determine whether we changed our battery state or not. If so,
        // dispatch change event. If not, log it if we've changed by a
        // couple percent.
        if (levelGood != _batteryLevelGood)
        {
            // Save new status and clear any forcing if newly good
            _batteryLevelGood = levelGood;

            if (_batteryLevelGood)
            {
                _batteryForce = false;
                _briroto.getServerPost().doPost();
            }

            // Start/stop location as necessary
            _briroto.startStopLocation();

            // Dispatch events locally
            Debug.log(Debug.NOTICE, "[BatteryManager.updateStatus] Changed");
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_BATTERY, BrirotoEvents.BATTERY_STATE_CHANGED, null);

            // Log event
            logBatteryEvent(null);
        }
        else if (_lastLevel == -1 ||
                 Math.abs(level - _lastLevel) >= 2)
        {
            // Save new level
            _lastLevel = level;

            // Log level
            logBatteryEvent(null);
        }

        // Start/stop location updates as necessary
        if (_plugged != plugged)
        {
            _briroto.startStopLocation();
        }

        _plugged = plugged;
    }

    public void memoryWarningReceived()
    {
        if (_briroto != null)
        {
            GPrimitive data = new Primitive(2);
            data.put(Helpers.staticString("state"), Helpers.staticString("low"));
            data.put(Helpers.staticString("platform"), Helpers.staticString(_briroto.isActive() ? "active" : "inactive"));
            _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("memory"), data);
        }
    }

    public void start(GBrirotoPrivate briroto)
    {
        // Save off reference to Briroto
        _briroto = briroto;

        // Allocate provider for this platform and set ourselves as listener
        _batteryProvider = HalFactory.createBatteryProvider(_briroto.getContextHolder().getContext());
        // The listener is attached before the provider starts, and the initial status is read
        // straight afterwards.
        _batteryProvider.setBatteryListener(Helpers.wrapThis(this));
        _batteryProvider.start();

        // Request initial status
        updateStatus(_batteryProvider.getLevel(), _batteryProvider.isPlugged(), _batteryProvider.isPresent());
    }

    public void stop()
    {
        // After stop both provider and briroto are null, so updateStatus() and updateStatus(level,
        // ...) become no-ops.
        stopWatchdogTimer();
        _eventSink.removeAllListeners();
        _batteryProvider.stop();
        _batteryProvider.setBatteryListener(null);
        _batteryProvider = null;
        _briroto = null;
    }

    public void updateStatus()
    {
        // Update battery status from latest information received from
        // provider, ignore if we're currently not instantiated
        if (_batteryProvider != null)
        {
            updateStatus(_batteryProvider.getLevel(), _batteryProvider.isPlugged(),
                _batteryProvider.isPresent());
        }
    }

    public GBatteryProvider getProvider()
    {
        return _batteryProvider;
    }

    public GBatteryListener getListener()
    {
        return Helpers.wrapThis(this);
    }

    public void logBatteryEvent(GTicket ticket)
    {
        // Packs the state into one int: bit 0 active, bits 1-2 level state (0 good, 1 forced, 2
        // bad), bit 3 plugged, bits 4 and up the level. Active, forced, plugged and level 55 give
        // 1 + 2 + 8 + 880 = 891.
        int state = 0;
        if (_briroto.isActive()) state |= 1 << 0;
        state |= ((_batteryLevelGood ? 0x00 : _batteryForce ? 0x01 : 0x02) << 1);
        if (_batteryProvider.isPlugged()) state |= 1 << 3;
        state |= _batteryProvider.getLevel() << 4;

        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("state"), state);
        _briroto.getDiagnosticsManager().logEvent(ticket, Helpers.staticString("battery"), data);
    }

    public boolean addListener(GEventListener listener)
    {
        return _eventSink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return _eventSink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners() 
    {
        return _eventSink.getListeners();
    }

    public void eventsOccurred(GBriroto briroto, int type, int nvalue, Object value)
    {
        _eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, nvalue, value);
    }

    public boolean hasContext(long id)
    {
        return _eventSink.hasContext(id);
    }

    public void associateContext(long id, Object context)
    {
        _eventSink.associateContext(id, context);
    }

    public Object getContext(long id)
    {
        return _eventSink.getContext(id);
    }

    public void clearContext(long id)
    {
        _eventSink.clearContext(id);
    }

    public Enumeration<Long> getContextKeys()
    {
        return _eventSink.getContextKeys();
    }

    public void deriveContext(GEventSink sink)
    {
        _eventSink.deriveContext(sink);
    }

    private void startWatchdogTimer()
    {
        // Return if already running
        if (watchdogTimer != null) {
            return;
        }

        // Create and start the 30 second watchdog timer
        Debug.log(Debug.INFO, "[BatteryManager.startWatchdogTimer]");
        watchdogTimer = HalFactory.createTimer(new WatchdogTask(_briroto), WATCHDOG_TIME, _briroto.getHandler());
        watchdogTimer.start();
    }

    private void stopWatchdogTimer()
    {
        if (watchdogTimer != null) {
            Debug.log(Debug.INFO, "[BatteryManager.stopWatchdogTimer]");
            watchdogTimer.stop();
            watchdogTimer = null;
        }
    }

    /**
     * Stay awake only while the battery is ok and we are either sharing or still have locations
     * waiting to be posted.
     */
    private boolean shouldKeepAwake()
    {
        boolean keepAwake = false;
        GServerPost postManager = _briroto.getServerPost();

        // Check to see if we have battery level good (or battery forced)
        if (isBatteryOk()) {
            // Check to see if we're sharing or waiting to post
            if (_briroto.isSharing() || postManager.haveLocationsToPost()) {
                keepAwake = true;
            }
        }

        return keepAwake;
    }

    private GBatteryProvider _batteryProvider;
    private GTimer watchdogTimer;
    private int _minLevel = 0;
    private int _maxLevel = 100;
    private int _lastLevel = -1;
    private CommonSink _eventSink = new CommonSink(Helpers.staticString("BatteryManager"));
    private GBrirotoPrivate _briroto;
    private boolean _batteryLevelGood = true;
    private boolean _batteryForce = false;
    private boolean _plugged = false;

    private boolean _wakeLockEnabled = true;

    /**
     * Watchdog period in milliseconds.
     */
    private static final long WATCHDOG_TIME = 30000L;                      // 30 seconds
}
