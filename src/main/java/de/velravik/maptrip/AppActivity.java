/*
 * Serves as the base of the app's screens. It applies a fixed locale and wraps each layout in a
 * shared frame with a toolbar that stays hidden until a title or logo is set. When the MySpin
 * feature is on, it feeds the car's day/night mode and position into the map API. It also runs
 * pause/resume power saving. The static isAnotherActivityStarted is set by every in-app navigation
 * method and cleared in onResume. This lets onPause tell navigation inside the app apart from
 * leaving it: only the latter sends the minimized message and calls doPowerSave. doPowerSave parks
 * the traffic mode in a static field that onResume or disablePowerSave restore. setContentView
 * must run before setTitle or setLogo.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.OnCarDataChangeListener;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.android.mti.enums.Info;
import de.velravik.external.briroto.BrirotoWrapper;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.FontTextView;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.WakeLockManager;

import java.util.Locale;

/**
 * Base class of all app activities.
 * 
 */
public class AppActivity extends ActionBarActivity {
	
	/**
	 * Toolbar views are null until setContentView runs; the toolbar is also null when the fallback
	 * layout without a toolbar is used.
	 */
	private Toolbar toolbar;
	private TextView actTitle;
	private ImageView actLogo;
	private View shadowView;
	protected OnCarDataChangeListener mCarDataListener;
	private MySpinServerSDK.ConnectionStateListener mConnectionStateListener;
	/**
	 * Static so that it spans activities: set just before navigating and read by the pausing
	 * activity's onPause.
	 */
	protected static boolean isAnotherActivityStarted = false;
	/**
	 * Set when the toolbar class cannot be loaded; titles and logos then go to the platform action
	 * bar instead.
	 */
	private boolean noToolBarPossible = false;
	private boolean disableHomeButton = false;
	/**
	 * Records that onResume could not leave power saving because the map's GL thread was not
	 * running; disablePowerSave finishes that step later.
	 */
	private boolean noGLThreadOnResume = false;
	private String className;
	/**
	 * Static so that a mode saved by one activity's pause can be restored by any activity's
	 * resume; DISABLE means nothing was saved.
	 */
	private static TrafficMode trafficHandlingMode = TrafficMode.DISABLE;
	protected boolean useMySpin = false;
	/** The connected car's last day / night mode and position; the map takes them when its view is created. */
	protected static DayNightMode carDayNightMode;
	protected static Location carLocation;

    /**
     * Clears the saved traffic mode so that later resumes or disablePowerSave do not switch
     * traffic handling back on.
     */
    public static void reset()
    {
        trafficHandlingMode = TrafficMode.DISABLE;
    }
	
	@Override
	protected void onCreate(Bundle icicle) {	
	    super.onCreate(icicle);
		// The fixed locale is set on the default and on the resources before any layout is
		// inflated, so strings load in that locale; ResourceManager may not exist yet.
		if (ResourceManager.Instance() != null) {
			final Locale fixedLocale = ResourceManager.Instance()
					.getFixedLocale();
			if (fixedLocale != null) {
				Locale.setDefault(fixedLocale);
				final Configuration configuration = new Configuration(
						getResources().getConfiguration());
				configuration.locale = fixedLocale;
				getResources().updateConfiguration(configuration,
						getResources().getDisplayMetrics());
			}
		}
		className = getClass().getSimpleName();

		useMySpin = FeatureManager.Instance().hasFeature(Feature.MYSPIN);
		if(useMySpin)
		{
			// The app registers with the SDK only when MySpin started it and no connection exists
			// yet.
			if ((!MySpinHelper.Instance().isConnected()) && MySpinHelper.Instance().isStartedByMySpin()) {
				try {	
					Log.i("AppActivity", "MySpin registerApplication");
					
					MySpinServerSDK.sharedInstance().registerApplication( getApplication() );	
				} catch (MySpinException e) {
					Log.e("AppActivity", "Error while registering the app to MySpinServerSDK");
				}	
			}	

			// These listeners exist only when the feature is on; onResume registers them and
			// onPause unregisters them.
			mConnectionStateListener = new MySpinServerSDK.ConnectionStateListener() 
			{
				@Override
				public void onConnectionStateChanged(final boolean isConnected) {
					Log.i("AppActivity", "MySpinConnected " + isConnected);
					MySpinHelper.Instance().setIsConnected(isConnected);
					FontTextView.mySpinConnected = isConnected;
					// without the car, the map's day / night mode is the setting's again
					if (!isConnected && ApiHelper.isInitialized())
						Mapviewer.setDayNightMode(AppSettingsManager.Instance().getMapviewerDayNightMode());
				}
			};

			mCarDataListener = new OnCarDataChangeListener() {		
				@Override
				public void onDayNightModeChanged(boolean isNightMode) {
					// The mode is stored even before the API is initialised so the map can take it
					// up later.
					carDayNightMode = isNightMode ? DayNightMode.NIGHT_MODE : DayNightMode.DAY_MODE;
					if (ApiHelper.isInitialized())
						Mapviewer.setDayNightMode(carDayNightMode);
				}
				@Override
				public void onLocationUpdate(Location lastLocation) {
					carLocation = lastLocation;
					// the car's position is the app's GPS position
					if (ApiHelper.isInitialized()) {
						((LocationListener) ApiHelper.Instance().getLocationManager()).onLocationChanged(lastLocation);
						// and counts as a GPS fix, as the phone's does
						((GpsStatus.Listener) ApiHelper.Instance().getLocationManager()).onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
					}
				}
				@Override
				public void onCarStationaryStatusChanged(boolean isCarStationary) {
				}
			};
		}
	}

