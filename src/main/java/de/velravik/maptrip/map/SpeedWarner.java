package de.velravik.maptrip.map;

import android.content.res.AssetFileDescriptor;

import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MaptripMediaPlayer;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.Vector;

/**
 * The SpeedWarner represents the singleton speed warning unit that broadcasts any speed warnings
 * to registered SpeedWarnerListener objects.
 */
public class SpeedWarner implements BlitzerWarnerListener
{
    /**
     * Package-private static that nothing in this class reads or writes.
     */
    static double testonly_callcount = 0;

    /**
     * Not read anywhere in this class; the acoustic repeat state lives in
     * acousticwarningrepeatcount.
     */
    private final int SPEEDWARNING_CNT = 1;
    /**
     * Number of visual warning repetitions, one per flashing period.
     */
    private final int VISUALWARNINGREPEATCOUNT = 999;

    /**
     * Milliseconds between visual flash toggles; each timeout rearms the visual timer with this
     * period while repeats remain.
     */
    private final int FLASHINGPERIOD = 1000;
    /**
     * Milliseconds before the acoustic warning is broadcast again while speeding continues, so
     * 60000 gives one signal per minute.
     */
    private final int RINGRINGPERIOD = 60000;
    private TimeoutHandler noUpdateHandler;
    /**
     * Handles the speed warning timer for visual outputs.
     */
    private TimeoutHandler visualWarningTimeout = null;
    /**
     * Handles the speed warning timer for sound outputs.
     */
    private TimeoutHandler acousticWarningTimeout = null;
    /**
     * Internal variable for remaining visual warnings.
     */
    private int visualwarningrepeatcount = VISUALWARNINGREPEATCOUNT;
    /**
     * Internal variable for remaining acoustic warnings.
     */
    private int acousticwarningrepeatcount = 1;
    /**
     * The current speed.
     */
    private double currentSpeed = 0;
    /**
     * The current speed limit.
     */
    private double currentSpeedlimit = 0;
    /**
     * The new speed limit provided by external sources.
     */
    private double newSpeedlimit = 0;
    /**
     * The speed limit provided by map events.
     */
    private double mapSpeedlimit = 0;
    /**
     * The speed limit provided by blitzer warnings.
     */
    private double blitzerSpeedlimit = 0;
    /**
     * The speed limit provided by speed camera events.
     */
    private double cameraSpeedlimit = 0;
    /**
     * Counts the set map speed limits within a range of setMapSpeedlimit and setCameraSpeedLimit operations.
     */
    private int speedLimitMapCameraCnt = 0;
    /**
     * Limits the value of speedLimitMapCameraCnt.
     */
    private int speedLimitMapCameraCntLimit = 3;
    /**
     * The SpeedWarner object.
     */
    private static SpeedWarner instance = null;
    /**
     * Holds a registry of all registered SpeedWarnerListener object.
     */
    private Vector<SpeedWarnerListener> listeners;
    /**
     * Holds the acoustic warning signal.
     */
    private AssetFileDescriptor afd;

    private SpeedWarner()
    {
        // Registers this instance with BlitzerWarner so onBlitzerSpeed feeds setBlitzerSpeedlimit.
        // reset() does not remove that registration.
        BlitzerWarner.Instance().addBlitzerWarnerListener(this);
        listeners = new Vector<>();
        initTimeoutHandler();
    }

    /**
     * Creates or returns the SpeedWarner object.
     *
     * @return the SpeedWarner object
     */
    public static SpeedWarner Instance()
    {
        // Not synchronized, so creation is only single-instance when Instance() is called from one
        // thread.
        if (instance == null)
        {
            instance = new SpeedWarner();
        }
        return instance;
    }

    /**
     * Sets the number of map speed limit broadcasts to accept only after an
     * initially camera speed limit broadcast.
     *
     * @param limit the number of map speed limit broadcasts to accept
     */
    public void setSpeedLimitMapCameraCntLimit(int limit)
    {
        speedLimitMapCameraCntLimit = limit;
    }

    /**
     * Returns the the number of map speed limit broadcasts to accept only after an
     * initially camera speed limit broadcast.
     *
     * @return the number of map speed limit broadcasts to accept
     */
    public int getSpeedLimitMapCameraCntLimit()
    {
        return speedLimitMapCameraCntLimit;
    }

    /**
     * Returns the current map speed limit broadcast count.
     *
     * @return the current map speed limit broadcast count
     */
    public int getSpeedLimitMapCameraCnt()
    {
        return speedLimitMapCameraCnt;
    }

