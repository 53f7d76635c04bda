/*
 * Decides when a monitored region has been entered, from a stream of location fixes.
 * locationChanged and startMonitoring run updateDistances, which records each region's current
 * worst-case distance and closest approach, then calls evaluateRegions. The periodic CheckTask
 * calls evaluateRegions directly, so dwell timers can complete without new fixes. evaluateRegions
 * first marks a region inside once it has stayed long enough in an accuracy tier, then reports it
 * once, when its deadline passes or it has moved away. _checkTask stays non-null from
 * scheduleCheck until cancelCheck.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Reports region entry through the proximity listener. It checks regions whenever a location
 * arrives, and also every CHECK_INTERVAL_MS on the handler while any region is monitored. Every
 * region handed in must be a RegionImpl, because the distance bookkeeping casts to it.
 */
class BrirotoProximityProvider implements GProximityProvider
{
    //  Constants.
    public static final long CHECK_INTERVAL_MS          = 5000;

    //  Constructors.
    public BrirotoProximityProvider(GHandler handler)
    {
        // No task is posted until a region is monitored.
        _handler = handler;
        _regions = new GVector<GRegion>();
    }

    //  GProximityProvider interface.
    @Override
    public void setProximityListener(GProximityListener listener)
    {
        _proximityListener = listener;
    }

    @Override
    public void locationChanged(GLocation location)
    {
        // A null location is stored, which stops further distance updates until a real fix
        // arrives, but nothing is recalculated for it.
        _lastLocation = location;
        if (_lastLocation != null)
        {
            // updateDistances also evaluates regions, so a location can call regionEntered before
            // this method returns.
            updateDistances(_lastLocation);
        }
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        // The region is not checked for duplicates, so adding it twice makes it evaluated and
        // reported twice.
        _regions.addElement(region);
        if (_lastLocation != null)
        {
            // New regions get distances at once from the last known fix instead of waiting for the
            // next location.
            updateDistances(_lastLocation);
        }
        if (_regions.size() > 0)
        {
            // After an add the size test always passes; scheduleCheck itself ignores repeated
            // calls.
            scheduleCheck();
        }
    }

    @Override
    public void startMonitoring(GArray<GRegion> regions)
    {
        // Regions are appended one by one with no duplicate check, then distances are updated once
        // for the whole batch.
        int countRegions = regions.length();
        for ( int r = 0; r < countRegions; ++r ) {
            GRegion region = regions.at( r );
            _regions.addElement(region);
        }
        if (_lastLocation != null)
        {
            updateDistances(_lastLocation);
        }
        if (_regions.size() > 0)
        {
            // An empty argument with nothing already monitored schedules no check.
            scheduleCheck();
        }
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        // Once the last region is removed, the periodic check is cancelled so the handler stops
        // firing.
        _regions.removeElement(region);
        if (_regions.size() == 0)
        {
            cancelCheck();
        }
    }

    @Override
    public GArray<GRegion> detachRegions()
    {
        // The timer is stopped before the list is handed over, so no check runs on regions the
        // caller now owns.
        cancelCheck();

        // The caller takes the existing vector as it is, and the monitor carries on with an empty
        // one.
        GVector<GRegion> varray = _regions;
        _regions = new GVector<GRegion>();
        return varray;
    }

    //  Private methods.
    //  Returns true if any region was entered.
    private boolean updateDistances(GLocation location)
    {
        // calculate distance to each region and grab best fix
        long now = Concurrent.getTime();
        // Region fields are changed in place, so closest approaches and tier clocks carry over
        // between fixes and stay with regions after detachRegions.
        int count = _regions.size();
        for (int r = 0; r < count; ++r)
        {
            // bestAccuracy becomes the worst-case distance, which is the distance plus the
            // horizontal accuracy radius. For example, 80 m away with 40 m accuracy gives 120.
            RegionImpl region = (RegionImpl) _regions.elementAt(r);
            // bestAccuracy is overwritten on every fix, while bestDistance below keeps the
            // minimum.
            region.bestAccuracy = location.distanceTo(region);
            if ( location.hasHAccuracy() )
            {
                region.bestAccuracy += location.getHAccuracy();
            }
            // bestDistance only ever decreases. It is the closest worst-case distance seen so far,
            // and the exit test in evaluateRegions compares against it.
            if (region.bestAccuracy < region.bestDistance)
            {
                region.bestDistance = region.bestAccuracy;
                // The deadline is reset on every new best only before the region counts as inside,
                // or while the deadline is more than 20 s away. Once inside, it can only be pulled
                // closer.
                if ( ( region.earliestTime - now ) > 20*1000 || !region.wasInside )
                {
                    // For example, a bestDistance of 100 gives a deadline of now + 20000 + 80000
                    // ms.
                    region.earliestTime = now + 20*1000 + 1000L * (long)(region.bestDistance / 1.25);
                }
            }
        }

        // Evaluation uses the same now that set the deadlines, so a region already inside whose
        // deadline has passed is reported on this fix.
        return evaluateRegions(now);
    }