	@Override
	protected void onResume() {
		Log.v("AppActivity","onResume " + className);
		super.onResume();
		// Cleared on every resume; the next navigation call sets it again before this activity
		// pauses.
		isAnotherActivityStarted = false;
		if(MySpinHelper.Instance().isStartedByMySpin())
		{
			try{
				MySpinServerSDK.sharedInstance().registerCarDataChangedListener(mCarDataListener);
				MySpinServerSDK.sharedInstance().registerConnectionStateListener(mConnectionStateListener);
			}
			catch(MySpinException e)
			{
				e.printStackTrace();
			}
		}

		if(FeatureManager.Instance().hasFeature(Feature.BRIROTO))
			BrirotoWrapper.instance().setActive(true);
		
		// Power saving is left only when the GL thread runs; otherwise the work is deferred to
		// disablePowerSave.
		if(ApiHelper.isInitialized()) {
			if(MapView.isGLThreadAlive()) {
				Api.setPowerSavingMode(0, false);
				// Restores the traffic mode saved by doPowerSave.
				if(trafficHandlingMode!=TrafficMode.DISABLE)
					Traffic.setHandlingMode(trafficHandlingMode);
			}
			else {
				Log.w("AppActivity","onResume no GLThread yet");
				noGLThreadOnResume = true;
			}
		}
		
		if (WakeLockManager.Instance() != null) {
			WakeLockManager.Instance().updateCurrentWakeLockStatus();
		}

		TimeoutHandler.startAllNamedHandlers();

		// The flag was cleared above, so the restored message is sent unless one of the calls in
		// between started another activity.
		if(!isAnotherActivityStarted && MTI.Instance()!=null)
			MTI.Instance().sendInfoMessage(Info.MAPTRIP_WAS_RESTORED);
	}

