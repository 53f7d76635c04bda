/*
 * Turns proximity callbacks for speed-camera POI categories into graded visual, acoustic and
 * speed-limit events for registered listeners. onPoiWarning maps each reported distance to a
 * visual level 1–12 and an acoustic level 0–3, keeps only the nearest active camera, and notifies
 * listeners. Three TimeoutHandlers keep the display flashing, expire the nearest-camera lock and
 * track whether mobile camera data is fresh. startWarner and stopWarner switch the categories' map
 * visibility and warning distance; update, updateCategories and onPoiCategoriesBecomingAvailable
 * drive them. Warnings are accepted only once a category is known and the static flag, the app
 * setting and the features all allow it.
 */
package de.velravik.maptrip.map;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.text.format.Time;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Logging;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.PoiHandlingCallbackType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Realizes warning of moving (mobile) and static blitzer speed controls.
 * 
 * It is a Singleton to have only one instance running at any time.
 * 
 * Uses two PoiCategories to manage the blitzer POI warning triggers.
 * - staticBlitzerCategory 
 * - mobileBlitzerCategory
 */
public class BlitzerWarner implements NavigationStateListener
{
	/**
	 * Process-wide switch set by setEnabled; it is one of the three conditions combined in
	 * isEnabled(), onPoiWarning reads it directly, and reset() restores it to true.
	 */
	private static boolean isEnabled = true;
	/**
	 * Lazily created by Instance() and cleared by reset(); onPoiWarning ignores callbacks while it
	 * is null.
	 */
	private static BlitzerWarner instance = null;
	/**
	 * Sound for acoustic levels 0 and 1, and the fallback for levels 2 and 3 whenever their own
	 * descriptor below is null.
	 */
	private AssetFileDescriptor afd_level1 = null;
	private AssetFileDescriptor afd_level2 = null;
	private AssetFileDescriptor afd_level3 = null;
	/**
	 * True between startWarner and stopWarner; update uses it to avoid starting twice, and
	 * showPoiCategories acts only while it is set.
	 */
	private boolean isWarnerRunning = false;
	private PoiCategory staticBlitzerCategory = null;
	private PoiCategory mobileBlitzerCategory = null;
	/**
	 * Filled only in dev-test mode, when user POIs also receive the warning distance in
	 * startWarner.
	 */
	private PoiCategory userPoiCategory = null;
	//Although there could be multiple blitzer nearby, we display only one.

	// mutable signals and counters
	private int visualwarninglevel = -1;	//0 - 12
	/**
	 * visualwarninglevel above is -1 while no flash is active; this field holds the last acoustic
	 * level played, and a new sound needs a different level that also exceeds
	 * maximumacousticwarninglevel.
	 */
	private int acousticwarninglevel = -1;	//0 - 3
	/**
	 * Remaining flash repetitions; onPoiWarning sets it to 7 and the visual timer counts it down
	 * once per FLASHINGPERIOD.
	 */
	private int visualwarningrepeatcount = 0; //counts supervised track
	/**
	 * Distance and position of the camera being warned about; while the lifetime timer is waiting,
	 * cameras at other positions that are farther away are dropped.
	 */
	private int nearestcameradistance = -1;
	private Position nearestcameraposition = null;
	// accumulated parameters
	private int minimumcameradistance = -1;
	/**
	 * This field and minimumcameradistance above record the strongest visual level and the closest
	 * approach, for mobile-category warnings only; -1 means nothing recorded, and the visual timer
	 * resets both when flashing ends.
	 */
	private int maximumvisualwarninglevel = -1;
	/**
	 * Highest acoustic level played for the current camera; it blocks replaying lower or equal
	 * levels, and reaching 3 enables the onBlitzerPassed check.
	 */
	private int maximumacousticwarninglevel = -1;
	private double currentSpeed = 0.0;
	/**
	 * Set when a farther camera was dropped in favour of the nearest one, so the lifetime expiry
	 * also resets the levels.
	 */
	private boolean hasDiscardedDistantCamera = false;
	private CrosswayStreetType currentStreetType = null;
	/**
	 * Set when mobile categories arrive or update; cleared when MOBILE_BLITZER_UP2DATE_TIMEOUT
	 * elapses without an update.
	 */
	private boolean isMobileBlitzerUp2Date = true;
	
	// static signals
	private final int POIWARNING_CORRIDOR_WIDTH = 50;

