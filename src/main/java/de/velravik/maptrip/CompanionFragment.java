/*
 * Base class for the pager fragments that take turns hosting one shared map surface, relaying
 * voice advice, warnings and route events, and driving a Blaulicht blinking timer. Selection,
 * pause, dialogs that borrow the map and map-view creation update a few flags; two are static, so
 * every instance sees them. onSelected and onMapviewCreated both post to mapConfigHandler, which
 * configures the map once per selection, and only while the fragment is active, no dialog holds
 * the map and the map view exists. After configuring, onApplyCompleteConfigCompleted hides the
 * background screenshot and tells the activity. Navigation and warning callbacks are checked
 * against isFragmentActive and the per-fragment mute flag before any sound plays or UI changes.
 */
package de.velravik.maptrip;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.view.IScreenTaken;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.MapContent;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Sound;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.GeneralCallbackType;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.FontTextView;
import de.velravik.gui.iwImageView;
import de.velravik.gui.iwLinearLayout;
import de.velravik.gui.iwRelativeLayout;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.MapviewerConfiguration;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.NavigationHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.enums.WakelockStatus;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.VehicleWarner;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MaptripMediaPlayer;
import de.velravik.sound.MaptripMediaQueue;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.Constants;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;
import de.velravik.util.WakeLockManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract because subclasses must supply doMapConfig and onBeforeNavigationIsStarted. Most
 * listener callbacks below are empty hooks that subclasses override, with the base behaviour kept
 * where a body is given.
 */