	@Override
	protected void onPause() {
		Log.v("AppActivity", "onPause isAnotherActivityStarted "
				+ isAnotherActivityStarted + " " + className);
		super.onPause();

		if(MySpinHelper.Instance().isStartedByMySpin())
		{
			try{
				MySpinServerSDK.sharedInstance().unregisterCarDataChangedListener(mCarDataListener);
				MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(mConnectionStateListener);
			}
			catch(MySpinException e)
			{
				e.printStackTrace();
			}
		}

		// A pause that no navigation call announced counts as leaving the app: it is reported as
		// minimized and power saving starts.
		if (!isAnotherActivityStarted)
		{
			if(MTI.Instance()!=null)
				MTI.Instance().sendInfoMessage(Info.MAPTRIP_WAS_MINIMIZED);
			doPowerSave();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Every screen's layout is placed inside the shared actionbar_activity frame; toolbar and
		// shadow stay hidden until setTitle or setLogo shows them.
		super.setContentView(R.layout.actionbar_activity);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null)
            toolbar.setVisibility(View.GONE);
		shadowView = findViewById(R.id.shadowView);
		if(shadowView!=null) {
			shadowView.setVisibility(View.GONE);
		}
			
		try {
			// If the toolbar class is not available at run time, the frame without a toolbar is
			// loaded instead and noToolBarPossible routes titles and logos elsewhere.
			setSupportActionBar(toolbar);
			} catch (NoClassDefFoundError e) {
				Log.e("AppActivity","setContentView noToolBarPossible");
				
				noToolBarPossible = true;
				super.setContentView(R.layout.actionbar_activity_no_toolbar);
				toolbar = null;
				}	
			
			LayoutInflater inflater = getLayoutInflater();
			// The screen's own layout is inflated into the frame's content container.
			inflater.inflate(layoutResID,((LinearLayout) findViewById(R.id.activity_content)),true);
		
			if(!noToolBarPossible) {
				final ActionBar actionBar = getSupportActionBar();
                if(actionBar!=null) {
                    // The default home, up and title parts are switched off so that the custom
                    // title and logo view is all that shows.
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setCustomView(R.layout.actionbar_view);
                    actTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
                    actLogo = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_image);

                    if (ResourceManager.Instance() != null) {
                        int res = ResourceManager.Instance().getActionBarLogo();
                        // -1 means no configured logo, so the layout's image stays.
                        if (res != -1)
                            actLogo.setImageResource(res);
                    }

                    actLogo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The logo reacts to taps only when key events are not in use. With
                            // MySpin connected it acts as back; otherwise it returns to the map
                            // activity, unless disableHomeButton was called.
                            if (!AppSettingsManager.Instance().useKeyEvents()) {
                                if (MySpinHelper.Instance().isConnected())
                                    onBackPressed();
                                else if (!disableHomeButton) {
                                    Intent intent = new Intent(AppActivity.this, MaptripApplication.getMapActivity());
                                    // CLEAR_TOP makes this class's startActivity finish the
                                    // current activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            }
	}

	public void setLogo(int res) {
		// Without the toolbar the logo becomes the action bar's home-as-up indicator; failures are
		// ignored.
		if(noToolBarPossible) {
			try {
				if(MySpinHelper.Instance().isConnected()) {
					(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_actionbar);
				}
				else
					(getSupportActionBar()).setHomeAsUpIndicator(res);		   
		    } catch (Exception e) {
		    }
		}
		else {
			// Throws when setContentView has not run, because the logo view only exists after it.
			if (actLogo == null)
				throw new RuntimeException("call setContentView before setting the Logo");
			if(shadowView!=null)
				shadowView.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
			// While MySpin is connected a fixed icon replaces the requested one.
			if(MySpinHelper.Instance().isConnected()) {
				actLogo.setImageResource(R.drawable.ic_actionbar);
			}
			else {
				actLogo.setImageResource(res);
			}
		}
	}

	public void setLogo(ActivityName activityName)
	{
		int res = ResourceManager.Instance().getActionBarLogo(activityName);
		// -1 means no logo for that screen, so nothing changes and the toolbar stays hidden.
		if(res!=-1) setLogo(res);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// The title must be a String, since it is cast. It is upper-cased when configured, and
		// line breaks become spaces, so "Route\nOptions" shows as "Route Options".
		title = ResourceManager.Instance().isActivityTitleUpperCase()? ((String)title).toUpperCase():title;
		String titleString = ((String)title).replace("\n"," ");
		if(noToolBarPossible) {
			super.setTitle(titleString);
		}
		else {
			if (actTitle == null)
				throw new RuntimeException("call setContentView before setting the title");
			if(shadowView!=null) 
				shadowView.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
			actTitle.setText(titleString);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		Log.v("AppActivity", "startActivity " + className);
		// Set before the new activity starts so this activity's onPause does not take the switch
		// as leaving the app.
		isAnotherActivityStarted = true;

		// While MySpin is connected, starts go without animation and this activity is not
		// finished, even with CLEAR_TOP.
		if (MySpinHelper.Instance().isConnected())
			startActivityWithoutAnimation(intent);
		else {
			// level is non-zero only when CLEAR_TOP is set. This activity then finishes and slides
			// out; otherwise it stays and the new one slides in.
			int level = intent.getFlags()
					& Intent.FLAG_ACTIVITY_CLEAR_TOP;
			if (level > 0)
				finish();
			super.startActivity(intent);
			if (level == 0)
				overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
			else
				overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
		}
	}

	@Override
	public void onBackPressed() {
		Log.v("AppActivity", "onBackPressed " + className);
		// Back also counts as in-app navigation, so this activity's onPause skips the minimized
		// message and power saving.
		isAnotherActivityStarted = true;
		finish();
		if (MySpinHelper.Instance().isConnected())
			 overridePendingTransition(0,0);
		else
			overridePendingTransition(R.anim.hold, R.anim.slide_out_left);
	}
	
	public void startActivityWithoutAnimation(Intent intent) {
		isAnotherActivityStarted = true;
		// The flag and the zero transitions together suppress both the intent's and the activity's
		// animations.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		super.startActivity(intent);
		overridePendingTransition(0, 0);  
	}
	
	public void startActivityWithAlphaAnimation(Intent intent) {
		isAnotherActivityStarted = true;
		// Same CLEAR_TOP rule as startActivity, but with a fade in both directions.
		int level = intent.getFlags()
				& Intent.FLAG_ACTIVITY_CLEAR_TOP;
		if (level > 0)
			finish();
		super.startActivity(intent);
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
	
	/**
	 * Stops the logo tap from opening the map activity; the MySpin back behaviour is unaffected.
	 */
	public void disableHomeButton() {
		disableHomeButton = true;
	}
	
	/**
	 * Imitates the power save mode of the API: disables location updates,
	 * wake lock and traffic handling and stops the named timeout handlers.
	 * 
	 * called from onPause()
	 * 
	 */
	public void doPowerSave() {
		Log.i("AppActivity", "doPowerSave");
		if (ApiHelper.isInitialized()) {
			
			// Location updates stop only when MTI is off and background GPS is not enabled; the
			// wake lock is released in either case.
			if(!MTI.isEnabled() && !AppSettingsManager.Instance().isGpsInBackgroundEnabled()) 
				if(ApiHelper.Instance().getLocationManager()!=null)
					ApiHelper.Instance().getLocationManager()
							.disableLocationUpdates();
				
			if (WakeLockManager.Instance() != null) {
				WakeLockManager.Instance().uninit();
			}
			// Traffic, API power saving and the named timers are stopped only while MTI is off.
			if (!MTI.isEnabled()) {
				// remember the traffic mode so it can be restored on resume
				if (Traffic.getHandlingMode() != TrafficMode.DISABLE) {
					// A mode is saved only when traffic is active, so a pause while traffic is off
					// keeps any mode saved earlier.
					trafficHandlingMode = Traffic.getHandlingMode();
					Traffic.setHandlingMode(TrafficMode.DISABLE);
				}
				
				Api.setPowerSavingMode(0, true);

				TimeoutHandler.stopAllNamedHandlers();
			}
		}
	}
	
	public void disablePowerSave() {
		Log.i("AppActivity", "disablePowerSave noGLThreadOnResume "
				+ noGLThreadOnResume);
		// Acts only if onResume deferred leaving power saving and the GL thread runs now; clearing
		// the flag makes it happen once.
		if (noGLThreadOnResume && MapView.isGLThreadAlive()) {
			Log.i("AppActivity", "disablePowerSave");
			
	        Api.setPowerSavingMode(0, false);			
	        if(trafficHandlingMode!=TrafficMode.DISABLE)
	        	Traffic.setHandlingMode(trafficHandlingMode);
			
			noGLThreadOnResume = false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// handled starts true, so the center key and the minimize key's release report as handled.
		boolean handled = true;
		Log.i("AppActivity", "dispatchKeyEvent code "
				+ event.getKeyCode() + " event "
				+ event.getAction());

		int keyCode = event.getKeyCode();
		// the center key is consumed here
		if(keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
		{
			// Only the release of the minimize key sends the task to the background; its press
			// goes through normal dispatch.
			if(keyCode == KeyHandling.keycode_minimize && event.getAction() == KeyEvent.ACTION_UP)
			{
				moveTaskToBack(true);
			}
			else
			{
				// Keys the normal dispatch leaves unhandled go to KeyHandling's navigation on the
				// root view; an exception there counts as not handled.
				if(!super.dispatchKeyEvent(event))
				{
					try
					{
						View view = getWindow().getDecorView().getRootView();
						if(KeyHandling.handleKeyNavigation(view, event))
							return handled;
					}
					catch(Exception e){}
					handled = false;
				}
			}
		}
		return handled;
	}

	protected void requestFocusById(int id) {
		View view = findViewById(id);
		if (view != null)
			view.requestFocus();
	}

}