	// visual warning level thresholds in meters
	private final int WARNING_DISTANCE_VIS_LEVEL1 = 1015;
	/**
	 * Level n covers distances up to its own threshold and above the next one. For example, 600 m
	 * is not above 635 but is above 535, giving level 3. Distances of 135 m or less give 12.
	 */
	private final int WARNING_DISTANCE_VIS_LEVEL2 = 735;
	private final int WARNING_DISTANCE_VIS_LEVEL3 = 635;
	private final int WARNING_DISTANCE_VIS_LEVEL4 = 535;
	private final int WARNING_DISTANCE_VIS_LEVEL5 = 485;
	private final int WARNING_DISTANCE_VIS_LEVEL6 = 435;
	private final int WARNING_DISTANCE_VIS_LEVEL7 = 385;
	private final int WARNING_DISTANCE_VIS_LEVEL8 = 335;
	private final int WARNING_DISTANCE_VIS_LEVEL9 = 285;
	private final int WARNING_DISTANCE_VIS_LEVEL10 = 235;
	private final int WARNING_DISTANCE_VIS_LEVEL11 = 185;
	private final int WARNING_DISTANCE_VIS_LEVEL12 = 135;

	// acoustic warning level thresholds in meters
	private final int WARNING_DISTANCE_AC_LEVEL0 = 1015;		// announces within the first 100 meters below 1.015 Km
	private final int WARNING_DISTANCE_AC_LEVEL1 = 535;
	private final int WARNING_DISTANCE_AC_LEVEL2 = 335;
	private final int WARNING_DISTANCE_AC_LEVEL3 = 135;
	private final  int FLASHINGPERIOD = 600;				// blinking period in msec
	private final  int RINGRINGPERIOD = 1200;
	
	/**
	 * Milliseconds the nearest-camera lock survives after the last warning that refreshed it.
	 */
	private final int NEARESTCAMERALIFETIME = 1300;
	/**
	 * Closest recorded approach needed, together with acoustic level 3, before onBlitzerPassed is
	 * reported.
	 */
	private final int MINIMUMDISTANCEFORCONFIRMATION = 100;		// 100 meters
	private final int MOBILE_BLITZER_UP2DATE_TIMEOUT = 1000 * 60 * 5; // five minutes
	/**
	 * Details of the camera being warned about. Street, type and speed come from each accepted
	 * waypoint, and the id only from the first mobile-category one. All four are cleared when
	 * flashing ends.
	 */
	private String idOfSpeedCamera = "";
	private String streetOfSpeedCamera = "";
	private BlitzerType typeOfSpeedCamera = BlitzerType.UNDEFINED;
	private double speedOfCamera = 0.0;
	/**
	 * Receivers of every event, iterated on each notification; uninit clears it.
	 */
	private Vector<BlitzerWarnerListener> listeners;
	
	/**
	 * Gates the extra writeBlitzerLog calls; false as declared.
	 */
	private boolean verboseLog =false; 
	
	/**
	 * Visual repeats the flash, nearest-camera expires the lock, up-to-date marks mobile data
	 * stale; uninit resets and nulls all three.
	 */
	private TimeoutHandler visualWarningTimeout;
	private TimeoutHandler nearestCameraLifetimeTimeout;
	private TimeoutHandler mobileBlitzerUp2DateTimeout;
	