    /**
     * Returns the current speed limit as derived from map data.
     *
     * @return the current map speed limit
     */
    public double getMapSpeedlimit()
    {
        return mapSpeedlimit;
    }

    /**
     * Initializes the timer handlers for visual and acoustic speed warnings.
     */
    private void initTimeoutHandler()
    {
        // If AppSettingsManager has no instance, all three handlers stay null; doSpeedWarning then
        // calls initTimeoutHandler again on the next update.
        if(AppSettingsManager.Instance() != null)
        {
            // visual warning timeout for repeat count
            visualWarningTimeout = new TimeoutHandler( new TimeoutHandlerListener()
            {
                @Override
                public void timeout()
                {
                    Log.i( "SpeedWarner", "VisualWarnerTimeout count:" + visualwarningrepeatcount + " speed:" + currentSpeed + " limit:" + currentSpeedlimit );

                    if( visualwarningrepeatcount > 0 )
                    {
                        for( SpeedWarnerListener lis : listeners )
                        {
                            // Odd counts pass true and even counts pass false, so isFirstLevel
                            // alternates each FLASHINGPERIOD. The remaining count runs down from
                            // 999 to 1, which gives the flashing.
                            lis.onSpeedWarning( true, (visualwarningrepeatcount % 2 == 1) ? true:false, currentSpeed, currentSpeedlimit );
                        }
                    }
                    else
                    {
                        for( SpeedWarnerListener lis : listeners )
                        {
                            // Sent once the count reaches 0, so listeners hide the warning after
                            // the repeats run out.
                            lis.onSpeedWarning( false, false, currentSpeed, currentSpeedlimit );
                        }
                    }

                    // warning repeat count update

                    if( --visualwarningrepeatcount < 0 )
                    {
                        //disable visual warning
                        visualWarningTimeout.stop();
                        // Clamped back to 0 after going to -1, so a later visual check never sees
                        // a negative count.
                        visualwarningrepeatcount = 0;
                    }
                    else
                    {
                        visualWarningTimeout.start( FLASHINGPERIOD );
                    }


                }
            } );

            if(AppSettingsManager.Instance().isSpeedWarningConfigurable())
            {
                // acoustic warning repeat timer (every x minutes repeat warning)
                acousticWarningTimeout = new TimeoutHandler( new TimeoutHandlerListener()
                {
                    @Override
                    public void timeout()
                    {
                        Log.i( "SpeedWarner", "AcousticWarnerTimeout count:" + acousticwarningrepeatcount + " speed:" + currentSpeed + " limit:" + currentSpeedlimit );
                        // acousticwarningrepeatcount is only ever set to 1 in this class, so every
                        // timeout re-broadcasts and then rearms itself.
                        if( acousticwarningrepeatcount > 0 )
                            broadcastAcousticWarningToListeners( true );

                        // warning repeat count keeps unchanged
                        acousticWarningTimeout.start( RINGRINGPERIOD );

                    }
                } );
            }

            // Watchdog that doSpeedWarning rearms with 5000 ms on every call. If no speed update
            // arrives within that time, listeners get speed -1 and the warning is hidden.
            noUpdateHandler = new TimeoutHandler( new TimeoutHandlerListener()
            {
                @Override
                public void timeout()
                {
                    Log.w( "SpeedWarner", "noUpdateHandler got 5 sec no gps" );
                    for( SpeedWarnerListener lis : listeners )
                    {
                        lis.onSpeedWarning( false, false, -1, currentSpeedlimit );
                    }
                }
            } );
        }
    }

    /**
     * Sets the acoustic speed warning signal.
     *
     * @param acousticWarningAssetFileDescriptor the AssetFileDescriptor of the acoustic signal
     */
    public void setAcousticSignal( AssetFileDescriptor acousticWarningAssetFileDescriptor )
    {
        this.afd = acousticWarningAssetFileDescriptor;
    }

    /**
     * Uninitializes the SpeedWarner.
     */
    public void uninit()
    {
        if( visualWarningTimeout != null )
        {
            visualWarningTimeout.reset();
            visualWarningTimeout = null;
        }
        if( acousticWarningTimeout != null )
        {
            acousticWarningTimeout.reset();
            acousticWarningTimeout = null;
        }
        if( noUpdateHandler != null )
        {
            noUpdateHandler.reset();
            noUpdateHandler = null;
        }

        afd = null;
        // listeners is not nulled, so the instance can still take listeners after uninit. The
        // handlers are left null until doSpeedWarning recreates them.
        listeners.clear();
    }

