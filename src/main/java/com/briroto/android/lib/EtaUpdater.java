package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

//  =======================================================================
/**
*   Keeps the ETA of its tickets up to date by periodically recalculating
*   the route from the current location to the destination.
*/

class EtaUpdater implements GEtaUpdater
{
    //  static constants
    private static final long DIRECTION_INTERVAL    = 60000;    //  Calculate route every 60 seconds

    //  constructor
    public EtaUpdater(GLatLng destination)
    {
        //  save passed in parameters
        _destination = destination;

        //  create collection of tickets
        _tickets = new GHashtable<GTicketPrivate,Long>();

        //  by default no route request is pending
        _routePending = false;

        //  by default assume the ETA is now
        _routeTime = 0;
    }

    //  start the ETA updater
    public void start(GBrirotoPrivate briroto)
    {
        //  see if we haven't been initialized
        if (_briroto == null)
        {
            // A second start() is ignored while already started; stop() clears _briroto so that a
            // later start() can take a new instance.
            _briroto = briroto;
        }
    }

    //  stop the ETA updater
    public void stop()
    {
        //  see if we've been initialized
        if (_briroto != null)
        {
            //  cancel pending timers and listeners
            cancelTimer();
            // The timer and listener are torn down before _briroto is cleared, because both need
            // it to reach the handler and the listener list.
            stopLocationListener();

            //  and we're done
            _briroto = null;
        }
    }

    //   retrieve the current destination for ETA calculation
    @Override
    public GLatLng getDestination()
    {
        //  return current destination
        return _destination;
    }

    //  add ticket for ETA calculation
    public void addTicket(GTicketPrivate ticket)
    {
        //  add ticket and refresh route (immediately)
        _tickets.put(ticket, 0L);
        // The ticket starts with a value of 0 that nothing here reads; a forced route gives the
        // new ticket an ETA without waiting for the 60-second timer.
        requestRoute(true);
    }

    //  remove ticket for ETA calculation
    public void removeTicket(GTicketPrivate ticket)
    {
        //  remove ticket from collection
        _tickets.remove(ticket);

        //  see if anything left
        if (_tickets.size() == 0)
        {
            //  no active tickets, so can stop timer
            cancelTimer();
        }
    }

    //  see if managing any tickets
    @Override
    public boolean hasTickets()
    {
        //  see if anything left
        return(_tickets.size() > 0);
    }

    //  force route update at this time
    @Override
    public void updateRoute()
    {
        //  request a new route immediately
        requestRoute(true);
    }

    //  called when a route has been calculated
    public void routeCalculated(long routeStart, long routeLength, GTrack track)
    {
        //  see if we've been stopped (but timer still out there)
        if (_briroto != null)
        {
            //  no route in progress
            _routePending = false;

            //  see if this is a valid ETA request (timestamps are valid)
            if ((routeStart != 0) && (routeLength != 0))
            {
                //  cache arrival time
                _routeTime = routeLength;

                //  apply calculated trip to all tickets
                Enumeration<GTicketPrivate> e = _tickets.keys();
                // Tickets that are no longer active stay in the table but get no ETA; only
                // removeTicket() takes them out.
                while (e.hasMoreElements())
                {
                    //  grab current ticket
                    GTicketPrivate ticket = e.nextElement();

                    //  apply ETA to ticket (verify still active)
                    if (ticket.isActive())
                        ticket.updateEta(1, routeStart, routeLength, 1, ticket.isVisible() ? track : null);
                }
            }

            //  finally, schedule timer
            scheduleTimer();
        }
    }

    /*--------------------------------------------------*/
    /*  Implementation Methods                          */
    /*--------------------------------------------------*/

    //  schedule update timer
    private void scheduleTimer()
    {
        //  cancel the existing timer
        cancelTimer();

        //  schedule the update timer
        _timer = new DirectionsTimer(Helpers.wrapThis(this));
        // Each timer fires once; routeCalculated() calls this again, so updates repeat about every
        // 60000 ms for as long as routes come back.
        _briroto.getHandler().postDelayed(_timer, DIRECTION_INTERVAL);
    }