	/**
	 * Private so Instance() is the only way to create the warner; registers with
	 * NavigationController, builds the three timers and tries to pick up the categories.
	 */
	private BlitzerWarner() 
	{
		if(verboseLog) 	
		{
			// symbolic
		}
		// For any kind of positioning instance! Do not depend on enabling of service.
		NavigationController.Instance().addListener(this);
		
		listeners = new Vector<BlitzerWarnerListener>();
		
		// Started by onPoiWarning and restarted by itself after each tick until the count runs
		// out; the final tick also decides whether the camera was passed.
		visualWarningTimeout = new TimeoutHandler(new TimeoutHandlerListener ()
		{
			// One countdown timer drives the repeated visual warning

			@Override
			public void timeout() {
				Log.i("BlitzerWarner", "VisualWarnerTimeout count:" + visualwarningrepeatcount + " level:" + visualwarninglevel);
				// While repetitions remain the current level is re-sent; otherwise listeners get a
				// cleared warning and a 0.0 speed limit.
				if(visualwarningrepeatcount > 0) {
					for (BlitzerWarnerListener lis : listeners) 
						lis.onBlitzerWarningVisual(true, true, visualwarninglevel, typeOfSpeedCamera, speedOfCamera);
				}
				else {
					for (BlitzerWarnerListener lis : listeners) 
						lis.onBlitzerWarningVisual(false, false, -1, BlitzerType.UNDEFINED, 0.0);

					sendBlitzerSpeedlimit( 0.0);
							
				}
				// Example: a warning sets the count to 7; ticks at counts 7 down to 1 re-send, the
				// tick at 0 clears, and the decrement to -1 stops the timer, roughly eight periods
				// or 4.8 s after the last warning.
				if (--visualwarningrepeatcount < 0) {
					visualWarningTimeout.stop();
					visualwarningrepeatcount = 0;
					visualwarninglevel = -1;
					// Blitzerwarner is silent now, passing through 
					if( maximumacousticwarninglevel >= 3 ) {
						// A pass is reported only when level 3 was played and the closest recorded
						// distance is at most MINIMUMDISTANCEFORCONFIRMATION.
						if( minimumcameradistance <= MINIMUMDISTANCEFORCONFIRMATION  ) {
							for (BlitzerWarnerListener lis : listeners) 
								lis.onBlitzerPassed(idOfSpeedCamera, streetOfSpeedCamera, typeOfSpeedCamera );
						}
					}
					// Clearing the accumulated values and camera details makes the next camera
					// start from scratch.
					maximumvisualwarninglevel= -1;
					maximumacousticwarninglevel = -1;
					minimumcameradistance = -1;
					idOfSpeedCamera = "";
					streetOfSpeedCamera = "";
					typeOfSpeedCamera = BlitzerType.UNDEFINED;
					speedOfCamera = 0.0;
				}
				else {
					visualWarningTimeout.start(FLASHINGPERIOD);
				}
			}
		});
		
		// Started by each warning with a visible level; when it fires, no such warning has arrived
		// for NEARESTCAMERALIFETIME ms.
		nearestCameraLifetimeTimeout = new TimeoutHandler(new TimeoutHandlerListener() {
			
			@Override
			public void timeout() {
				Log.i("BlitzerWarner", "Nearest camera lifetime expired (distance "+nearestcameradistance+"m)");
				if(hasDiscardedDistantCamera) {
					// A more distant camera has been discarded while this one was active,
					// so reset the levels to start warning again from the beginning.
					visualwarninglevel = -1; 
					acousticwarninglevel = -1;
					maximumacousticwarninglevel = -1;
				}				
				// The lock is released in either case, so the next warning from any position is
				// accepted.
				hasDiscardedDistantCamera = false;
				nearestcameradistance = -1;
				nearestcameraposition = null;
				
			}
		});
		
		// After five minutes without an update the mobile data counts as stale; a cleared visual
		// event goes out only when no warning is active, so an ongoing flash is not interrupted.
		mobileBlitzerUp2DateTimeout = new TimeoutHandler(new TimeoutHandlerListener(){
			@Override
			public void timeout() {
				isMobileBlitzerUp2Date = false;
				if(visualwarninglevel == -1) {
					for (BlitzerWarnerListener lis : listeners) 
						lis.onBlitzerWarningVisual(false, false, -1, BlitzerType.UNDEFINED, 0.0);
				}
			}});
		
		// getting category may be too early
		updateCategories();

	}
	
	
	
  	/**
  	 * Ignores null and duplicates; recreates the vector if it is missing.
  	 */
  	public void addBlitzerWarnerListener(BlitzerWarnerListener listener)
    {  
    	if(listener  !=null) 
    	{
    		if (listeners == null) {
        		  listeners = new Vector<BlitzerWarnerListener>();
          	}
    		if( !listeners.contains(listener)) 
    		{
    			listeners.add(listener);
    		}
    	}
    }
  
  	/**
  	 * Removes a listener if present; null or unknown listeners are ignored.
  	 */
  	public void removeBlitzerWarnerListener(BlitzerWarnerListener listener)
    {  
    	if(listener  !=null) 
    	{
    		if (listeners != null) 
    		{          	
	    		if( listeners.contains(listener)) 
	    		{
	    			listeners.remove(listener);
	    		}
    		}
    	}
    }
  	

  	/**
  	 * Lazily creates the single instance; after reset() the next call builds a new one, which
  	 * registers with NavigationController again.
  	 */
  	public static BlitzerWarner Instance()
	{
		if( instance == null)
			instance = new BlitzerWarner();
		return instance;
	}
	
	/**
	 * Does not start or stop the warner itself; starting and stopping follow at the next update()
	 * or category callback.
	 */
	public static void setEnabled(boolean enable) {
		isEnabled = enable;
	}
	
	/**
	 * Writes the message to the Android log and, prefixed with the wall-clock time as HH:MM:SS, to
	 * Logging at the given level.
	 */
	public void writeBlitzerLog (int loglevel,  String message)
	{
		Log.i("BlitzerWarner", message);
		
		Time jetzt = new Time();
		jetzt.setToNow();
		String logmsg = jetzt.format("%H:%M:%S") + " " + message;
		Logging.write(loglevel, logmsg);
	}
	
	/**
	 * Forwards a speed limit to every listener; 0.0 is sent when a warning ends or the warner
	 * stops.
	 */
	public void sendBlitzerSpeedlimit(double speedlimit)
	{
		for (BlitzerWarnerListener lis : listeners) 
			lis.onBlitzerSpeed(speedlimit);	
	}
	
