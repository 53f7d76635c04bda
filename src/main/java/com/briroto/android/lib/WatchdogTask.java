package com.briroto.android.lib;

/**
 * Periodic check run by the battery manager's watchdog timer on the Briroto handler.
 */
class WatchdogTask implements Runnable
{

    public WatchdogTask(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        locationManager = (GLocationManagerPrivate) _briroto.getLocationManager();
        historyManager = (GHistoryManagerPrivate) _briroto.getHistoryManager();
    }

    // Runnable Overrides
    public void run()
    {
        // Keep-awake is re-evaluated last because it may stop the very timer running this task.
        if (_briroto.isStarted()) {
            // Update the history manager
            historyManager.updateState(_briroto.getTime());

            // Make sure we have location manager running if we should
            boolean sharing = _briroto.isSharing();
            locationManager.startStopLocation(sharing);

            // Update wake lock (which will handle running watchdog timer)
            GBatteryManagerPrivate manager = (GBatteryManagerPrivate) _briroto.getBatteryManager();
            manager.setKeepAwake();
        }
    }

    private GBrirotoPrivate _briroto;
    private GLocationManagerPrivate locationManager;
    private GHistoryManagerPrivate historyManager;

}