    /**
     * Resets the SpeedWarner system.
     */
    public static void reset()
    {
        if( instance != null )
        {
            instance.uninit();
        }

        instance = null;
    }

    /**
     * Registers a SpeedWarnerListener.
     *
     * @param listener the SpeedWarnerListener to be registered
     */
    public void addListener( SpeedWarnerListener listener )
    {
        if( listener != null && !listeners.contains( listener ) )
        listeners.add( listener );
    }

    /**
     * Removes a previously registered SpeedWarnerListener.
     *
     * @param listener the SpeedWarnerListener to be removed
     */
    public void removeListener( SpeedWarnerListener listener )
    {
        if( listener != null )
            listeners.remove( listener );
    }

    /**
     * Broadcasts speed waring changes to registered SpeedWarnerListener.
     */
    private void broadcastAcousticWarningToListeners( boolean startSound )
    {
        for( SpeedWarnerListener l : listeners )
        {
            l.onSpeedWarningAcoustic( startSound, afd );
        }
    }

    /**
     * Sets a new map speed limit. After more than speedLimitMapCameraCntLimit map speed limits
     * without a camera speed limit, the camera speed limit is discarded.
     * Map speed limits get discarded when a blitzer or camera provides an overriding speed limit.
     *
     * @param limit the map speed limit
     */
    public void setMapSpeedlimit( double limit )
    {
        Log.i( "SpeedWarner", "new map speedlimit: " + limit );
        mapSpeedlimit = limit;

        // Counts map updates since the last camera limit. With a limit of 3, the 4th map update
        // clears cameraSpeedlimit and the count starts again from 0.
        ++speedLimitMapCameraCnt;
        if( speedLimitMapCameraCnt > speedLimitMapCameraCntLimit )
        {
            // forget old cameraspeed after x times map
            cameraSpeedlimit = 0;
            speedLimitMapCameraCnt = 0;
        }
        if( mapSpeedlimit > 0 )
        {
            // A positive blitzer or camera limit, or camera -2, takes priority. In those cases the
            // map limit is stored but newSpeedlimit is left as it was.
            if( blitzerSpeedlimit > 0 || cameraSpeedlimit > 0 || cameraSpeedlimit == -2 )
            // Dont override antispeedcamera limit -2
            {
                //ignore mapspeedlimit if blitzerspeedlimit is ev. valid
            }
            else
                newSpeedlimit = mapSpeedlimit;
        }
        else
        {
            // Dont override antispeedcamera limit -2
            if( blitzerSpeedlimit > 0 )
                newSpeedlimit = blitzerSpeedlimit;
            else if( cameraSpeedlimit > 0 || cameraSpeedlimit == -2 )
            {
                //do not reset realspeedlimit from cameralimit (see setcameraspeedlimit for reset logic)
                if( cameraSpeedlimit == -2 )
                    newSpeedlimit = -1;
                else
                    newSpeedlimit = cameraSpeedlimit;
            }
            else
                newSpeedlimit = -1;
        }
    }

    /**
     * Sets a speed limit from camera information and resets speedLimitMapCameraCnt.
     *
     * @param limit the camera speed limit
     */
    public void setCameraSpeedlimit( double limit )
    {
        Log.i( "SpeedWaner", "new camera speedlimit: " + limit );
        // A camera update restarts the window of map updates it survives.
        speedLimitMapCameraCnt = 0;
        cameraSpeedlimit = limit;
        if( cameraSpeedlimit > 0 || cameraSpeedlimit == -2 ) //Antispeedcameralimit -2
        {
            // Dont override blitzerspeedlimit
            if( blitzerSpeedlimit > 0 )
            {
            }
            else if( cameraSpeedlimit == -2 )
                newSpeedlimit = -1;
            else
                newSpeedlimit = cameraSpeedlimit;
        }
        else
        {
            // A camera value of 0 or another non-positive value, other than -2, falls back in
            // order to blitzer, then map, then -1 for none.
            if( blitzerSpeedlimit > 0 )
                newSpeedlimit = blitzerSpeedlimit;
            else if( mapSpeedlimit > 0 )
                newSpeedlimit = mapSpeedlimit;
            else
                newSpeedlimit = -1;
        }
    }

