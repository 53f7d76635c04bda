package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;

import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Starts and stops the local BrirotoService together with its receivers for a Briroto instance.
 */
class BrirotoServiceWrapper implements GServiceWrapper
{
    @Override
    public void start(GBriroto briroto)
    {
        GBrirotoPrivate brirotoPrivate = (GBrirotoPrivate)briroto;
        _context = brirotoPrivate.getContextHolder().getContext();

        // Switch the global reference to the new Briroto instance, and then start the
        // local BrirotoService.
        BrirotoService._briroto = brirotoPrivate;
        Debug.log(Debug.INFO, "ServiceWrapper.start() - calling local startService()");
        startLocalService();
        BrirotoService.initializeNotifications();

        // If account sharing is enabled, create broadcaster
        if (brirotoPrivate.isAccountSharingEnabled())
        {
            _accountSharing = new AccountChangeBroadcaster();
            _accountSharing.start(brirotoPrivate);
        }

        // Create the connectivity listener to track network connectivity.
        _connectivityListener = new ConnectivityListener();
        _connectivityListener.start(_context, brirotoPrivate);

        // Register for clock set events
        _timeSetReceiver = new TimeSetReceiver(this);
        _timeSetReceiver.register(_context);

        // Register for the appropriate push notifications
        if (Helpers.safeEquals(Platform.getPushType(), "google"))
        {
            // Any other push type is tried through the ADM wrapper. Failures there are ignored so
            // start() still completes.
            GCMReceiver.register();
        }
        else
        {
            try
            {
                new ADMWrapper().register(_context);
            }
            catch (Throwable t)
            {
            }
        }
    }

    @Override
    public void stop()
    {
        // Teardown is in roughly reverse order of start(). The global reference is cleared before
        // the service stops.
        if (_timeSetReceiver != null)
        {
            _timeSetReceiver.stop();
            _timeSetReceiver = null;
        }

        if (_connectivityListener != null)
        {
            _connectivityListener.stop();
            _connectivityListener = null;
        }

        if (_accountSharing != null)
        {
            _accountSharing.stop();
            _accountSharing = null;
        }

        // Clear the global reference, and then stop the local service.
        BrirotoService._briroto = null;
        Debug.log(Debug.INFO, "ServiceWrapper.stopService() - calling local stopService()");
        stopLocalService();
    }

    @Override
    public void setActive(boolean active)
    {
        // If we're setting ourselves active, re-start the
        // service. Otherwise do nothing.
        if (active)
        {
            Debug.log(Debug.INFO, "ServiceWrapper.setActive() - calling local startService()");
            // Inactive does not stop the service. Only stop() does.
            startLocalService();
        }
    }

    private void startLocalService()
    {
        Intent localService = new Intent(_context, BrirotoService.class);
        localService.setPackage(_context.getPackageName());

        _context.startService(localService);
    }

    private void stopLocalService()
    {
        Intent localService = new Intent(_context, BrirotoService.class);
        localService.setPackage(_context.getPackageName());

        // Stop is a no-op if already stopped.
        _context.stopService(localService);
    }

    private ConnectivityListener _connectivityListener;
    private Context _context;

    private TimeSetReceiver _timeSetReceiver;

    private AccountChangeBroadcaster _accountSharing;
}