    //  cancel update timer
    private void cancelTimer()
    {
        //  see if a timer is currently scheduled
        if (_timer != null)
        {
            //  cancel the timer
            _briroto.getHandler().cancel(_timer);
            // The reference is cleared so the next cancel does not touch a timer that is already
            // gone.
            _timer = null;
        }
    }

    //  create location listener
    private void startLocationListener()
    {
        //  see if need to register
        if (_locationListener == null)
        {
            //  create and register listener
            _locationListener = new LocationAcquiredListener(Helpers.wrapThis(this));
            // The listener holds this updater through wrapThis; it stays registered until a
            // location arrives or stop() is called.
            _briroto.addListener(_locationListener);
        }
    }

    //  clean-up location listener
    private void stopLocationListener()
    {
        //  see if something is registered
        if (_locationListener != null)
        {
            //  yes, stop listening for location and cleanup listener
            _briroto.removeListener(_locationListener);
            // The null check keeps a second stop from unregistering twice.
            _locationListener = null;
        }
    }

    //  request a new route calculation
    private void requestRoute(boolean force)
    {
        //  make sure we have been started and that we aren't waiting for
        //  a current request to complete
        if ((_briroto != null) && !_routePending)
        {
            //  cancel the current timer
            cancelTimer();

            //  get current location
            GLocation loc = _briroto.getLocationManager().getLocation();

            //  see if we don't have any location
            if (loc == null)
            {
                //  no location (start listener for when one is acquired)
                startLocationListener();
            }
            else
            {
                //  see if we need to force the calculation (or we
                //  have moved away from the previous location)
                if (force || (_lastLocation == null) || (loc.distanceTo(_lastLocation) >= 150.0F))
                {
                    //  note that we're processing a route request
                    _routePending = true;

                    //  cache last location
                    _lastLocation = loc;

                    //  grab configured directions provider
                    GPrimitive provider = _briroto.getConfig().getDirectionsProvider();

                    //  see if the provider needs the server credentials
                    GPrimitive primParams = CoreFactory.createPrimitive(2);
                    // Only a provider whose "src" is 4 is given the base URL and access token;
                    // other providers get an empty two-entry table.
                    if ((int)provider.getLong(Helpers.staticString("src")) == 4)
                    {
                        // These credentials come from the running instance at call time, so they
                        // can change between requests.
                        primParams.put(CoreFactory.createString("base_url"), _briroto.getBaseUrl());
                        primParams.put(CoreFactory.createString("access_token"), _briroto.getAccessToken());
                    }

                    //  calculate route
                    DirectionsDispatcher.dispatchDirectionsJob(_briroto.getJobQueue(), provider, primParams, _briroto.getTime(), _lastLocation, _destination, _briroto.getDirectionsManager().getTravelMode(), Helpers.wrapThis(this));
                }
                else
                {
                    //  still near the same spot, so skip directions, but still notify that 'routeCalculated'
                    routeCalculated(_briroto.getTime(), _routeTime, null);
                }
            }
        }
    }

    //  notify that location was acquired
    final void onLocationAcquired()
    {
        //  stop listener
        stopLocationListener();

        //  update route
        requestRoute(true);
    }

    //  notify that timer has fired
    final void onTimerFired()
    {
        //  clear timer reference
        _timer = null;

        //  update route unless still near the last location
        requestRoute(false);
    }

    //  internal fields
    private GBrirotoPrivate                     _briroto;
    /**
     * The destination is fixed at construction; nothing here changes it.
     */
    private GLatLng                             _destination;
    /**
     * Only the keys are used, as a set of tickets.
     */
    private GHashtable<GTicketPrivate,Long>     _tickets;
    /**
     * This stays true from a request until routeCalculated() runs, and blocks overlapping
     * requests. If no callback ever arrives, no further routes are requested.
     */
    private boolean                             _routePending;
    /**
     * This holds the origin of the last real request; a new request is made only after moving 150
     * m or more, unless forced.
     */
    private GLocation                           _lastLocation;
    /**
     * This holds the last route length, reused as the ETA when the route is skipped because the
     * location has not moved far.
     */
    private long                                _routeTime;
    /**
     * While this is non-null a delayed callback is queued on the handler.
     */
    private Runnable                            _timer;
    /**
     * This is non-null only while waiting for a first location fix.
     */
    private GEventListener                      _locationListener;
}

//  =======================================================================