    /**
     * Sets a speed limit derived from blitzer warnings.
     *
     * @param limit the blitzer speed limit
     */
    public void setBlitzerSpeedlimit( double limit )
    {
        Log.d( "SpeedWarner", "new blitzer speedLimit: " + limit + " map: " + mapSpeedlimit + " camera: " + cameraSpeedlimit );
        blitzerSpeedlimit = limit;

        // Any positive blitzer limit overrides both the camera and map limits.
        if( blitzerSpeedlimit > 0 )
        {
            // blitzerspeedlimit is master
            newSpeedlimit = blitzerSpeedlimit;
        }
        else
        {
            if( cameraSpeedlimit > 0 || cameraSpeedlimit == -2 ) //Antispeedcameralimit -2
            {
                if( cameraSpeedlimit == -2 )
                    newSpeedlimit = -1;
                else
                    newSpeedlimit = cameraSpeedlimit;
            }
            else
            {
                if( mapSpeedlimit > 0 )
                    newSpeedlimit = mapSpeedlimit;
                else
                    newSpeedlimit = -1;
            }
        }
    }

    /**
     * Stops all running timers and broadcasts -followed by SpeedWarner.stopWarning()- resets current states.
     * Initiates broadcasts of false acoustic and visual speed warnings to all registered listeners.
     */
    public void stopWarning()
    {
        // The acoustic stop broadcast goes out before the visual one. The repeat counters return
        // to their start values so the next speeding begins a fresh cycle.
        broadcastAcousticWarningToListeners( false );
        for( SpeedWarnerListener lis : listeners )
        {
            lis.onSpeedWarning( false, false, currentSpeed, currentSpeedlimit );
        }
        if( visualWarningTimeout != null )
            visualWarningTimeout.stop();
        if( acousticWarningTimeout != null )
            acousticWarningTimeout.stop();
        visualwarningrepeatcount = VISUALWARNINGREPEATCOUNT;
        acousticwarningrepeatcount = 1;
    }

    /**
     * Requests a speed warning update based on current speed and current speed limit.
     */
    public void doManualUpdate()
    {
        doSpeedWarning( currentSpeed );
    }