	/**
	 * Runs only while a category is missing and the API is initialized. Both categories are
	 * reassigned even when unavailable. Listeners are notified and update() called only when the
	 * helper reports them available.
	 */
	public void updateCategories()
	{
		if( (staticBlitzerCategory == null || mobileBlitzerCategory == null) && ApiHelper.isInitialized()	)
		{
			boolean available = PoiCategoryHelper.checkBlitzerCategoryAvailable();
			// no specification necessary for static categories
			staticBlitzerCategory = PoiCategoryHelper.getStaticBlitzerCategory();
			mobileBlitzerCategory = PoiCategoryHelper.getMobileBlitzerCategory();
		
			if( available ) 
			{
				for (BlitzerWarnerListener lis : listeners) 
					lis.onBlitzerCategoryAvailable();

				update();
				}
		}
	}

	/**
	 * Sets the audio description for acoustic poi warnings. Currently an audio
	 * beep in stereo due to changes left/right warning.
	 * 
	 * @param acousticWarningAssetFileDescriptor
	 */
	public void setAcousticSignal(AssetFileDescriptor acousticWarningAssetFileDescriptor)
	{
		afd_level1 = acousticWarningAssetFileDescriptor;
	}
	
	public void setSoundForLevel2(AssetFileDescriptor alternateSound)
	{
		afd_level2 = alternateSound;
	}
	
	public void setSoundForLevel3(AssetFileDescriptor alternateSound)
	{
		afd_level3 = alternateSound;
	}
	
	/**
	 * Listeners are cleared first, so the final stopWarner sends its 0.0 speed limit to nobody;
	 * then timers are reset and dropped, sounds released and all warning state returned to initial
	 * values.
	 */
	public void uninit() 
	{
		listeners.clear();
		
		if( visualWarningTimeout != null)
			visualWarningTimeout.reset();  
		visualWarningTimeout = null;

		if( nearestCameraLifetimeTimeout != null)
			nearestCameraLifetimeTimeout.reset();  
		nearestCameraLifetimeTimeout = null;
		
		if(mobileBlitzerUp2DateTimeout != null)
			mobileBlitzerUp2DateTimeout.reset();
		mobileBlitzerUp2DateTimeout = null;
				
		afd_level1 = null;
		afd_level2 = null;
		afd_level3 = null;
		visualwarningrepeatcount = 0;
		visualwarninglevel = -1;
		acousticwarninglevel = -1;
		nearestcameradistance = -1;
 		nearestcameraposition = null;
		maximumvisualwarninglevel = -1;
		maximumacousticwarninglevel = -1;
		minimumcameradistance = -1;
		idOfSpeedCamera = "";
		typeOfSpeedCamera = BlitzerType.UNDEFINED;
		speedOfCamera = 0.0;
		streetOfSpeedCamera = "";
		stopWarner();
		
	}
	
	/**
	 * Destroys the current instance and re-enables the static flag, so the next Instance() call
	 * starts fresh.
	 */
	public static void reset()
	{
		if( instance != null)
			instance.uninit();
		isEnabled = true; //reenable by default
		instance = null;
	}