public abstract class CompanionFragment extends Fragment implements
		IViewpagerFragmentLifecycle, NavigationStateListener,
		RouteDataListener, BlitzerWarnerListener, ApiListener,
		MapviewerConfiguration.MapvieverConfigurationListener {

	/**
	 * Each timer timeout flips the state once, so a full on and off cycle lasts two periods, 1332
	 * ms.
	 */
	public static final int BLAULICHT_BLINKING_PERIOD_MS = 666; // length of one blinking period
	
	/**
	 * Changed only through setMute. Read again on the UI thread before advice or Prepark
	 * explanations are spoken. onMutePressed also stores it per fragment type when STOREMUTE is
	 * configured.
	 */
	protected boolean isFragmentMute;
	/**
	 * Set true by onSelected and false by onUnselected and onPause. Most sound, dialog and map
	 * work is skipped while it is false.
	 */
	private boolean isFragmentActive = false;
	/**
	 * Static, so it is shared by every instance; only setViewPagerActive writes it.
	 */
	private static boolean isViewPagerActive = false;
	/**
	 * Static and shared. It is set in onBeforeDialogWithMapIsOpened and cleared only when
	 * onActivityResult sees SWITCH_MAP_BACK_TO_FRAGMENT; while it is set, no fragment switches or
	 * configures the map.
	 */
	private static boolean isDialogWithMapActive = false;

	/**
	 * Kept across warnings so a repeated start shows the same dialog; only a stopping call
	 * dismisses it and sets it back to null.
	 */
	private Dialog vehicleWarningDialog = null;
	/**
	 * Refreshed in onResume and used only to choose the km/h or mph label for SPEED; the number
	 * itself is not converted.
	 */
	private boolean unitSystemMeters = true;
	/**
	 * Set in onMapviewCreated and cleared by onPause or when a map switch begins. Until it is
	 * true, the config handler only removes a covering screenshot.
	 */
	private boolean isMapviewCreated = false;
	/**
	 * Makes sure the map config runs at most once per selection; onUnselected and
	 * onBeforeDialogWithMapIsOpened reset it.
	 */
	private boolean isMapConfigExecuted = false;

	private boolean isCloseToBlaulichtDestination = false;
	/**
	 * Current on/off phase, flipped on every timer timeout and passed to setBlaulichtBlinking.
	 */
	private boolean isBlaulichtBlinkingOn = false;
	/**
	 * Created in onCreate, reset and set to null in onDestroy.
	 */
	private TimeoutHandler blaulichtBlinkTimerHandler = null;
	
	/**
	 * Refreshed from SystemManager in onResume.
	 */
	protected Orientation currentOrientation;
	/**
	 * Lowercased resource name from the last crossing info; it stays empty until the first
	 * crossing info arrives.
	 */
	protected String nextPictogram = "";
	/**
	 * -1 until crossing info arrives. The value is in miles-scaled units when the unit setting is
	 * not meters.
	 */
	protected double distanceNextPictogram = -1;
	protected double distanceToDestination = -1;
	/**
	 * Delay before the retry that reports the finished map configuration when no activity instance
	 * exists yet.
	 */
	protected int screenshotDelay = 1000;
	/**
	 * When false, configuration completion skips the GL screenshot and just hides the background.
	 */
	protected boolean generateGLScreenshot = true;
	/**
	 * Banner values are kept so onViewCreated can apply them again after the view is rebuilt.
	 */
	private Uri bannerLogo;
	Intent bannerIntent;
	/**
	 * Handler and runnable of the pending bwBlinkGUI step, kept so resetBlinkGUI can cancel it.
	 */
	private Handler blinkUIHandler;
	private Runnable blinkUIRunnable;
	/**
	 * Static, so a theme change affects every fragment. updateLayoutElements pushes it to the
	 * widget classes.
	 */
	protected static boolean useAlternativeTheme = false;
	/**
	 * Saved and restored with the instance state; it controls where the car icon is placed.
	 */
	protected boolean isGuiVisible = true;
	/**
	 * Set when entering an unlocked destination area. Cleared when the last destination is reached
	 * or navigation stops, and saved with the instance state.
	 */
	protected boolean isBluelightZone = false;
	
	/**
	 * The pending blink step is cancelled first, so its captured old theme cannot overwrite the
	 * new value later. The layout is not refreshed here; callers need updateLayoutElements for
	 * that.
	 */
	public void useAlternativeTheme( boolean bit ) {
		resetBlinkGUI();
		useAlternativeTheme = bit;
	}
	
	//region override in sub-classes
	public FragmentType getFragmentType() { return null; }

	/** Applies the fragment-specific map configuration; implemented by subclasses. */
	protected abstract void doMapConfig();
	//endregion
	
	@Override
	public void onCreate( Bundle bundle ) {
		super.onCreate( bundle );
		
		// The timer name includes the fragment type so the timers of several fragments can be told
		// apart.
		blaulichtBlinkTimerHandler = new TimeoutHandler( "BlaulichtBlinkTimer_"+getFragmentType(), new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				// The phase flips on every timeout, so the visible state changes once per period.
				isBlaulichtBlinkingOn = ! isBlaulichtBlinkingOn;
				// Exceptions from a subclass override are swallowed so the timer keeps re-arming.
				try {
					setBlaulichtBlinking( isBlaulichtBlinkingOn );
				} catch( Exception e ) {
					// UI not initialized yet, maybe? Ignore.
				}
				// The timer is started again from its own callback, which makes a repeating cycle
				// that runs until stop or reset is called.
				blaulichtBlinkTimerHandler.start( BLAULICHT_BLINKING_PERIOD_MS );
			}} );
	}
	
	/**
	 * Hook called with the alternating phase; the base does nothing.
	 */
	public void setBlaulichtBlinking( boolean blink ) {
	  // clients can override this to display Blaulicht blinking
	}
	
	/** 
	 * en/disable swipe events for ViewPager
	 * @param val if TRUE swiping is disabled.
	 */
	public void setSwipeEventsDisabled( boolean val ) {
		// myActivity is a static singleton lookup and can be null, so each use is guarded.
		if( myActivity() != null ) {
			myActivity().setSwipeEventsDisabled( val );
		}
	}
	
	public boolean isSwipeEventsDisabled() {
		// With no activity instance, swiping is reported as disabled.
		return myActivity() != null ? myActivity().isSwipeEventsDisabled() : true;
	}
	
	public static void setViewPagerActive( boolean active ) {
		isViewPagerActive = active;
	}
	
	public static boolean isViewPagerActive() {
		return isViewPagerActive;
	}
	
	/**
	 * GUI updates are allowed only when the pager is not scrolling, this fragment is selected and
	 * no dialog has taken the map.
	 */
	public boolean isGuiUpdateAllowed() {
		return  !isViewPagerActive() && 
				isFragmentActive() &&
				! isDialogWithMapActive();		
	}
	
	/**
	 * The static theme flag is applied through the activity to four widget classes, on the UI
	 * thread.
	 */
	public void updateLayoutElements() {
		runOnUiThread( new Runnable() {
			public void run() {
				FontTextView.useAlternativeTextColor( getActivity(), useAlternativeTheme );
				iwLinearLayout.useAlternativeBackground( getActivity(), useAlternativeTheme );
				iwRelativeLayout.useAlternativeBackground( getActivity(), useAlternativeTheme );
				iwImageView.useAlternativeSrc( getActivity(), useAlternativeTheme );
			}
		} );
	}
	
	/**
	 * Flips the theme for about one second and then restores it. For example, if the theme is
	 * false at the call, it shows true immediately and false again after 1000 ms. Nothing happens
	 * while the fragment is inactive.
	 */
	public void bwBlinkGUI() {
		if( isFragmentActive() ) {
			final boolean s_useAlternativeTheme = useAlternativeTheme;
			// Each call replaces the stored handler and runnable, so resetBlinkGUI can cancel only
			// the most recent pending step.
			blinkUIHandler = new Handler( Looper.getMainLooper() );
			blinkUIRunnable = new Runnable() {
				public void run() {
					useAlternativeTheme = ! s_useAlternativeTheme;
					updateLayoutElements();
					// The stored runnable is swapped to the restore step so that a reset during
					// the one-second wait cancels the restore, not the step that already ran.
					blinkUIRunnable = new Runnable() {
						public void run() {
							// Fields are cleared once the restore runs, so a later reset has
							// nothing to remove.
							blinkUIHandler = null;
							blinkUIRunnable = null;
							useAlternativeTheme = s_useAlternativeTheme;
							updateLayoutElements();
						}
					};
					// The restore step is scheduled on the same handler that is stored in the
					// field, which keeps it cancellable.
					blinkUIHandler.postDelayed( blinkUIRunnable, 1000 );
				}
			};
			blinkUIHandler.post( blinkUIRunnable );
		}
	}
	
	/**
	 * Only the currently stored runnable is removed; a step that has already run is unaffected.
	 */
	private void resetBlinkGUI() {
		if( blinkUIHandler != null &&
			blinkUIRunnable != null ) {
			blinkUIHandler.removeCallbacks( blinkUIRunnable );
		}
	}
	
	public boolean isGuiVisible() {
		return isGuiVisible;
	}
	
	public void setAllGuiElementsVisible( boolean makeVisible ) {
		// The flag is stored even while inactive, so a later save keeps it. The car icon moves
		// only when the fragment is active.
		isGuiVisible = makeVisible;

		if( isFragmentActive() ) {
			Log.i( "CompanionFragment", "setAllGuiElementsVisible "+makeVisible );

			if( makeVisible ) {
				// Visible GUI puts the car icon back in its default spot for the current
				// orientation. Hidden GUI moves it to the dispatcher position taken from dimension
				// resources.
				MapviewerHelper.setCarIconDefaultPosition( getActivity().getApplicationContext(), getOrientation() );
			} else {
				MapviewerHelper.setCarIconPosition( (int) getResources().getDimension( R.dimen.iw_mapview_car_icon_pos_dispatcher ), getOrientation() );
			}
		}
	}

	protected boolean isHeaderVisible() {
		View header = findViewById( R.id.header_layout );
		// A header that is visible but moved by translation counts as not visible.
		return header != null && header.getVisibility() == View.VISIBLE && header.getTranslationY() == 0;
	}
	
	protected boolean isBottomVisible() {
		View header = findViewById( R.id.bottom_layout );
		return header != null && header.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Everything below depends on both settings singletons, so resume work is skipped until
		// they exist.
		if( AppSettingsManager.Instance() != null &&
			SystemManager.Instance() != null ) {

			if( mapConfig != null ) {
				// The listener is set again on every resume so configuration-complete callbacks
				// reach this instance.
				mapConfig.setListener(this);
			}

			unitSystemMeters = AppSettingsManager.Instance().isUnitSystemMeters();

			if( ApiHelper.Instance() != null ) {
				ApiHelper.Instance().onResume();
			}

			currentOrientation = SystemManager.Instance().getOrientation( false );

			// The mute button is refreshed only for the selected fragment when no dialog holds the
			// map.
			if( isFragmentActive && ! isDialogWithMapActive ) {
				updateMuteButtonState();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing deselects the fragment and marks the map view as not created. onSelected and
		// onMapviewCreated have to set these again before the map is configured.
		isFragmentActive = false;
		isMapviewCreated = false;
	}
	
	public View findViewById( int id ) {
		// Returns null before the view exists or after it is destroyed; every caller checks for
		// this.
		return getView() != null ? getView().findViewById( id ) : null;
	}
	
	public void runOnUiThread( Runnable r ) {
		// Work posted while the fragment is detached is dropped and only logged.
		if( getActivity() != null ) {
			getActivity().runOnUiThread( r );
		} else {
			// Fragment no longer attached to Activity
		  Log.i( "ooo", "runOnUiThread getActivity == null" );
		}
	}
	
	public boolean setVisibilityById( int id, int visibility ) {
		return setVisibilityById( id, visibility, null, null );
	}
	
	/** @param id The resource identifier of the view that uses the animations. */
	public boolean setVisibilityById( int id, int visibility, Animator appearingAnimation, Animator disappearingAnimation ) {
		boolean result = true;
		View v = findViewById( id );
		if( v == null ) {
			result = false;
		} else {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && 
				v instanceof ViewGroup &&
				appearingAnimation != null &&
				disappearingAnimation != null ) {
				LayoutTransition transition = new LayoutTransition();
				transition.setAnimator( LayoutTransition.APPEARING, appearingAnimation );
				transition.setAnimator( LayoutTransition.DISAPPEARING, disappearingAnimation );
				( (ViewGroup) v ).setLayoutTransition( transition );
			}
			v.setVisibility(visibility);
		}
		return result;
	}

	/**
	 * @param id A resource identifier of a view.
	 * @return The visibility of the view or, GONE if the view does not exist.
	 */
	public int getVisibilityById( int id ) {
		View v = findViewById( id );
		if( v == null ) {
			// A missing view counts as GONE, so isVisibleById returns false for it.
			return View.GONE;
		} else {
			return v.getVisibility();
		}
	}
	
	public boolean isVisibleById( int id ) {
		return getVisibilityById( id ) == View.VISIBLE;
	}
	
	/**
	 * @param id A resource identifier of a view.
	 * @return True if the child view to modify exists or, false if the child view to modify does not exist.
	 */
	public boolean setTextById( int id, CharSequence text ) {
		boolean result = true;
		// The view is cast directly, so the id must refer to a TextView.
		TextView v = (TextView) findViewById( id );
		if( v == null ) {
			result = false;
		} else {
			v.setText( text );
		}
		return result;
	}

	/**
	 * @param id A resource identifier of a view.
	 * @return True if the child view to modify exists or, false if the child view to modify does not exist.
	 */
	public boolean setTextById( int id, int resid ) {
		boolean result = true;
		TextView v = (TextView) findViewById( id );
		if( v == null ) {
			result = false;
		} else {
			v.setText( resid );
		}
		return result;
	}
		
	public void nextHorizontWaypoint( final HorizontWaypoint wpt ) {
	}
	
	/**
	 * Only start requests play anything; a stop request (startWarning false) does nothing here. A
	 * null descriptor is skipped, and player exceptions are logged without being rethrown.
	 */
	public void onAcousticWarning( final boolean startWarning, final AssetFileDescriptor afd ) {
		if( isFragmentActive() && startWarning ) {
			runOnUiThread( new Runnable() {
				public void run() {
					try {
						if( afd != null ) {
							// The file descriptor, offset and declared length identify the sound
							// inside the asset.
							MaptripMediaPlayer.Instance().play( afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength(), true );
						}
					} catch( Exception e ) {
						Log.i( "BlitzerWarner", "iwMediaPlayer.play exception"+e.getMessage() );
					}
				}
			} );
		}
	}

	@Override
	public void onBlitzerWarningVisual( boolean show, boolean newViolation, int warninglevel, BlitzerType type, double blitzerDistance ) {}
	
	/**
	 * The active check is repeated in onAcousticWarning; the log line is written even for stop
	 * requests.
	 */
	@Override
	public void onBlitzerWarnerAcoustic( boolean playWarning, AssetFileDescriptor audio ) {
		if( isFragmentActive() ) {
			onAcousticWarning( playWarning, audio );
			Log.i( "BlitzerWarner", "acoustic warning, sound file: "+audio );
		}
	}
	
	public void onCurrentSpeed(final double currentSpeedKmh) {}

	public void onTrafficLiveServiceAvailable() {}

	/**
	 * Toggles mute for the selected fragment. When STOREMUTE is configured, the negated value is
	 * stored per fragment type before the toggle. Other fragment types store nothing. Unmuting
	 * repeats the last audio advice.
	 */
	public void onMutePressed() {
		if( isFragmentActive() ) {
			if( AppConfigManager.Instance().hasConfig( AppConfig.STOREMUTE ) ) {
				switch( getFragmentType() ) {
				case CAMERAFRAGMENT:
					AppSettingsManager.Instance().setMuteCompCamera( ! isFragmentMute );
					break;
				case TRAFFICFRAGMENT:
					AppSettingsManager.Instance().setMuteCompTraffic( ! isFragmentMute );
					break;
				case MAPFRAGMENT:
					AppSettingsManager.Instance().setMuteCompMap( ! isFragmentMute );
					break;
				default:
					break;
				}
			}
			// setMute stops current playback only when muting.
			setMute( !isFragmentMute );
			updateMuteButtonState();
			
			if( ! isFragmentMute ) {
				Sound.repeatAudioAdvice();
			}
		}
	}
	
	public void apiLiveServicesReady( final ApiError ret ) {}

  public void apiNavigationDestinationInfoReceived(double secondsToDestination, double metersToDestination, double energyToDestination) {}
	
	public void apiMapviewerMapZoomed() {
	}
	
	public void apiMapviewerMapCenterChange( int rasterOnCurve, int rasterExtent ) {
	}

	public void apiMapviewerNoObliqueData() {
	}

	public void apiMapviewerMapContent( Iterable<MapContent> mapContentList ) {
	}
	
	/** Callback function is executed, when a new valid GPS location has been found */
	public void apiGPSLocation(Location loc) {
	}

	/** Callback function is executed, if the GPS fix or availability has been changed. */
	public void apiGPSFix(boolean fix) {
	}

	/** Callback function is executed, if the vehicle has been moved to another location. */
	public void apiPositionUpdate(double latitude, double longitude, double altitude, double speedkmh, double course, double horizontalAccuracy, Date gpstime) {
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public void onNewIntent(Intent intent) {

	}

	public void onExitApplication() {

	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Log.d( "CompanionFragment", "onActivityResult "+resultCode);
		// This result code marks the return from a dialog that held the map; the map is taken
		// back into this fragment.
		if( resultCode == Constants.SWITCH_MAP_BACK_TO_FRAGMENT ) {
			isDialogWithMapActive = false;
			switchMapToCurrentFragment();
		}
		// The superclass is called after the map switch, for every result code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean isFragmentActive() {
		return isFragmentActive;
	}
	
	public static boolean isDialogWithMapActive() {
		return isDialogWithMapActive;
	}
	
	@Override
	public void onMapviewCreated() {
		Log.i( "CompanionFragment", "onMapviewCreated " + getFragmentType() );
		// The flag must be set before the message is posted, so the handler sees the map as ready
		// and runs the config.
		isMapviewCreated = true;
		mapConfigHandler.sendEmptyMessage( 0 );

		// A positive reckless radius starts blinking. start(1) makes the first toggle fire almost
		// at once on the UI thread.
		if( Navigation.getRouteRecklessRadiusMeters() > 0 ) {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					if( blaulichtBlinkTimerHandler != null ) {
						blaulichtBlinkTimerHandler.start( 1 );
					}
				}
			});
		}
	}

	@Override
	public void onSwitchingMapview( boolean swtichingIsActive ) {
		// Only the start of a switch clears the flag; the end does nothing here, and
		// onMapviewCreated sets it again.
		if( swtichingIsActive ) {
			isMapviewCreated = false;
		}
	}
	
	public void trackActiveFragment() {
		// Records the fragment only when it is selected and no dialog holds the map.
		if( isFragmentActive() && ! isDialogWithMapActive() ) {
			trackFragment();
		}
	}
	
	private void trackFragment() {
		String fragmentString = "";

		// Fragment types not listed are recorded with an empty name.
		switch( getFragmentType() ) {
		case CAMERAFRAGMENT:
			fragmentString = "Companion Camera";
			break;
		case TRAFFICFRAGMENT:
			fragmentString = "Companion Traffic";
			break;
		case MAPFRAGMENT:
			fragmentString = "Companion Map";
			break;
		default:
			break;
		}

		Statistics.Instance().trackActivity( fragmentString );
	}
	
	@Override
	public void onSelected() {
		Log.i( "CompanionFragment", "onSelected " + getFragmentType() );
		// The fragment is marked active first because the mute, tracking and config handler steps
		// all check this flag.
		isFragmentActive = true;
		
		switchMapToCurrentFragment();
		
		// Applying the stored mute again stops playback if this fragment is muted.
		setMute( isFragmentMute );
		updateMuteButtonState();
		
		trackFragment();
		updateLayoutElements();
		
		SpeedWarner.Instance().doManualUpdate();
		// The message is handled later on the main looper, after the map switch started above.
		mapConfigHandler.sendEmptyMessage( 0 );	// doMapConfig
	}

	/**
	 * Set by subclasses. Every use checks for null, so a fragment without one skips storing and
	 * applying the config.
	 */
	protected MapviewerConfiguration mapConfig = null;

	@Override
	public void onApplyCompleteConfigCompleted() {
		Log.i( "CompanionFragment", "onApplyCompleteConfigCompleted "+getFragmentType() );
		// Three paths end with onFragmentMapConfiguration(false): with no screenshot wanted, the
		// background is hidden at once. If GL rendering is paused, the activity is told without a
		// screenshot. Otherwise a new screenshot is taken first and the background is hidden when
		// it arrives. Nothing happens if there is no map view.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				final SwitchableMapView map = getMapView();
				if( map != null ) {
					if( ! generateGLScreenshot ) {
						Log.d( "CompanionFragment", "onApplyCompleteConfigCompleted no screenshot" );
						map.hideBackground();
						if( myActivity() != null ) {
							myActivity().onFragmentMapConfiguration( false );
						}
					} else {
						Log.d( "CompanionFragment", "onApplyCompleteConfigCompleted update Screenshot" );
						if( ApiHelper.Instance().getGLSurfaceView().isPauseRendering() ) {
							Log.d( "CompanionFragment", "onApplyCompleteConfigCompleted map paused" );
							// With no activity instance, one retry is posted after
							// screenshotDelay; if the activity is still missing then, the notice
							// is dropped.
							if( myActivity() == null ) { // TODO: why should we do this ?
								map.postDelayed( new Runnable() {
									@Override
									public void run() {
										if( myActivity() != null ) {
											myActivity().onFragmentMapConfiguration( false );
										}
									}
								}, screenshotDelay );
							} else {
								myActivity().onFragmentMapConfiguration( false );
							}
						} else {
							// The background is hidden only inside the screenshot callback, so the
							// old picture stays until the new one exists.
							map.updateBackgroundScreenshot( new IScreenTaken() {
								@Override
								public void newScreenshot( Bitmap screen ) {
									Log.d( "CompanionFragment", "onApplyCompleteConfigCompleted new screenshot available" );
									map.hideBackground();
									if(myActivity() == null) { // TODO: why should we do this ?
										map.postDelayed( new Runnable() {
											@Override
											public void run() {
												if( myActivity() != null ) {
													myActivity().onFragmentMapConfiguration( false );
												}
											}
										}, screenshotDelay );

									} else {
										myActivity().onFragmentMapConfiguration( false );
									}
								}
							});
						}
					}
				}
			}
		});
	}

	public void onRestoreInstanceState( Bundle inState ) {
		// Only a hidden GUI is applied here; a visible state needs no call because the field
		// already defaults to true. Called from onActivityCreated when a saved bundle exists.
		boolean makeVisible = inState.getBoolean( "isGuiVisible", true );
		isBluelightZone = inState.getBoolean( "isBluelightZone", false );
		if( AppSettingsManager.Instance() != null && ! makeVisible ) { 
			setAllGuiElementsVisible( makeVisible );
		}
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// The keys must match those read in onRestoreInstanceState.
		outState.putBoolean( "isGuiVisible", isGuiVisible );
		outState.putBoolean( "isBluelightZone", isBluelightZone );
		super.onSaveInstanceState( outState );
	}
	
	@Override
	public void onUnselected() {

		Log.i( "CompanionFragment", "onUnselected "+getFragmentType() );
		
		// The config is stored only while this fragment still owns the map. It is skipped when a
		// dialog holds it, because onBeforeDialogWithMapIsOpened has already stored it then.
		if( mapConfig != null &&
			isFragmentActive &&
			! isDialogWithMapActive &&
			ApiHelper.isInitialized() ) {
			mapConfig.storeCurrentConfig();
		}
		
		if( isFragmentActive() ) {
			SwitchableMapView map = getMapView();
			if( map != null ) {
				// The still background is shown while the live map moves to another fragment.
				map.showBackground();
			}
		}
		
		isFragmentActive = false;
		// Clearing the flag lets the next selection run the map config again.
		isMapConfigExecuted = false;
	}
	
	public void onNewPoiSource( PoiSource poisource ) {
	}

	public void onNewPois( boolean newPoisFound, PoiCategory category ) {
		PoiType type = PoiCategoryHelper.getPoiType(category);
		// Prepark voice output needs both features and a Prepark category; mute is checked on the
		// UI thread when the runnable runs.
		if (FeatureManager.Instance().hasFeature( Feature.PREPARK_BACKGROUND ) && FeatureManager.Instance().hasFeature(Feature.PREPARK_TTS) &&
				type == PoiType.PREPARK) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("Prepark", "Fragment onNewPrePark");
					if (!isFragmentMute)
						PreparkSearchManager.Instance().explainNearestPrepark();
				}
			});
		}
	}

	public void onPassedPois( List<Waypoint> waypoints ) {
	}

	@Override
	public void onStartScrolling() {
		SwitchableMapView map = (SwitchableMapView) findViewById( R.id.map_view );
		// The switching progress bar is shown only on fragments that are not selected.
		if( map != null && ! isFragmentActive ) {
			map.showProgressBarWhileSwitching();
		}
	}

	public void doExitApplication() {
		// Unlike the click helpers, this calls the activity without a null check.
		myActivity().exitApplication();
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		Log.i( "CompanionFragment", "onViewCreated "+getClass().getSimpleName() );
		// The theme and banner are applied again because the view may be new after recreation.
		updateLayoutElements();
		
		setBanner( bannerLogo, bannerIntent );
		
		// The click listeners are created here, so the protected fields are null before
		// onViewCreated. Subclasses should wire buttons after calling super.
		clickSwitchToTraffic = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickSwitchToTraffic();
			}
		};
		
		clickSwitchToNavigation = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickSwitchToNavigation();
			}
		};
		
		clickSwitchToCamera = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickSwitchToCamera();
			}
		};
		
		clickOpenBlitzer = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickOpenBlitzerReport();
			}
		};
		
		clickOpenMenu = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickOpenMenu();
			}
		};
		
		clickOpenTraffic = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickButtonTraffic();
			}
		};

		clickOpenHorizon = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickButtonHorizon();
			}
		};
		
		clickDoMute = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickButtonMute();
			}
		};
		
		clickBlaulichtRoute = new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onClickButtonBlaulichtRoute();
				// After the route button is handled, blinking continues only while the route still
				// has a positive reckless radius; otherwise the timer stops and blinking is
				// switched off.
				if( Navigation.getRouteRecklessRadiusMeters() > 0 ) {
					// keep blinking while the route has a reckless radius
					blaulichtBlinkTimerHandler.start( 1 );
				} else {
					// stop blinking
					blaulichtBlinkTimerHandler.stop();
					setBlaulichtBlinking( false );
				}
			}
		};
		
		// init timer for Blaulicht blinking
		if( ApiHelper.isInitialized() && Navigation.getRouteRecklessRadiusMeters() > 0 ) {
			blaulichtBlinkTimerHandler.start( 1 );
		}
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// The saved state is restored here, after the activity exists, so setAllGuiElementsVisible
		// can reach it.
		if( savedInstanceState != null ) {
		  onRestoreInstanceState( savedInstanceState );
		}
		// These listeners are removed again in onDestroy.
		NavigationController.Instance().addListener(this);
		BlitzerWarner.Instance().addBlitzerWarnerListener(this);

		View btn_newgpxtrack = findViewById( R.id.gpxrecording_button );
		if( btn_newgpxtrack != null ) {
			btn_newgpxtrack.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( final View v ) {
					myActivity().stopGpxRecording();
				}
			} );
			// The GPX button shows only for plain recording, not for follow-me recording.
			btn_newgpxtrack.setVisibility( GpsHelper.isRecording() && ! GpsHelper.isFollowmeRecording() ? View.VISIBLE : View.GONE );
		}
	}
	
	public boolean hasMap() {
		return findViewById( R.id.map_view ) != null;
	}
	
	public SwitchableMapView getMapView() {
		return (SwitchableMapView) findViewById( R.id.map_view );
	}
	
	public boolean switchMapToCurrentFragment() {
		return switchMapToCurrentFragment( false );
	}
	
	/**
	 * Must run on the UI thread. Swiping is disabled while the GL surface moves into this
	 * fragment's map view and enabled again in the completion callback. With enableMapView set,
	 * the callback also finishes configuration. Returns true whenever a switch was attempted,
	 * whatever its outcome.
	 */
	public boolean switchMapToCurrentFragment(final boolean enableMapView) {
		boolean ret = false;
		BuildConfig.checkUIThread();
		Log.d( "CompanionFragment", "switchMapToCurrentFragment "+isDialogWithMapActive() );

		if( ! isDialogWithMapActive() && ApiHelper.Instance() != null ) {
			View v = getView();
			if( v != null ) {
				SwitchableMapView map = (SwitchableMapView) v.findViewById( R.id.map_view );
				if( map != null ) {
					trackFragment();
					setSwipeEventsDisabled( true );
					Log.i( "SWITCH_MAP", "CompanionFragment switchMapToCurrentFragment "+getFragmentType() );
					SwitchableMapView newMap = ApiHelper.Instance().switchGLSurfaceView( map, new Runnable() {
						@Override
						public void run() {
							setSwipeEventsDisabled( false );
							onBeforeMapviewBecomesVisible();
							if(enableMapView){
								onApplyCompleteConfigCompleted();
							}
						}
					});
					// When switchGLSurfaceView returns null or the same map, swiping is enabled
					// here directly instead of waiting for the callback.
					if( newMap == null || map.equals( newMap) ) {
						setSwipeEventsDisabled( false );
					}
					ret = true;
				}
			}
		}
		return ret;
	}

	public boolean isMapAttachedToCompanion() {
		boolean result = false;
		if( hasMap() ) {
			final SwitchableMapView smv =getMapView();
			if( smv != null ) {
				// The map counts as attached when the view returned by getMap has at least one
				// child.
				ViewGroup vg = (ViewGroup) smv.getMap();
				if( vg != null && vg.getChildCount() > 0 ) {
					result = true;
				}
			}
		}
		return result;
	}

	public void onSpeedWarningAcoustic( final boolean startSound, final AssetFileDescriptor afd ) {
		// Posted to the UI thread; onAcousticWarning posts once more, so playback starts on a
		// later pass.
		runOnUiThread( new Runnable() {
			public void run() {
				onAcousticWarning( startSound, afd );
			}
		} );
	}

	public void onVehicleWarningAcoustic( final boolean startSound, final AssetFileDescriptor afd ) {
		runOnUiThread( new Runnable() {
			public void run() {
				onAcousticWarning( startSound, afd );
			}
		} );
	}
	
	/**
	 * Fills one navigation-data cell on the UI thread. The container is made INVISIBLE, keeping
	 * its space, when there is nothing to show. For example, ARRIVAL_TIME during follow-me
	 * guidance leaves the value empty and hides the container. The traffic ETA details show only
	 * for ARRIVAL_TIME. Nothing happens if value is null.
	 */
	public void updateNavigationDataLayout( NavigationDataType ndt, TextView value, TextView unit, iwImageView icon, View container ) {
		BuildConfig.checkUIThread();
		if( value != null ) {
			boolean makeContainerInvisible = false;
			View detailsForTrafficEta = findViewById( R.id.navigation_data_traffic_eta );

			switch( ndt ) {
			case ARRIVAL_TIME:
				if( FollowMeController.Instance().isRouteGuidanceActive() ) {
					value.setText( "");
					makeContainerInvisible = true;
				} else {
					value.setText( NavigationData.getArrivalTime());
				}
				if( unit != null ) {
					unit.setText( "" );
				}
				if( icon != null ) {
					icon.setImageResource( R.drawable.ic_destination_time, R.drawable.ic_destination_time_alt );
				}
				if( detailsForTrafficEta != null ) {
					detailsForTrafficEta.setVisibility( View.VISIBLE );
				}
				break;
			case DISTANCE_TO_DESTINATION:
				// A distance of zero or less counts as no destination: the text is cleared and the
				// container hidden.
				if( NavigationData.getDistanceToDestination() > 0 ) {
					value.setText( Util.formatLengthWithoutUnit( NavigationData.getDistanceToDestination() ) );
					if( unit != null ) {
						unit.setText( Util.getLengthUnit( NavigationData.getDistanceToDestination() ) );
					}
				} else {
					value.setText( "" );
					makeContainerInvisible = true;
					if( unit != null ) {
						unit.setText( "" );
					}
				}
				if( icon != null ) {
					icon.setImageResource( R.drawable.ic_destination_distance, R.drawable.ic_destination_distance_alt );
				}
				if( detailsForTrafficEta != null ) {
					detailsForTrafficEta.setVisibility( View.GONE );
				}
				break;
			case TIME_TO_DESTINATION:
				if( FollowMeController.Instance().isRouteGuidanceActive() ) {
					value.setText( "" );
					makeContainerInvisible = true;
					if( unit != null ) {
						unit.setText( "" );
					}
				} else {
					value.setText( Util.formatTimeWithoutUnit( NavigationData.getTimeToDestination() ) );
					if( unit != null ) {
						unit.setText( Util.getTimeUnit( NavigationData.getTimeToDestination() ) );
					}
				}
				if( icon != null ) {
					icon.setImageResource( R.drawable.ic_destination_duration, R.drawable.ic_destination_duration_alt );
				}
				if( detailsForTrafficEta != null ) {
					detailsForTrafficEta.setVisibility( View.GONE );
				}
				break;
			case SPEED:
				value.setText( String.format( "%d", NavigationData.getSpeed() ) );
				if( unit != null ) {
					// Only the label follows the unit setting; the number comes from
					// NavigationData as it is.
					unit.setText( unitSystemMeters ? "km/h" : "mph" );
				}
				if( icon != null ) {
					icon.setImageDrawable( null );
				}
				if( detailsForTrafficEta != null ) {
					detailsForTrafficEta.setVisibility( View.GONE );
				}
				break;
			case BEARING:
				value.setText( NavigationData.getBearing() );
				if( unit != null ) {
					unit.setText( "" );
				}
				if( icon != null ) {
					icon.setImageDrawable( null );
				}
				if( detailsForTrafficEta != null ) {
					detailsForTrafficEta.setVisibility( View.GONE );
				}
				break;
			case TIME:
				value.setText( NavigationData.getTime() );
				if( unit != null ) {
					unit.setText( "" );
				}
				if( icon != null ) {
					icon.setImageDrawable( null );
				}
				if( detailsForTrafficEta != null ) {
					detailsForTrafficEta.setVisibility( View.GONE );
				}
				break;
			default:
				break;
			}
			
			if( container != null ) {
				// Each call resets the container to VISIBLE unless this data type chose to hide
				// it.
				container.setVisibility( makeContainerInvisible ? View.INVISIBLE : View.VISIBLE );
			}
		}
	}
	
	public void setMute( boolean bOnOff ) {
		// Unmuting does not resume playback; onMutePressed repeats the advice itself.
		isFragmentMute = bOnOff;
		try {
			if( bOnOff ) {
				// Playback is stopped on the output in use: text-to-speech when enabled, otherwise
				// the media queue. Exceptions here are swallowed.
				if( AppSettingsManager.Instance().isTTSEnabled() ) {
					MaptripTTSManager.Instance().stop();
				} else {
					MaptripMediaQueue.Instance().stop();
				}
			}
		} catch( Exception e ) {
			;
		}
	}
	
	public abstract void onBeforeNavigationIsStarted(boolean navigationStarted);
	
	public void onBeforeMapviewBecomesVisible() {
	}
	
	protected void updateMuteButtonState() {
		runOnUiThread( new Runnable() {
			public void run() {
				iwImageView mute_button = (iwImageView) findViewById( R.id.mute_button );
				if( mute_button != null ) {
					// The button shows only during route guidance, with the image for the current
					// mute state.
					if( RouteGuidanceManager.Instance().isRouteGuidanceActive() ) {
						mute_button.setVisibility( View.VISIBLE );
						if( isFragmentMute ) {
							mute_button.setImageResource( R.drawable.button_mute, R.drawable.button_mute_alt );
						} else {
							mute_button.setImageResource( R.drawable.button_no_mute, R.drawable.button_no_mute_alt );
						}
					} else {
						mute_button.setVisibility( View.GONE );
					}
				}
			}
		} );
	}

	public void onBeforeDialogWithMapIsOpened() {
		// The config is stored only on the first open, while this fragment still owns the map. A
		// nested open finds the flag already set.
		if( isFragmentActive() && mapConfig != null && !isDialogWithMapActive ) {
			mapConfig.storeCurrentConfig();
		}
		// Static, so the handler of every fragment stops configuring the map until
		// onActivityResult clears it.
		isDialogWithMapActive = true;
		isMapConfigExecuted = false;
	}

	public void onDismissDialogFragment(final int buttonPressed){

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		return;
	}
	
	public void onVehicleWarning( final Dialog warnDialog ) {
		BuildConfig.checkUIThread();
		// Shown only on the selected fragment when no dialog holds the map; exceptions from show
		// are swallowed.
		if( isFragmentActive() && ! isDialogWithMapActive() ) {
			if( warnDialog != null ) {
				try {
					warnDialog.show();
				} catch(Exception e ) {
					;
				}
			}
		}
	}

	/** Shows, hides or dismisses the vehicle warning dialog. */
	public void onVehicleWarning( final boolean isStartingVehicleWarning, final boolean isStoppingVehicleWarning, final VehicleWarningType type, final double limitValue ) {
		// A call that is not starting dismisses and clears the dialog when stopping, and only
		// hides it otherwise. A start on the selected fragment first drops any old dialog if
		// stopping is also set, builds one when none exists and shows it. Inactive fragments
		// ignore starts.
		if( ! isStartingVehicleWarning ) {
			if( vehicleWarningDialog != null ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						try {
							if( isStoppingVehicleWarning && vehicleWarningDialog != null ) {
								try {
									vehicleWarningDialog.dismiss();
								} catch( Exception e ) {;}
								vehicleWarningDialog = null;
							} else {
								vehicleWarningDialog.hide();
							}
						} catch( Exception e ) {
							;
						}
					}
				} );
			}
		} else {
			if( isFragmentActive() ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						if( isStoppingVehicleWarning && vehicleWarningDialog != null ) {
							try {
								vehicleWarningDialog.dismiss();
							} catch( Exception e ) {;}
							vehicleWarningDialog = null;
						}
						if( vehicleWarningDialog == null ) {
							// The builder may return null, so showing is guarded below.
							vehicleWarningDialog = VehicleWarner.Instance().buildDialog( 
									getActivity(), 
									type, 
									limitValue );
						}
						if( vehicleWarningDialog != null ) {
							try {
								vehicleWarningDialog.show();
							} catch( Exception e ) {;}
						}
					}
				} );
			}
		}
	}
	
	public void onSpeedWarning( final boolean isShowing, final boolean isCritical, final double currentSpeedKmH, final double limitSpeedKmH ) {
	}

	@Override
	public void onBlitzerSpeed( final double limitKmH ) {
	}

	public void onBoschCameraSpeed(final double limitKmH) {
	}
	
	public void onCheckTrafficOnRoute(boolean checkActive) {
	}
	
	@Override
	public void onDestroy() {
		// Unregistered here to match the registration in onActivityCreated.
		NavigationController.Instance().removeListener(this);
		BlitzerWarner.Instance().removeBlitzerWarnerListener(this);
		if( blaulichtBlinkTimerHandler != null ) {
			blaulichtBlinkTimerHandler.reset();
			// Clearing the field makes the null-checked callbacks skip the timer after
			// destruction.
			blaulichtBlinkTimerHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void navigationStarted() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				updateMuteButtonState();
			}
		} );
	}

	@Override
	public void destinationReached(int destinationCount) {
		// The blue-light zone ends only at the last destination, not at intermediate ones.
		if( NavigationHelper.isLastDestinationReached( destinationCount ) ) {
			isBluelightZone = false;
		}
	}
	
	@Override
	public void signpostReceived( String signpostInfo, SignpostType type, Bitmap additionalImage) {
	}

	@Override
	public void crossingInfoReceived( String crossingName, String streetName, String imageResourceName,	CrosswayStreetType direction, double distance ) {
		// Lowercased with Locale.US so the result does not depend on the device locale.
		nextPictogram = imageResourceName.toLowerCase( Locale.US );
		distanceNextPictogram = distance;
		// The unit setting is read at call time, not from the unitSystemMeters field. Positive
		// distances are divided by 1.609, for example 1609 becomes 1000; zero and negative values
		// stay as they are.
		if( ! AppSettingsManager.Instance().isUnitSystemMeters() ) {
			if( distanceNextPictogram > 0 ) {
				distanceNextPictogram = distanceNextPictogram / 1.609;
			}
		}
	}

	@Override
	public void destinationInfoReceived( double seconds, double distanceToDestination, double co2UsageOrCo2Saving ) {
		this.distanceToDestination = distanceToDestination;
	}

	@Override
  public void speedLimitReceived( double limit ) {
	}

	@Override
	public void vehicleWarningReceived( final VehicleWarningType warningType, final double limitValue ) {
	}

	@Override
	public void laneInfoReceived( String divider, String concealedArrows, String laneImageResourceName ) {
	}

	@Override
	public void beforeAdviceStarts( String audioFilename, String guidanceInfo, String speechText ) {
		// Advice is sent only to the selected, unmuted fragment, and mute is checked again on the
		// UI thread in case it changed.
		if( ! isFragmentMute && isFragmentActive ) {
			Log.d( "CompanionFragment", "beforeAdviceStarts " + distanceNextPictogram + " speechIndependentSentence "+audioFilename+" sentence "+speechText);
			
			// These characters are replaced with spaces before the sentence is spoken; the
			// audio-file path does not use this text.
			final String sentenceTmp = speechText.replace( "-", " " )
					.replace( ";", " " )
					.replace( "~", " " )
					.replace( "/", " " );
			
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// The wake lock is set to BRIGHT with a duration of 10000 for each advice.
					WakeLockManager.Instance().setWakeLockStatus( WakelockStatus.BRIGHT, 10000 );
					
					if( ! isFragmentMute ) {
						if( AppSettingsManager.Instance().isTTSEnabled() ) {
							MaptripTTSManager.Instance().speak( sentenceTmp, false );
						} else {
							MaptripMediaQueue.Instance().play( audioFilename );
						}
					}
				}} );
		}
	}

	@Override
	public void corridorInfoReceived( Position currentPos, double currentHeading, Position matchedPos, double matchedHeading, Position destinationPos, double destinationHeading, double matchedDistanceInMeters, double destinationDistanceInMeters, int accuracy ) {
	}

	@Override
	public void rerouting(Task<Void> task) {
	}

	@Override
	public void reroutingFinished(BaseTask task) {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				updateMuteButtonState();
			}
		} );
	}

	@Override
	public void onRouteCalculationStarted() {
	}

	@Override
	public void openLRRouteStarted(ApiError err) {
	}

	@Override
	public void routeCalculationResult(boolean isIncrementalUpdate, final ApiError errorCode) {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// A route result that is not OK stops route guidance, on the UI thread.
				if( ! NavigationController.isRouteOK( errorCode ) && NavigationController.Instance() != null ) {
					NavigationController.Instance().stopRouteGuidance();
				}
			}} );
	}

	@Override
	public void routeProgress(BaseTask task) {
	}

	@Override
	public void onNavigationStopped() {
		// Stopping navigation ends the blue-light zone and hides the mute button, since guidance
		// is no longer active.
		isBluelightZone = false;
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				updateMuteButtonState();
			}
		} );
	}

	@Override
	public void routeUpdate(RouteComparison routeComparison) {
	}

	@Override
	public void routeUpdateNewRoute() {
	}
	
	@Override
	public void onRouteDataUpdate( RouteData rd, double curDistanceToDestination, boolean isRouteAccordingToInternalData ) {
		// Only updates based on internal route data refresh the developer info line.
		if( isRouteAccordingToInternalData ) {
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					updateNavigationMode();
				}} );
		}
	}
	
	public void onApiGeneralCallback(GeneralCallbackType type, String info, double infoValue) {
	    if( type == GeneralCallbackType.ENTERING_UNLOCKED_DESTINATION_AREA ) {
			isBluelightZone = true;
		}
	}

	private void updateNavigationMode() {
		// Used for individual testing (To determine what mode was used for calculating routes)
		if( AppSettingsManager.Instance().isDevOptionsEnabled() && AppSettingsManager.Instance().isDevNaviInfoView() ) {
			TextView tv = (TextView) findViewById( R.id.offboard_text );
			if( tv != null ) {
				String newValue = "";
				if( NavigationController.Instance().isRouteGuidanceActive() ) {
					newValue += ( NavigationController.Instance().isOffboardRoute() ? "offboard" : "onboard" );
				}
				newValue += " " +
						RouteDataManager.Instance().getLastUpdateTrigger() + " " +
						Util.formatTime( new Date( RouteDataManager.Instance().getLastUpdateTimestamp() ) );

				tv.setText( newValue );
			}
		}
	}
	
	public void setBanner( Uri logo, final Intent launchInent ) {
		// The values are stored before the views are looked up, so a call made before the view
		// exists still takes effect in onViewCreated.
		this.bannerLogo = logo;
		this.bannerIntent = launchInent;
		View logoLayout = findViewById( R.id.logo_layout);
		if( logoLayout != null ) {
			// The logo layout is made visible even when logo is null.
			logoLayout.setVisibility( View.VISIBLE );
		}
		ImageView logoView = (ImageView) findViewById( R.id.calling_app_logo );
		if( logoView != null ) {
			logoView.setImageURI( logo );
			logoView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( final View v ) {
					if( launchInent != null ) {
						// The click is recorded by package when set, otherwise by data URI; the
						// activity starts through the override below either way.
						if( launchInent.getPackage() != null ) {
							Statistics.Instance().trackButton( "BannerClick_" + launchInent.getPackage(), 1 );
						} else if( launchInent.getData() != null ) {
							Statistics.Instance().trackButton( "BannerClick_" + launchInent.getData(), 1 );
						}
						startActivity( launchInent );
					}
				}
			} );
		}
	}
	
	public void showGpxRecordingButton( final boolean b ) {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				View btn_newgpxtrack = CompanionFragment.this.findViewById( R.id.gpxrecording_button );
				if( btn_newgpxtrack != null ) {
					btn_newgpxtrack.setVisibility( b ? View.VISIBLE : View.GONE );
				}
			}} );
	}

	protected Orientation getOrientation() {
		// Compares width to height: 1280 by 720 gives 1.78, so LANDSCAPE_LEFT, while a square or
		// taller view gives PORTRAIT. A zero height with positive width divides to infinity and
		// counts as landscape; with no view, PORTRAIT is used.
		return getView() == null ? 
				Orientation.PORTRAIT :
				getView().getWidth() / (float)getView().getHeight() > 1 ?
				Orientation.LANDSCAPE_LEFT :
					Orientation.PORTRAIT;
	}
	
	@Override
  public void startActivity( Intent intent ) {
		// Must run on the UI thread and needs an attached activity; the slide-in animation
		// replaces the default transition.
		BuildConfig.checkUIThread();
		getActivity().startActivity( intent );
		getActivity().overridePendingTransition( R.anim.slide_in_left, R.anim.hold );
	}
	
	public CompanionActivity myActivity() {
		// Returns the static CompanionActivity instance, not getActivity, so it can be null even
		// while the fragment is attached.
		return CompanionActivity.Instance();
	}

	//region click callbacks
	protected View.OnClickListener clickSwitchToTraffic;
	protected View.OnClickListener clickSwitchToNavigation;
	protected View.OnClickListener clickSwitchToCamera;
	protected View.OnClickListener clickOpenBlitzer;
	protected View.OnClickListener clickOpenTraffic;
	protected View.OnClickListener clickOpenHorizon;
	protected View.OnClickListener clickDoMute;
	protected View.OnClickListener clickOpenMenu;
	protected View.OnClickListener clickBlaulichtRoute;
	protected View.OnClickListener clickEscapeRoute;

	/**
	 * The click helpers below forward to the activity and do nothing while it is missing.
	 */
	public void onClickOpenBlitzerReport() {
		if( myActivity() != null ) {
			myActivity().onClickOpenBlitzerReport( );
		}
	}

	public void onClickOpenMenu() {
		if( myActivity() != null ) {
			myActivity().onClickOpenMenu();
		}
	}

	public void onClickButtonTraffic() {
		if( myActivity() != null ) {
			myActivity().onClickButtonTraffic();
		}
	}

	public void onClickButtonHorizon() {
		if( myActivity() != null ) {
			myActivity().onClickButtonHorizon();
		}
	}

	public void onClickButtonMute() {
		if( myActivity() != null ) {
			myActivity().onClickButtonMute();
		}
	}
	
	public void onClickSwitchToNavigation() {
		if( myActivity() != null ) {
			myActivity().onClickSwitchToNavigation();
		}
	}
	
	public void onClickSwitchToCamera() {
		if( myActivity() != null ) {
			myActivity().onClickSwitchToCamera();
		}
	}

	public void onClickSwitchToTraffic() {
		if( myActivity() != null ) {
			myActivity().onClickSwitchToTraffic();
		}
	}
	

	/**
	 * Missing buttons are skipped, so layouts may leave any of them out.
	 */
	protected void setButtonClickListener( final int button, final View.OnClickListener listener ) {
		View v = findViewById( button );
		if( v != null ) {
			v.setOnClickListener( listener );
		}
	}
	
	protected void onClickButtonBlaulichtRoute() {
		if( myActivity() != null ) {
			myActivity().onClickButtonBlaulichtRoute( );
		}
	}

	//endregion
	
	private Handler mapConfigHandler = new Handler(Looper.getMainLooper()) {
		// Created on the main looper when the instance is built, so messages from any thread are
		// handled on the UI thread. Before the map view exists it only removes a screenshot
		// covering the visible GUI. Once it exists, it runs the config a single time: the activity
		// is told first, then the apply and doMapConfig calls are queued through ApiHelper.
		@Override
		public void handleMessage(final Message msg) {
			if( ApiHelper.isInitialized() ) {
				Log.i( "CompanionFragment", "doMapConfig "
						+ "isFragmentActive: " + isFragmentActive()
						+ " isMapviewCreated: " + isMapviewCreated
						+ " isDialogWithMapActive: " + isDialogWithMapActive
						+ " isMapConfigExecuted: " + isMapConfigExecuted
						+ " fragment: "
						+ getFragmentType() );
				if ( isFragmentActive() && 
						!isDialogWithMapActive() && hasMap() ) {
					// Removing the screenshot keeps the navigation map from being covered by a
					// stale image while the map view is still missing.
					if( ! isMapviewCreated ) { // map was not allocated yet. But make sure the navigation map is not covered.
						SwitchableMapView map = getMapView();
						if( map != null && map.isShowScreenshot() && isGuiVisible ) {
							map.showScreenshot( false );
						}
					}else if(!isMapConfigExecuted){
						if(myActivity() != null){
							myActivity().onFragmentMapConfiguration( true );
						}
						// The flag is set before queueing, so another message, such as the one
						// from onMapviewCreated after onSelected, does not configure twice.
						isMapConfigExecuted = true;
						Log.i("CompanionFragment", "doMapConfig 1 "+getFragmentType() );
						ApiHelper.queueApiCall(new Runnable(){
							public void run() {
								Log.i("CompanionFragment", "doMapConfig 2 "+getFragmentType() );
								// Initialization is checked again because the queued call runs
								// later.
								if(ApiHelper.isInitialized() ) {
									if( mapConfig != null ) {
										mapConfig.applyCompleteConfig();
									}
									doMapConfig();
								}
							}
						});
					}
				}
			}
		}
	};

}