    /**
     * Manages consecutive speed warnings based on current speed and speed limit.
     *
     * @param speed the current speed
     */
    public void doSpeedWarning( double speed )
    {
        // Handlers are rebuilt lazily here after uninit(), or after a construction in which no
        // settings were available yet.
        if( (visualWarningTimeout == null ) || ((AppSettingsManager.Instance().isSpeedWarningConfigurable()) && (acousticWarningTimeout == null)))
        {
            initTimeoutHandler();
        }

        double acousticallyWarnedSpeed;
        double visuallyWarnedSpeed;
        boolean acousticWarningActive = false;
        boolean visualWarningActive = false;

        boolean startSpeeding = false;
        boolean continueSpeeding = false;

        currentSpeed = speed;

        int acousticVal = 0;
        int visualVal =0;
        if(AppSettingsManager.Instance().isSpeedWarningConfigurable())
        {
            acousticVal = AppSettingsManager.Instance().getSpeedWarningAcoustic();
            // The visual setting is in steps of 5 km/h. Example: setting 2 with limit 50 triggers
            // above 60.
            visualVal = AppSettingsManager.Instance().getSpeedWarningVisual() * 5;
        }

        if( noUpdateHandler != null )
        {
            noUpdateHandler.start( 5000 );
        }

        // speeds above the limit at which the warnings are triggered
        acousticallyWarnedSpeed = newSpeedlimit + (acousticVal * 5);
        visuallyWarnedSpeed = newSpeedlimit + visualVal;

        if( acousticWarningTimeout != null )
            acousticWarningActive =  acousticWarningTimeout.isWaiting();

        if( visualWarningTimeout != null )
            visualWarningActive =  visualWarningTimeout.isWaiting();

        // Only doing acoustic Warning when SpeedwarningConfigurable
        if( AppSettingsManager.Instance().isSpeedWarningConfigurable() )
        {
            // An acoustic setting of 0 disables sound. Both flags then stay false, so the branch
            // below stops the acoustic timer.
            if( acousticwarningrepeatcount < 1 || acousticVal ==0)
                Log.i( "SpeedWarner", "acoustic 1, speed:" + speed + " limit:" + newSpeedlimit );
            else if( acousticWarningActive == false)
            {
                Log.i( "SpeedWarner", "acoustic 2, speed:" + speed + " limit:" + newSpeedlimit );
                // A warning starts only when the timer is not already waiting, so the minute
                // timer, not every GPS update, drives the repeats.
                startSpeeding = (speed > acousticallyWarnedSpeed && newSpeedlimit > 0) ? true:false;
            }
            else
            {
                Log.i( "SpeedWarner", "acoustic 3, speed:" + speed + " limit:" + newSpeedlimit );
                //have a 5kmh grace to stop Warning (reduce ringringing)
                continueSpeeding = (newSpeedlimit > 0 && speed > (acousticallyWarnedSpeed - 5) && speed > newSpeedlimit) ? true:false;
            }

            if( startSpeeding )
            {
                Log.d( "SpeedWarner", "Acoustic start! " + acousticwarningrepeatcount + " act " + MaptripMediaPlayer.Instance().isActive() );
                broadcastAcousticWarningToListeners( true );
                // acousticWarningTimeout is non-null here because the configurable check above
                // matches the one used at creation.
                acousticWarningTimeout.start( RINGRINGPERIOD );
            }
            else if( continueSpeeding == false )
            {
                Log.d( "SpeedWarner", "Acoustic stop!" );
                // The stop is reached on every non-speeding update, including when acoustic
                // warnings are disabled.
                acousticWarningTimeout.stop();
            }

        }

        if( visualVal ==0 ) // visual disabled
        {
            Log.i( "SpeedWarner", "visual 1, speed:" + speed + " limit:" + newSpeedlimit );
            visualWarningActive = false;
        }
        else if( visualwarningrepeatcount == VISUALWARNINGREPEATCOUNT)
        {
            Log.i( "SpeedWarner", "visual 2, speed:" + speed + " limit:" + newSpeedlimit );
            visualWarningActive = ( newSpeedlimit > 0 && speed > visuallyWarnedSpeed ) ? true:false;
        }
        else
        {
            Log.i( "SpeedWarner", "visual 3, speed:" + speed + " limit:" + newSpeedlimit );
            //have a 5kmh grace to stop Warning (reduce flashing)

            visualWarningActive = (  newSpeedlimit > 0 && speed > (visuallyWarnedSpeed - 5) && speed > newSpeedlimit ) ? true:false;
        }
        // Updated before the timers fire, so their timeout callbacks report the newly chosen
        // limit.
        currentSpeedlimit = newSpeedlimit;
        if( visualWarningActive && visualwarningrepeatcount == VISUALWARNINGREPEATCOUNT )
        {
            Log.d( "SpeedWarner", "Visual start! " + visualwarningrepeatcount );
            // A 1 ms start makes the first flash appear almost at once; later flashes follow every
            // FLASHINGPERIOD.
            visualWarningTimeout.start( 1 );
        }
        else if( !visualWarningActive )
        {
            Log.d( "SpeedWarner", "Visual stop! " + visualwarningrepeatcount );
            // Resetting to full lets the next overspeed restart flashing. A listener hide message
            // is sent on every non-speeding update.
            visualwarningrepeatcount = VISUALWARNINGREPEATCOUNT;
            visualWarningTimeout.stop();
            for( SpeedWarnerListener lis : listeners )
            {
                if( lis != null )
                {
                    lis.onSpeedWarning( false, false, speed, newSpeedlimit );
                }
            }
        }
    }

    /**
     * Returns the overspeed state.
     *
     * @return the overspeed state
     */
    public boolean isSpeeding()
    {
        // A limit of 0 or -1 never counts as speeding.
        return (currentSpeedlimit>0 && currentSpeedlimit < currentSpeed);
    }

    /**
     * Returns the current speed.
     *
     * @return the current speed
     */
    public double getSpeed()
    {
        return currentSpeed;
    }

    /**
     * Returns the current speed limit.
     *
     * @return the current speed limit
     */
    public double getSpeedlimit()
    {
        return currentSpeedlimit;
    }

    @Override
    public void onBlitzerWarningVisual(boolean showWarning, boolean blinkWarning ,
    								int warninglevel,BlitzerType type,double speed)
    {
        // do nothing
    }

    @Override
    public void onBlitzerWarnerAcoustic(boolean startWarning,
            AssetFileDescriptor afd)
    {
        // do nothing
    }

    @Override
    public void onBlitzerSpeed(double blitzerSpeedKmh)
    {
        setBlitzerSpeedlimit(blitzerSpeedKmh);
    }

    @Override
    public void onBlitzerPassed(String Blitzerid, String BliterStree, BlitzerType selectedBlitzerType2t){
        // do nothing
    }

	@Override
	public void onBlitzerCategoryAvailable() {
		// do nothing
	}
}