	/**
	 * True when at least one of the two categories is known; startWarner, stopWarner and
	 * onPoiWarning all require it.
	 */
	public boolean hasBlitzerPoiCategories() 
	{
		return mobileBlitzerCategory != null || staticBlitzerCategory != null;
	}
	
	
	/**
	 * False once five minutes pass without a mobile category update.
	 */
	public boolean isMobileBlitzerUp2Date() {
		return isMobileBlitzerUp2Date;
	}

	
	/**
	 * Per POI warning: after the enable, setting and category checks it applies the nearest-camera
	 * lock, derives both levels from the waypoint distance and notifies listeners.
	 */
	public void onPoiWarning(Waypoint wpt, Activity mapActivity) 
	{
		if( isEnabled && instance != null ) 
		{
			Position blitzerpos = wpt.getPosition();

			if( verboseLog )		
			{
	           	String id = wpt.getUserAttribute("ORIG_ID");
				String logmsg =  "Blitzer.onPoiWarning coming in,  id=" + id + " position = "+blitzerpos.getLatitude()+";"+blitzerpos.getLongitude()+" distance = "+ wpt.getDistance();
				writeBlitzerLog(21, logmsg);
			}
			

			
			// The runtime setting is rechecked per warning, so turning it off mutes warnings even
			// while the categories are still active.
			if( !AppSettingsManager.Instance().isRadarWarnerEnabled() )
			{   
				
				if( verboseLog )  
				{ 
				String logmsg =  "Blitzer.onPoiWarning rejected becauses not enabled."; 
				writeBlitzerLog(21, logmsg); 
				}
			}
			else if( !hasBlitzerPoiCategories() ) 
			{
				writeBlitzerLog( 21, "Blitzer.onPoiWarning rejected because no blitzer categories");
			}
			else 
			{
				
				// Distance is truncated to whole meters; effectivedistance equals it and feeds
				// both level tables.
				int distance = (int) wpt.getDistance();
				int effectivedistance = distance;
				
				//TODO: calculate if in the range of interest or make sure that the category does the job
				if( nearestcameraposition != null && nearestCameraLifetimeTimeout != null &&  nearestCameraLifetimeTimeout.isWaiting() )
				{
					// While the lock is alive, another camera is dropped if farther than the
					// locked one and replaces it if equal or nearer; e.g. locked at 400 m, a
					// camera at 700 m is discarded.
					if ( !blitzerpos.equals(nearestcameraposition)	 ) { // only one camera shall be hot.
                		
						if ( distance > nearestcameradistance ) {
							// out of scope
							
							Log.i("BlitzerWarner", "Discard Blitzer at "+distance+"m, nearest is at"+ nearestcameradistance+"m");
							if(verboseLog) {
								String logmsg =  "Blitzer.onPoiWarning discarded because other blitzer at "+ nearestcameradistance + "m is nearer as "+distance;
								writeBlitzerLog( 21, logmsg);

							}
							hasDiscardedDistantCamera = true;
							return;
						}
						
						if( verboseLog ) {
						String logmsg =  "Blitzer.onpoiwarning found nearer blitzer at " + distance + "m, replacing the one at "+ nearestcameradistance+"m."; 
						writeBlitzerLog( 21, logmsg );
						}
					}
				}

				// Camera details are stored before the level is known, so they are overwritten
				// even when the distance exceeds 1015 m and no warning follows.
				double blitzerSpeedKmh = UserAttributeHelper.getDouble(wpt, "SPEEDLIM");
				streetOfSpeedCamera = wpt.getUserAttribute("STREET");
				typeOfSpeedCamera = StringToBlitzerType(wpt.getUserAttribute("TYPE"));
				speedOfCamera = blitzerSpeedKmh;
				
				int newvisuallevel;
				if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL1 ) {
					newvisuallevel = -1; 
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL2) {
					newvisuallevel = 1;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL3) {
					newvisuallevel = 2;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL4) {
					newvisuallevel = 3;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL5) {
					newvisuallevel = 4;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL6) {
					newvisuallevel = 5;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL7) {
					newvisuallevel = 6;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL8) {
					newvisuallevel = 7;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL9) {
					newvisuallevel = 8;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL10) {
					newvisuallevel = 9;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL11) {
					newvisuallevel = 10;
				}
				else if( effectivedistance > WARNING_DISTANCE_VIS_LEVEL12) {
					newvisuallevel = 11;
				}
				else {
					newvisuallevel = 12;
				} 
				
				int newacousticlevel;
				if (effectivedistance > WARNING_DISTANCE_AC_LEVEL0) {
					newacousticlevel = -1;
				}
				else if( effectivedistance > WARNING_DISTANCE_AC_LEVEL0 - 100) {
					// announcement only within the first 100 meters
					newacousticlevel = 0;
				}
				else if( effectivedistance > WARNING_DISTANCE_AC_LEVEL1) {
					newacousticlevel = -1;
				}
				else if( effectivedistance > WARNING_DISTANCE_AC_LEVEL2) {
					newacousticlevel = 1;
				}
				else if( effectivedistance > WARNING_DISTANCE_AC_LEVEL3) {
					newacousticlevel = 2;
				}
				else  {
					newacousticlevel = 3;
				}
				
				Log.i("BlitzerWarner", "onPoiWarning eff distance: " + effectivedistance + " warnlevel old:" + visualwarninglevel + " new: " + newvisuallevel);
				
				if( verboseLog )
				{
					String typ = wpt.getUserAttribute("TYPE");
					String id = wpt.getUserAttribute("ORIG_ID");
					String logmsg =  "Blitzer.onPoiWarning eff distance:" + effectivedistance + " warnlevel old:" + visualwarninglevel + " new:" + newvisuallevel +  " speed="+blitzerSpeedKmh +" id="+id +" typ="+typ;
					writeBlitzerLog( 21, logmsg);
				}
				// Only a visible level refreshes the lock, repeat count and speed limit; a
				// waypoint beyond 1015 m changes none of them.
				if( newvisuallevel >= 0 )
				{
					
					nearestcameradistance = distance;
					nearestcameraposition = blitzerpos;
					if(nearestCameraLifetimeTimeout != null ) nearestCameraLifetimeTimeout.start(NEARESTCAMERALIFETIME);		// only extends lifetime
				
					PoiCategory cat = wpt.getPoiCategory(); 
					// Closest approach, peak level and id are recorded only for the mobile
					// category; they feed the onBlitzerPassed check in the visual timer.
					if( mobileBlitzerCategory != null && cat != null && cat.equals(mobileBlitzerCategory)) 
					{
						if(minimumcameradistance == -1 || minimumcameradistance > distance)
							minimumcameradistance = distance;
						if(maximumvisualwarninglevel == -1 || maximumvisualwarninglevel < newvisuallevel)
							maximumvisualwarninglevel = newvisuallevel;
						
						if(idOfSpeedCamera.isEmpty())
							idOfSpeedCamera = wpt.getUserAttribute("ORIG_ID");
						
					}
					sendBlitzerSpeedlimit(blitzerSpeedKmh);
					
					// start timer unless it is already running
					if(!visualWarningTimeout.isWaiting())
						visualWarningTimeout.start(FLASHINGPERIOD);
					
					// Each warning restores seven repetitions, so flashing lasts while warnings
					// keep arriving and ends about eight periods after the last one.
					visualwarningrepeatcount = 7;
					// Listeners hear about a visual level only when it changes; repeats come from
					// the timer.
					if( visualwarninglevel !=  newvisuallevel)
					{
						for (BlitzerWarnerListener lis : listeners) 
						{
							lis.onBlitzerWarningVisual(true, true, newvisuallevel, typeOfSpeedCamera, speedOfCamera);
						}
						visualwarninglevel =  newvisuallevel;
					}
				}
				// A sound plays only for a level above the highest played for this camera, so a
				// repeated level or driving away is silent; approaching from 1015 m, levels 0, 1,
				// 2 and 3 each ring once.
				if ( newacousticlevel >= 0 && acousticwarninglevel != newacousticlevel) 
				{
					if( maximumacousticwarninglevel == -1 || newacousticlevel > maximumacousticwarninglevel ) {
						acousticwarninglevel =  newacousticlevel;
						maximumacousticwarninglevel = newacousticlevel;
						Log.i("BlitzerWarner", "onPoiWarning instant play");
						for (BlitzerWarnerListener lis : listeners) 
						{
							// Levels 3 and 2 use their own sound when set; all other cases,
							// including levels 0 and 1, use afd_level1.
							if( acousticwarninglevel == 3 && afd_level3 != null) 								
								lis.onBlitzerWarnerAcoustic(true, afd_level3);
							else if( acousticwarninglevel == 2 && afd_level2 != null) 
								lis.onBlitzerWarnerAcoustic(true, afd_level2);
							else
								lis.onBlitzerWarnerAcoustic(true, afd_level1);
						}
				    }
				}
			}
		}
	}
	
	
	

	/*
	 * This hides the blitzer categories, disables their warning distance
	 * and resets the speed limit of the listeners.
	 */
	private void stopWarner() 
	{
		// Acts only when running with a category. Without an initialized API the map changes are
		// skipped, but the flag is still cleared and 0.0 still sent.
		if(verboseLog) writeBlitzerLog( 21,  "Blitzer.stopWarner invoked.");
		if(isWarnerRunning && hasBlitzerPoiCategories())
		{
			isWarnerRunning =  false;
			if( ApiHelper.isInitialized() ) 
			{
				if( staticBlitzerCategory != null) {
					Mapviewer.hidePoisOfCategory( staticBlitzerCategory );
					staticBlitzerCategory.setWarningDistance(-1);
					}
				if( mobileBlitzerCategory != null) {
					Mapviewer.hidePoisOfCategory( mobileBlitzerCategory );
					mobileBlitzerCategory.setWarningDistance(-1);
				}
			}
			sendBlitzerSpeedlimit(0.0);
		}
	}
	
	/**
	 * Without a category only an error is logged. Otherwise the warner is marked running and the
	 * categories are shown. Each category, plus the user POI category in dev-test mode, gets the
	 * corridor warning distance.
	 */
	private void startWarner()
	{
		Log.i("BlitzerWarner", "startWarner");
		if(hasBlitzerPoiCategories()==false) 
		{
			Log.e("BlitzerWarner",  "startWarner failed." );
			if(verboseLog) writeBlitzerLog( 21, "Blitzer.startWarner failed, no categories.");

		}
		else
		{
			isWarnerRunning =  true;
			// Called after isWarnerRunning is set, so it shows the categories; a category
			// already shown is hidden and shown again.
			showPoiCategories();
			
			// Clearing the repeat count makes the next visual tick end any leftover flash.
			visualwarningrepeatcount = 0;
			if(verboseLog) writeBlitzerLog( 21, "Blitzer.startWarner invoked");
			
		
			Log.i("BlitzerWarner", "startWarner static " + staticBlitzerCategory + " mobile " + mobileBlitzerCategory);
			List<PoiCategory> cats = new ArrayList<PoiCategory>(); 
			if (staticBlitzerCategory != null)	cats.add(staticBlitzerCategory);
			if (mobileBlitzerCategory != null) cats.add(mobileBlitzerCategory);
			
			if(AppSettingsManager.Instance().isDevTestBlitzer())
			{
				userPoiCategory = PoiCategoryHelper.getPoiCategory(PoiType.USERPOI);
				cats.add(userPoiCategory);	
			}
			
			for( PoiCategory category : cats) 
			{
				// Every category gets the same distance of 50; stopWarner sets -1 on the blitzer
				// categories again.
				category.setWarningDistance(POIWARNING_CORRIDOR_WIDTH);
			}
			Log.i("BlitzerWarner", "Poi notifier started. Categories = " + cats.size());
		}
		
	}

	/**
	 * Does nothing unless the warner is running.
	 */
	public void showPoiCategories()
	{
		
		if( isWarnerRunning ) // show map POIs if warner active
		{	
			if( staticBlitzerCategory != null) {
				Mapviewer.hidePoisOfCategory( staticBlitzerCategory );
				Mapviewer.showPoisOfCategory(staticBlitzerCategory); // makes it active
				}
			if( mobileBlitzerCategory != null) {
				Mapviewer.hidePoisOfCategory( mobileBlitzerCategory );
				Mapviewer.showPoisOfCategory(mobileBlitzerCategory); // makes it active
				}
		}
	}
	
	/**
	 * Stops when isEnabled() is false and starts when it is true and the warner is not running;
	 * when already running and enabled nothing happens.
	 */
	public void update() 
	{
		boolean blitzerWarningOn = isEnabled(); 
		
		if( blitzerWarningOn == false) 
		{
			if(verboseLog) writeBlitzerLog( 21, "Blitzer.update caused stopWarner.");
			stopWarner();
		}
		 
		if( blitzerWarningOn && isWarnerRunning == false ) 
		{
			if(verboseLog) writeBlitzerLog(21, "Blitzer.update caused startWarner.");
			startWarner();			
		}
	}
	/**
	 * All three must hold: the app's radar setting, isAllowed(), and the static flag from
	 * setEnabled.
	 */
	public static boolean isEnabled() 
	{
		return AppSettingsManager.Instance().isRadarWarnerEnabled() && isAllowed() && isEnabled; 
	}
	
	/**
	 * Requires the blitzer POI source to be available and at least one of the fixed or mobile
	 * features.
	 */
	public static boolean isAllowed()
	{
		return PoiSourceHelper.isAvailableInit(PoiSourceContentType.BLITZER)  
				&& (FeatureManager.Instance().hasFeature(Feature.BLITZER_FIXED)
						|| FeatureManager.Instance().hasFeature(Feature.BLITZER_MOBILE));
	}

	
	/**
	 * Handles the PoiHandler callback. If this callback arrives, POIs will be
	 * delivered to the application.
	 * We use this method here to find the correct categories for blitzer POI 
	 * handling.
	 * 
	 * @param iCbType the {@link PoiHandlingCallbackType} that describes the type of change
	 * @param affectedCategories the references to the affected categories
	 */
	public void onPoiCategoriesBecomingAvailable(PoiHandlingCallbackType iCbType, Iterable<PoiCategory> affectedCategories)
	{
		// A NEW callback adopts categories classified as mobile or static, each only when its
		// feature is present; a mobile category also starts the five-minute freshness timer.
		if (iCbType == PoiHandlingCallbackType.NEW) 
		{
			boolean foundsome = false;
			for (PoiCategory poicat : affectedCategories)
			{
				PoiType poiType = PoiCategoryHelper.getPoiType(poicat); 
				Log.d("BlitzerWarner", "onPoiCategoriesBecomingAvailable " + poiType);
				switch (poiType)
				{
				case BLITZER_MOBILE: if( FeatureManager.Instance().hasFeature(Feature.BLITZER_MOBILE) ) {
									 PoiCategoryHelper.setMobileBlitzerCategory(poicat);
									 mobileBlitzerCategory = poicat;
									 foundsome = true; 
									 mobileBlitzerUp2DateTimeout.start(MOBILE_BLITZER_UP2DATE_TIMEOUT);
									 isMobileBlitzerUp2Date = true;
									 };
										 break;
				case BLITZER_STATIC: if( FeatureManager.Instance().hasFeature(Feature.BLITZER_FIXED) ) {
									 PoiCategoryHelper.setStaticBlitzerCategory(poicat);
									 staticBlitzerCategory = poicat;
									foundsome = true; 
									 }
										break;
				case USERPOI:
				default:					
				break;
				}
			}
			// startWarner runs even when already running, so newly found categories are shown and
			// get their warning distance.
			if(foundsome) 
			{
				if( isAllowed())
				{
					if( this.isEnabled())
								 this.startWarner();		// reactivate PoiHandler
					
					for (BlitzerWarnerListener lis : listeners ) 
						lis.onBlitzerCategoryAvailable();
				}
			}
		}
		else if(iCbType == PoiHandlingCallbackType.UPDATE) {
			// UPDATE only refreshes mobile freshness; if the data had been stale and no warning is
			// showing, listeners get a cleared visual event.
			if( FeatureManager.Instance().hasFeature(Feature.BLITZER_MOBILE)) 
			{
				boolean notify = false;
				if( isMobileBlitzerUp2Date == false && visualwarninglevel == -1 )
					notify = true;
				isMobileBlitzerUp2Date = true;
				if(mobileBlitzerUp2DateTimeout !=null) // sonst NPE
						mobileBlitzerUp2DateTimeout.start(MOBILE_BLITZER_UP2DATE_TIMEOUT);
				if(notify && visualwarninglevel == -1) {
					for (BlitzerWarnerListener lis : listeners) 
						lis.onBlitzerWarningVisual(false, false, -1, BlitzerType.UNDEFINED, 0.0);
				}
				
			}
		}
	}
	
	public void setCurrentSpeed(double speed) {
		currentSpeed = speed;
	}

	//
	// Methods from NavigationStateListener
	//
	@Override public void navigationStarted() {}
	@Override public void destinationReached(int index) {}
	@Override public void signpostReceived(String text, SignpostType type, Bitmap bm) {}
	@Override
	public void crossingInfoReceived(String actualStreetName, String nextStreetName, String pictoFileName, 
			CrosswayStreetType streetType, double metersToCrossing)
	{
		// The only listener callback here with a body; it stores the street type of the current
		// crossing.
		Log.v("BlitzerWarner", "setCrosswayStreetType: " + streetType.name());
		currentStreetType = streetType;
	}
	@Override public void destinationInfoReceived(double secondsToDestination, double metersToDestination, double energyToDestination) {}
	@Override public void speedLimitReceived(double limit) {}
	@Override public void vehicleWarningReceived(VehicleWarningType restrictionType, double restrictionValue) {}
	@Override public void laneInfoReceived(String allArrows, String divider, String relevantArrows) {}
	@Override public void beforeAdviceStarts(String speechIndependentSentence, String additionalAdviceInfo, String sentence) {}
	@Override public void corridorInfoReceived(Position currentPos, double currentHeading, Position matchedPos, double matchedHeading, Position destinationPos, double destinationHeading, double matchedDistanceInMeters, double destinationDistanceInMeters, int accuracy) {}
	@Override public void rerouting(Task<Void> task) {}
	@Override public void reroutingFinished(BaseTask task) {}
	@Override public void routeCalculationResult(boolean alternative, ApiError errorcode) {}
	@Override public void routeProgress(BaseTask task) {}
	@Override public void onNavigationStopped() {}
	@Override public void routeUpdate(RouteComparison routeComparison) {}
	@Override public void routeUpdateNewRoute() {}
	@Override public void referenceRouteStarted(ApiError result) {}
	@Override public void onRouteCalculationStarted() {}
	@Override public void openLRRouteStarted(ApiError result) {}

	/**
	 * Helper to translate the TYPE attribute string to the internal enum.
	 * A, AK, G, GA  => fixed blitzers
	 * 0, 1, 2, 6  => mobile blitzers
	 * AT => dummy
	 * 
	 * @param typestr
	 * @return the matching BlitzerType, UNDEFINED if unknown
	 */
	static BlitzerType StringToBlitzerType(String typestr) {	
		
		// Exact, case-sensitive match of the TYPE attribute; any other string yields UNDEFINED,
		// and a null argument throws NullPointerException since equals is called on it.
		BlitzerType result =BlitzerType.UNDEFINED;
	
		if( typestr.equals("A") )				// TODO try to code with symbolic constants from OBJ id
				result = BlitzerType.CAMERA_FIXED;		
		else if( typestr.equals("AK")) 
			result = BlitzerType.CAMERA_FIXED;
		else if(typestr.equals("G") )
			result = BlitzerType.CAMERA_FIXED;
		else if( typestr.equals("GA")) 
			result = BlitzerType.CAMERA_FIXED;
		else if( typestr.equals("0") )
				result = BlitzerType.CAMERA_MOBILE;		
		else if( typestr.equals("1")) 
			result = BlitzerType.CAMERA_MOBILE;
		else if(typestr.equals("2") )
			result = BlitzerType.CAMERA_MOBILE;
		else if( typestr.equals("6")) 
			result = BlitzerType.CAMERA_MOBILE;
		else if( typestr.equals("AT") )
			result = BlitzerType.DUMMY;
		
		return result;
	}

}