    /**
     * This is public because CheckTask calls it on each timer tick with the current time.
     */
    public boolean evaluateRegions(long now)
    {
        // Becomes true if any region is reported in this call.
        boolean entered              = false;
        GVector<GRegion> enteredList = null;
        int count = _regions.size();
        for (int r = 0; r < count; ++r)
        {
            RegionImpl region = (RegionImpl) _regions.elementAt(r);
            // A region becomes inside after staying within one of 8 accuracy tiers long enough.
            // Tier i needs bestAccuracy <= 1000 - i*135.7 and a dwell of 300000 - i*42857 ms. For
            // example, tier 0 needs 1000 for 300 s, and tier 7 needs about 50 for about 0 ms, so a
            // better fix needs less waiting. wasInside is never cleared here.
            if ( !region.wasInside ) {
                for (int i=0; i<RegionImpl.SAMPLE_COUNT; ++i)
                {
                    // For example, tier 3 needs 1000 - 407.1 = 592.9 and 300000 - 128571 = 171429
                    // ms, so a reading of 500 must hold about 171 s there unless a looser tier's
                    // older clock finishes first.
                    long minTime = (long)( 300000.0f - i*42857.145f );
                    float minAccuracy = 1000.0f - i*135.71428f;
                    // Limits fall as i grows, so a reading that fails tier i fails every later
                    // tier too, and all those tiers are reset in the same pass.
                    if ( region.bestAccuracy <= minAccuracy ) {
                        // 0 marks a tier with no start time yet. The first sample within the tier
                        // starts its clock.
                        if ( 0 == region.samples[i] ) {
                            region.samples[i] = now;
                        }
                        if ((now - region.samples[i]) >= minTime) {
                            region.wasInside = true;
                            // The break leaves the later tiers' clocks as they were, which no
                            // longer matters because wasInside stays set.
                            break;
                        }
                    } else {
                        // Leaving a tier's accuracy restarts that tier's dwell timer.
                        region.samples[i] = 0;
                    }
                }
            }

            // An inside region is reported when its deadline has passed or it has moved 500 beyond
            // its closest point.
            if (region.wasInside && !region.wasEntered && (region.earliestTime <= now || region.bestAccuracy >= (region.bestDistance + 500)))
            {
                // With bestDistance 100, a reading of 600 or more reports the region before its
                // deadline; wasEntered then stops any second report, and this class never clears
                // it.
                region.wasEntered = true;
                entered = true;
                if ( null == enteredList ) {
                    enteredList = new GVector<GRegion>();
                }
                enteredList.addElement(region);
            }
        }

        // Entries are gathered first and reported after the loop, so a listener that changes
        // _regions cannot disturb the iteration.
        if ( null != enteredList ) {
            int countEntered = enteredList.size();
            for ( int e = 0; e < countEntered; ++e ) {
                GRegion enteredRegion = enteredList.elementAt( e );
                // fire proximity listener
                if (_proximityListener != null)
                {
                    // With no listener the regions are still marked entered, so they are not
                    // reported if a listener is set later.
                    _proximityListener.regionEntered(enteredRegion);
                }
            }
        }

        // True exactly when at least one region was reported in this call.
        return entered;
    }

    private void scheduleCheck()
    {
        // Only one task is ever posted. Later calls while a task exists do nothing.
        if (_checkTask == null)
        {
            _checkTask = new CheckTask(Helpers.wrapThis(this));
            // The first run waits the full CHECK_INTERVAL_MS of 5000 ms instead of running at
            // once.
            _handler.postDelayed(_checkTask, CHECK_INTERVAL_MS);
        }
    }

    private void cancelCheck()
    {
        if (_checkTask != null)
        {
            _handler.cancel(_checkTask);
            // Clearing the field lets scheduleCheck post a fresh task next time and makes
            // rescheduleCheck do nothing.
            _checkTask = null;
        }
    }

    public void rescheduleCheck()
    {
        // Only reposts while the task is still set, so cancelCheck() during a run ends the cycle.
        if (_checkTask != null)
        {
            // The same task object is posted again, so cancelCheck can still find and cancel it.
            _handler.postDelayed(_checkTask, CHECK_INTERVAL_MS);
        }
    }

    //  Private members.
    private GVector<GRegion>                    _regions;
    /**
     * Last fix received; null before the first one and after a null location.
     */
    private GLocation                           _lastLocation;
    private GProximityListener                  _proximityListener;
    private GHandler                            _handler;
    /**
     * Guard for scheduleCheck and rescheduleCheck; set and cleared only by scheduleCheck and
     * cancelCheck.
     */
    private Runnable                            _checkTask;
}
