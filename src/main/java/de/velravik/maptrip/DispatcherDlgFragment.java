/*
 * Shows a dialog of destination buttons for home, work, two quick favorites, the routing menu,
 * free drive, settings and exit. On view creation it loads four stored hour and minute windows,
 * stamps them with today's date and compares them with the current time to choose a morning or an
 * evening window. The window is dropped when the current position is too far from the home or work
 * favorite, and this picks either the three-item layout with one combined work/home button or the
 * six-item layout. A click either opens an address search with global flags set for a missing
 * favorite, or opens the map activity with the favorite as a direct waypoint. The settings dialog
 * reports new times back through onChangeDispatcherConfig, which stores them and rebuilds the
 * buttons, and upward or leftward drags or flings dismiss the dialog with an animation.
 */
package de.velravik.maptrip;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.location.iwLocationManagerGPS;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AnimationHelper;
import de.velravik.gui.FontTextView;
import de.velravik.gui.iwImageView;
import de.velravik.gui.iwLinearLayout;
import de.velravik.gui.iwRelativeLayout;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Constants;
import de.velravik.util.Globals;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;
import de.velravik.util.Statistics;

/**
 * Implements the dispatcher dialog in the application.
 */
public class DispatcherDlgFragment extends AppDialogFragment implements IChangeDispatcherConfig, View.OnTouchListener, GestureDetector.OnGestureListener {
	
	/** The start time for the start working time */
	public Time BeginWorkStartTime = new Time();
	
	/** The end time for the start working time */
	public Time BeginWorkEndTime = new Time();
	
	/** The start time for the end working time */
	public Time EndWorkStartTime = new Time();
	
	/** The end time for the end working time */
	public Time EndWorkEndTime = new Time();
	
	/** If this is the beginning of the work hour */
	public boolean isBeginWorkHour = false;
	
	/** If this is the end of the working hour */
	public boolean isEndWorkHour = false;
	
	/** Whether the view has been created and the buttons may be updated */
	private boolean dontUpdateButtonsBeforeOnCreate = false;

	/** The settings dialog, if created */
	private DispatcherConfigFragment dispatcherConfigFragment = null;
	
	/** Stores the display orientation */
	private boolean isPortrait = true;
	
	/** The raw touch coordinate where the drag started */
	private float mTouchVal;
	
	/** The dragged distance relative to the view height */
	private float dragHeightPercentage;
	
	/** The dragged distance used when dismissing by swipe */
	private float touchDiff = 0.0f;
	
	/** The activity gesture detector */
	private GestureDetector gestureDetector;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 1 is DialogFragment.STYLE_NO_TITLE, so no title bar is drawn and the theme
		// supplies the transparent background.
		setStyle(1, R.style.AppTheme_NoTitleBar_NoBackground);
	}
	
	@Override
	public int getDialogId() {
		return Constants.DIALOG_FRAGMENT_DISPATCHER;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // isPortrait is read once here and decides whether the animations and drags work on the Y
        // axis (top) or the X axis (left); without a SystemManager it keeps its default of true.
        if (SystemManager.Instance() != null) {
        	Orientation currentOrientation = SystemManager.Instance().getOrientation();
            if (currentOrientation == Orientation.PORTRAIT || currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
            	isPortrait = true;
            else
            	isPortrait = false;
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		View view = inflater.inflate(R.layout.dispatcher_view, container, false);
		view.setOnTouchListener(this);
        // The detector is fed from onTouch, and of its callbacks only onFling acts.
        gestureDetector = new GestureDetector(getActivity(), this);
        if (AppSettingsManager.Instance().isUseNiceAnimations()) {
        	// Wait until animation begin for showing the dispatcher
        	View viewToAnimate = view.findViewById(R.id.layout_root);
        	// The root stays invisible until the delayed in-animation in onViewCreated starts, so
        	// the dialog does not flash at its final place before sliding in.
        	viewToAnimate.setVisibility(View.INVISIBLE);
        }
		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.i("DispatcherDlgFragment", "onDismiss");
		super.onDismiss(dialog);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered again after a stop (the config dialog's favourites cover the map), so the
		// times changed afterwards still reach this dispatcher.
		if (dispatcherConfigFragment != null)
			dispatcherConfigFragment.registerChangeDispatcherConfigListener(this);
	}

	@Override
	public void onStop() {
		// Paired with the re-registration in onStart, so the settings dialog calls back only while
		// this fragment is started.
		if (dispatcherConfigFragment != null)
			dispatcherConfigFragment.removeChangeDispatcherConfigListener(this);
		super.onStop();
	}
	
	/** 
	 * Sets the view according to the saved settings
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// With no settings manager nothing below runs; the update flag stays false, so
		// updateButtons does nothing and no click handlers are attached.
		if (AppSettingsManager.Instance() == null)
			return;
		
		 if (AppSettingsManager.Instance().isUseNiceAnimations()) {
			 // Runs the in-animation 50 ms later on the main thread; the callbacks given to
			 // doAnimation make the root visible and reset its translation.
			 Handler handler = new Handler(Looper.getMainLooper());
			 handler.postDelayed(new Runnable() {
				@Override
				public void run() {
		 			final View viewToAnimate = findViewById(R.id.layout_root);
	    			ObjectAnimator anim;
	    			// Portrait slides in from the top and landscape from the left, matching the
	    			// directions dismiss and onTouch use.
	    			if (isPortrait) {
	    				anim = AnimationHelper.topIn(viewToAnimate);
	    			} else {
	    				anim = AnimationHelper.leftIn(viewToAnimate);
	    			}
	    			if (anim != null) {
	    				anim.setDuration(500);
	    			}
	    			AnimationHelper.doAnimation(anim, new Runnable() {
						@Override
						public void run() {
							if (viewToAnimate != null)
				    			viewToAnimate.setVisibility(View.VISIBLE);
						}
					}, new Runnable() {
						@Override
						public void run() {
							AnimationHelper.resetTranslation(viewToAnimate);
						}
					});
				}
			}, 50);
		 }

	    // Get current position for analyzing whether the user is at the home or work place
		Statistics.Instance().trackActivity("Dispatcher");
		// Loads the windows and sets the flags; its call to updateButtons does nothing on a first
		// creation because the flag is still false, so the buttons are built only once currentPos
		// is known.
		retrieveSettings();

		// Only when the API is initialized: a fast GPS fix if location permission is granted,
		// otherwise the current-position waypoint, and then a conversion from WGS84 into internal
		// coordinates before updateButtons measures distances.
		currentPos = null;
		if (ApiHelper.isInitialized()) {
			if (this.hasLocationPermission())
				currentPos = Position.createWGS84Position(iwLocationManagerGPS.getBestPositionFast(this.getActivity()));
			else
				currentPos = Waypoint.createCurrentGPSPosWaypoint().getPosition(); 
			if (currentPos != null)
				currentPos = Projection.WGS84ToInternalCoordinates(currentPos);
		}
		int backgroundColor = ResourceManager.Instance().getActivityBackgroundColorRes();
		// -1 means the resource manager has no background color, so the layout's own background
		// stays.
		if (backgroundColor != -1) {
			getView().setBackgroundColor(backgroundColor);
		}
		
		// Set only now, after currentPos is known, so updateButtons can apply the distance check
		// and attach click handlers.
		dontUpdateButtonsBeforeOnCreate = true;
		updateButtons();


		// The back button shows the exit dialog instead of closing the dispatcher
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back opens the exit dialog on key-down only; returning true for back on both
				// down and up consumes it so the dialog never closes. Other keys go to KeyHandling
				// for focus navigation.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					((CompanionActivity)getActivity()).showExitApplicationDialog();
				}
				return keyCode == KeyEvent.KEYCODE_BACK ? true : KeyHandling.handleKeyNavigation(getView(), event);
			}
		});

		// In key-event mode, moving focus onto the free-drive button counts as choosing free drive
		// and closes the dispatcher.
		findViewById(R.id.button_freedrive).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && AppSettingsManager.Instance().useKeyEvents())
					dismiss();
			}
		});
	}
	
	/**
	 * Position in internal coordinates from onViewCreated. It stays null when the API is not
	 * initialized or no position is found, and then updateButtons skips the distance check.
	 */
	private Position currentPos;

	/**
	 * Time.after and Time.before are strict. With the defaults of 06:00–10:00 and 15:00–19:00,
	 * 08:30 sets the begin flag, 17:00 sets the end flag, and exactly 10:00 sets neither. The
	 * morning window is tested first, so it wins if the windows overlap.
	 */
	public void updateCompareHours() {
		// Determine the right hour
		Time NowTime = new Time();
		NowTime.setToNow();
		// If now time lies between the start begin and the end begin hour
		if ((NowTime.after(BeginWorkStartTime)) && (NowTime.before(BeginWorkEndTime))) {
			isBeginWorkHour = true;
			isEndWorkHour = false;
		}
		// If now time lies between the start end and the end end hour
		else if ((NowTime.after(EndWorkStartTime)) && (NowTime.before(EndWorkEndTime))) {
			isBeginWorkHour = false;
			isEndWorkHour = true;
		} else {
			isBeginWorkHour = false;
			isEndWorkHour = false;
		}
		
		updateButtons();
	}
	
	// Es zählen nur Stunden/Minuten, Datum ist irrelevant
	private void updateDateWithoutTime(Time t) {
		// Only the date fields are overwritten; the hour and minute set by retrieveSettings stay,
		// so after and before in updateCompareHours effectively compare the time of day with the
		// current time.
		Time NowTime = new Time();
		NowTime.setToNow();
		t.year = NowTime.year;
		t.month = NowTime.month;
		t.monthDay = NowTime.monthDay;
	}
	
	/**
	 * Attaches every click handler, clears a window flag when the user is not near the matching
	 * start place, then fills the button texts and switches between the three-item and six-item
	 * layouts along with their weights and focus.
	 */
	public void updateButtons() {
		
		// Only update the buttons once the view has been created
		if (dontUpdateButtonsBeforeOnCreate) {
			findViewById(R.id.button_exit_full).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DispatcherDlgFragment.this.onButtonClicked(v);
				}
			});
			findViewById(R.id.button_menue_full).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DispatcherDlgFragment.this.onButtonClicked(v);
				}
			});
		
			Waypoint favHome = FavoriteHelper.getHome();
			Waypoint favWork = FavoriteHelper.getWork();
			// MAX_VALUE makes a missing favorite or favorite position count as far away. In the
			// morning window with no home favorite, 1.7976931348623157E308 > 1000 clears
			// isBeginWorkHour and the six-item layout is shown.
			double distanceToHome = Double.MAX_VALUE;
			double distanceToWork = Double.MAX_VALUE;
			if (currentPos != null) {
				if (favHome != null) {
					Position posHome = favHome.getPosition();
					if (posHome != null) {
						distanceToHome = PositionHelper.calcDistance(posHome, currentPos);
					}
				}
				if (favWork != null) {
					Position posWork = favWork.getPosition();
					if (posWork != null) {
						distanceToWork = PositionHelper.calcDistance(posWork, currentPos);
					}
				}
				// The morning button leads to work, so it is offered only within 1000 of home, as
				// returned by PositionHelper.calcDistance; the evening button leads home only
				// within 1000 of work. The cleared flags also change how onButtonClicked resolves
				// the combined button.
				if (isBeginWorkHour && distanceToHome > 1000) {
					isBeginWorkHour = false;
				}
				if (isEndWorkHour && distanceToWork > 1000) {
					isEndWorkHour = false;
				}
			}
			
			// With neither flag set the combined button keeps its layout text, but that layout is
			// hidden anyway.
			if (isBeginWorkHour) {
				setButton(R.id.button_work_home, R.string.menu_work, R.drawable.ic_fav_work);
			} else if (isEndWorkHour) {
				setButton(R.id.button_work_home, R.string.menu_home, R.drawable.ic_fav_home);
			} 
			
			// -1 keeps the layout's text and image and only attaches the click handler.
			setButton(R.id.button_work, -1, -1);
			setButton(R.id.button_home, -1, -1);
			setButton(R.id.button_navigate_1, -1, -1);
			setButton(R.id.button_navigate_2, -1,-1);
			setButton(R.id.button_freedrive, -1, -1);
			setButton(R.id.button_menue, -1, -1);
			setButton(R.id.button_exit, -1, -1);
			Waypoint wpt;
			String name;
			// A quick favorite that is missing or has an empty name is labelled "FAV".
			wpt = FavoriteHelper.getQuick1();
			name = "FAV";
			if (wpt != null && !wpt.getName().isEmpty())
				name = wpt.getName();
			setButton(R.id.button_favorite1, name);
			wpt = FavoriteHelper.getQuick2();
			name = "FAV";
			if (wpt != null && !wpt.getName().isEmpty())
				name = wpt.getName();
			setButton(R.id.button_favorite2, name);
			
			// true shows the three-item layout with the combined button, and false shows the
			// six-item layout.
			boolean show3Favs = isBeginWorkHour || isEndWorkHour;
			findViewById(R.id.layout_3favorites).setVisibility( show3Favs ? View.VISIBLE : View.GONE);
			findViewById(R.id.layout_6favorites).setVisibility(!show3Favs ? View.VISIBLE : View.GONE);
			
			// In key-event mode the first button of the visible layout takes the focus.
			if (AppSettingsManager.Instance().useKeyEvents()) {
				if (show3Favs) {
					requestFocusById(R.id.button_work_home);
				} else {
					requestFocusById(R.id.button_home);
				}
			}
			
			View background = findViewById(R.id.dispatcher_background);
			if (background != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)background.getLayoutParams();
				// Both weights come from integer resources per layout. The free-drive weight is
				// replaced only when the layout gives it a non-zero weight, so a layout that sizes
				// it another way is left alone.
				lp.weight = getResources().getInteger(show3Favs ? R.integer.dispatcher_background_weight_3items : R.integer.dispatcher_background_weight_6items);
				background.setLayoutParams(lp);
			}
			View freedrive = findViewById(R.id.button_freedrive);
			if (freedrive != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)freedrive.getLayoutParams();
				if (lp.weight != 0) {
					lp.weight = getResources().getInteger(show3Favs ? R.integer.dispatcher_freedrive_weight_3items : R.integer.dispatcher_freedrive_weight_6items);
					freedrive.setLayoutParams(lp);
				}
			}
		}
	}

	/** Button onclick handler
	 * Called when a button has been clicked.
	 * @param v The view being clicked, i.e. the button
	 */
	protected void onButtonClicked(View v) {
		// The id-based overload holds all the logic, so the combined button can reuse it
		// recursively.
		int nId = v.getId();
		onButtonClicked(nId);
	}
	
	protected void onButtonClicked(int nId)
	{
		// The combined button forwards to the work or home branch according to the flags as
		// updateButtons left them. With neither flag set, the click only reaches the dismiss at
		// the end.
		if (nId == R.id.button_work_home) {
			if (isBeginWorkHour) {
				onButtonClicked(R.id.button_work);
			} else if (isEndWorkHour) {
				onButtonClicked(R.id.button_home);
			}
		}
		else if (nId == R.id.button_favorite1) {
			Statistics.Instance().trackActivity("Dispatcher_ExpressFav1");
			// there is no favorite
			if (!FavoriteHelper.hasQuick1()) {
				// because we need an address
				Globals.SET_EXPRESSFAV1_ADDRESS = true;
				Globals.ADD_NEW_FAVORITE = true;
				Globals.NAVIGATE_TO_NEW_FAVORITE = true;
	
				if (ApiHelper.Instance().getGeocodingInit() == ComputationSite.ONBOARD) {
					startActivity(new Intent(getActivity(), SearchAddressActivity.class));
				} else {
					if (FeatureManager.Instance().
							hasFeature(Feature.GECO_OFFBOARD_STRUCTURED)) {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboardStructured.class));
					} else {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboard.class));
					}
					
				}
			} else {
				// Navigate from favorites
				Intent intent = new Intent(getActivity(),
						MaptripApplication.getMapActivity());
				// The chosen Waypoint goes to the map activity in the "waypoint_direct" extra; the
				// two favorite and the work and home branches share this pattern.
				intent.putExtra("waypoint_direct", FavoriteHelper.getQuick1());
				startActivity(intent);
			}
		}
		else if (nId == R.id.button_favorite2) {
			Statistics.Instance().trackActivity("Dispatcher_ExpressFav2");
			// there is no favorite
			if (!FavoriteHelper.hasQuick2()) {
				// because we need an address
				Globals.SET_EXPRESSFAV2_ADDRESS = true;
				Globals.ADD_NEW_FAVORITE = true;
				Globals.NAVIGATE_TO_NEW_FAVORITE = true;

				if (ApiHelper.Instance().getGeocodingInit() == ComputationSite.ONBOARD) {
					startActivity(new Intent(getActivity(), SearchAddressActivity.class));
				} else {
					if ( FeatureManager.Instance().
									hasFeature(Feature.GECO_OFFBOARD_STRUCTURED)) {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboardStructured.class));
					} else {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboard.class));
					}
				}
			}
			else {
				// Navigate from favorites
				Intent intent = new Intent(getActivity(),
						MaptripApplication.getMapActivity());
				intent.putExtra("waypoint_direct", FavoriteHelper.getQuick2());
				startActivity(intent);
			}
		}
		else if (nId == R.id.button_work) {
			Statistics.Instance().trackActivity("Dispatcher_Work");
			if (!FavoriteHelper.hasWork()) {
				// Die Arbeitsadresse z.v. machen
				Globals.SET_WORK_ADDRESS = true;
				Globals.ADD_NEW_FAVORITE = true;
				Globals.NAVIGATE_TO_NEW_FAVORITE = true;

				if (ApiHelper.Instance().getGeocodingInit() == ComputationSite.ONBOARD) {
					startActivity(new Intent(getActivity(), SearchAddressActivity.class));
				} else {
					if ( FeatureManager.Instance().
									hasFeature(Feature.GECO_OFFBOARD_STRUCTURED)) {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboardStructured.class));
					} else {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboard.class));
					}
				}
			} else {
				// Open the mapview and set the work destination directly as waypoint
				Intent intent = new Intent(getActivity(),
						MaptripApplication.getMapActivity());
				intent.putExtra("waypoint_direct", FavoriteHelper.getWork());
				startActivity(intent);
			}
		}
		else if (nId == R.id.button_home)   {
			Statistics.Instance().trackActivity("Dispatcher_Home");
			if (!FavoriteHelper.hasHome()) {
				// Die Heimadresse z.v. machen
				Globals.SET_HOME_ADDRESS = true;
				Globals.ADD_NEW_FAVORITE = true;
				Globals.NAVIGATE_TO_NEW_FAVORITE = true;

				if (ApiHelper.Instance().getGeocodingInit() == ComputationSite.ONBOARD) {
					startActivity(new Intent(getActivity(), SearchAddressActivity.class));
				} else {
					if ( FeatureManager.Instance().
									hasFeature(Feature.GECO_OFFBOARD_STRUCTURED)) {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboardStructured.class));
					} else {
						startActivity(new Intent(getActivity(), SearchAddressActivityOffboard.class));
					}
				}
			} else {
				// Open the mapview and set the home destination directly as waypoint
				Intent intent = new Intent(getActivity(),
						MaptripApplication.getMapActivity());
				intent.putExtra("waypoint_direct", FavoriteHelper.getHome());
				startActivity(intent);
			}
		}
		else if (nId == R.id.button_navigate_1 || nId == R.id.button_navigate_2) {
			// Open the routing menu directly
			Intent intent = new Intent(getActivity(), MenuActivity.class);
			// Tells MenuActivity that it was opened from the dispatcher.
			intent.putExtra("navigate_from_dispatcher", true);
			startActivity(intent);
		}
		else if (nId == R.id.button_menue || nId == R.id.button_menue_full){
			showDispatcherConfigFragment();
		}
		else if (nId == R.id.button_exit || nId == R.id.button_exit_full){
			((CompanionActivity)getActivity()).showExitApplicationDialog();
		}
		// Close this dispatcher, since one selection was made which does not result in displaying this dialog again
		if ((nId != R.id.button_menue) && (nId != R.id.button_exit) && (nId != R.id.button_menue_full) && (nId != R.id.button_exit_full)) {
			dismiss();
		}
	}
	
	/* (non-Javadoc)
	 * @see de.velravik.maptrip.AppDialogFragment#dismiss()
	 */
	@Override
	public void dismiss() {
		// Without animations it closes at once. Otherwise touchDiff is greater than 0 only after
		// an accepted swipe, and that distance is passed to topOut or leftOut so the out-animation
		// starts from the dragged place.
		if (!AppSettingsManager.Instance().isUseNiceAnimations()) {
			super.dismiss();
		} else {
			final View viewToAnimate = findViewById(R.id.layout_root);
			final boolean isSwipeDismiss = touchDiff > 0;
			ObjectAnimator anim;
			if (isPortrait)
				anim = AnimationHelper.topOut(viewToAnimate, isSwipeDismiss ? touchDiff : 0);
			else
				anim = AnimationHelper.leftOut(viewToAnimate, isSwipeDismiss ? touchDiff : 0);
			anim.setDuration(500);
			AnimationHelper.doAnimation(anim, new Runnable() {
				@Override
				public void run() {
				}
			}, new Runnable() {
				@Override
				public void run() {
					// The real dismiss runs in the second callback after the animation; the
					// fragment may no longer be in a state to close by then, so exceptions are
					// dropped.
					viewToAnimate.setVisibility(View.INVISIBLE);
					try {
						DispatcherDlgFragment.super.dismiss();
					} catch (Exception e) {
						// ignore
					}
				}
			});
		}
	}

	/** 
	 * Make sure the dialog is closed upon starting another activity
	 */
	@Override
	public void startActivity(Intent intent) {
	  // Dismiss comes first; with animations it is only started, so the new activity opens while
	  // the dispatcher slides out.
	  dismiss();
	  super.startActivity(intent);
	}

	/**
	 * Shows the dispatcher configuration dialog.
	 */
	private void showDispatcherConfigFragment() {
		// The listener is removed from the previous instance before the field is replaced, so the
		// old one no longer calls back.
		if (dispatcherConfigFragment != null) {
			dispatcherConfigFragment.removeChangeDispatcherConfigListener(this);
		}
		dispatcherConfigFragment = DispatcherConfigFragment.Instance();
		// Hands over references to the same four Time objects rather than values.
		dispatcherConfigFragment.BeginWorkStartTime = BeginWorkStartTime;
		dispatcherConfigFragment.BeginWorkEndTime = BeginWorkEndTime;
		dispatcherConfigFragment.EndWorkStartTime = EndWorkStartTime;
		dispatcherConfigFragment.EndWorkEndTime = EndWorkEndTime;
		dispatcherConfigFragment.registerChangeDispatcherConfigListener(this);

		try {
			// Shown with an empty tag; a failure to show, for example when the fragment manager is
			// not available, is ignored.
			dispatcherConfigFragment.show(getFragmentManager(), "");
		} catch (Exception e) {
			// ignore
		}
	}
	
	public void storeSettings() {

		// Only hour and minute are persisted under these eight keys; the date is supplied again by
		// retrieveSettings on load.
		AppSettingsManager.Instance().setInt("StartWorkBeginHour", BeginWorkStartTime.hour);
		AppSettingsManager.Instance().setInt("StartWorkBeginMinute", BeginWorkStartTime.minute);
		AppSettingsManager.Instance().setInt("StartWorkEndHour", BeginWorkEndTime.hour);
		AppSettingsManager.Instance().setInt("StartWorkEndMinute", BeginWorkEndTime.minute);
		AppSettingsManager.Instance().setInt("EndWorkBeginHour", EndWorkStartTime.hour);
		AppSettingsManager.Instance().setInt("EndWorkBeginMinute", EndWorkStartTime.minute);
		AppSettingsManager.Instance().setInt("EndWorkEndHour", EndWorkEndTime.hour);
		AppSettingsManager.Instance().setInt("EndWorkEndMinute", EndWorkEndTime.minute);
	}

	public void retrieveSettings() {
			
		// The defaults are 06:00–10:00 for the start of work and 15:00–19:00 for the end of work.
		BeginWorkStartTime.hour = AppSettingsManager.Instance().getInt("StartWorkBeginHour", 6);
		BeginWorkStartTime.minute = AppSettingsManager.Instance().getInt("StartWorkBeginMinute", 0);
		BeginWorkEndTime.hour = AppSettingsManager.Instance().getInt("StartWorkEndHour", 10);
		BeginWorkEndTime.minute = AppSettingsManager.Instance().getInt("StartWorkEndMinute", 0);
		EndWorkStartTime.hour = AppSettingsManager.Instance().getInt("EndWorkBeginHour", 15);
		EndWorkStartTime.minute = AppSettingsManager.Instance().getInt("EndWorkBeginMinute", 0);
		EndWorkEndTime.hour = AppSettingsManager.Instance().getInt("EndWorkEndHour", 19);
		EndWorkEndTime.minute = AppSettingsManager.Instance().getInt("EndWorkEndMinute", 0);
		
		updateDateWithoutTime(BeginWorkStartTime);
		updateDateWithoutTime(BeginWorkEndTime);
		updateDateWithoutTime(EndWorkStartTime);
		updateDateWithoutTime(EndWorkEndTime);

		// Determine the right hour
		updateCompareHours();
	}

	/** (non-Javadoc)
	 * @see de.velravik.maptrip.IChangeDispatcherConfig#onChangeDispatcherConfig(android.text.format.Time, android.text.format.Time, android.text.format.Time, android.text.format.Time)
	 */
	@Override
	public void onChangeDispatcherConfig(Time StartWorkBegin, Time StartWorkEnd, Time EndWorkBegin, Time EndWorkEnd) {
		// Adopts the settings dialog's Time objects, persists them, then recomputes the flags,
		// which also rebuilds the buttons with the currentPos already held.
		BeginWorkStartTime = StartWorkBegin;
		BeginWorkEndTime = StartWorkEnd;
		EndWorkStartTime = EndWorkBegin;
		EndWorkEndTime = EndWorkEnd;

		storeSettings();
		updateCompareHours();
	}

	private void setButton(int idParent, int textRes, int imageRes) {
		// Returns quietly when the layout lacks this button. Passing -1 for the text or image
		// keeps the layout's value, and the image is looked up only when a text view exists.
		View v = findViewById(idParent);
		if (v == null) {
			return;
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		});
		TextView tv = (TextView)v.findViewById(R.id.text);
		if (tv != null) {
			if (textRes > -1) {
				tv.setText(textRes);
			}
			ImageView iv = (ImageView)v.findViewById(R.id.image);
			if (iv != null) {
				if (imageRes > -1) {
					iv.setImageResource(imageRes);
				}
			}
		}
	}
	
	private void setButton(int idParent, String textRes) {
		// Same as the overload above but with a literal label; used for the quick favorite names.
		View v = findViewById(idParent);
		if (v == null) {
			return;
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		});
		TextView tv = (TextView)v.findViewById(R.id.text);
		if (tv != null) {
			tv.setText(textRes);
		}
	}
	
	public void updateLayoutElements(boolean useAlternativeTheme) {
		// Switches the text colors, backgrounds and image sources of the whole view tree between
		// the normal and the alternative theme.
		FontTextView.useAlternativeTextColor(getView(), useAlternativeTheme);
		iwLinearLayout.useAlternativeBackground(getView(), useAlternativeTheme);
		iwRelativeLayout.useAlternativeBackground(getView(), useAlternativeTheme);
		iwImageView.useAlternativeSrc(getView(), useAlternativeTheme);	
	}
	
    public boolean hasLocationPermission() {
    	// Below Android M permissions are granted at install time, so only newer versions need the
    	// runtime check for fine location.
    	return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
				ContextCompat.checkSelfPermission(this.getActivity(), 
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float touch;
		// The gesture detector sees each event first, and the event is consumed here only when
		// onFling dismisses.
		if (gestureDetector.onTouchEvent(event))
        	return true;

        // After the view is gone the event is not consumed.
        if (getView() == null)
        	return false;
        
        if (isPortrait)
			touch = event.getRawY();
		else
			touch = event.getRawX();
        
		switch(event.getAction()) {
		// A new touch records the start coordinate on the active axis and clears the progress from
		// any earlier drag.
		case MotionEvent.ACTION_DOWN:
			if (isPortrait) {
				this.mTouchVal = event.getRawY();
			} else {
				this.mTouchVal = event.getRawX();
			}
			dragHeightPercentage = 0.0f;
			touchDiff = 0.0f;
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive difference is a drag down or right and is ignored. For example, a start
			// of 800 and a touch of 600 give -200; with a view height of 1000 the fraction is 0.2
			// and the view is moved by -200 at once. The fraction uses the height even in
			// landscape.
			float diffSigned = touch - mTouchVal;
			Log.i("Dispatcher", "onTouch 1 diff " + diffSigned + " percentage " + dragHeightPercentage + " touch " + touch);
			if (diffSigned > 0)
				return true;
			float diff = Math.abs(mTouchVal - touch);
			dragHeightPercentage = diff / getView().getHeight();
			Log.i("Dispatcher", "onTouch diff " + diff + " percentage " + dragHeightPercentage + " touch " + touch);

			ObjectAnimator translate = ObjectAnimator.ofFloat(v, isPortrait ? "translationY" : "translationX", diffSigned);
			translate.setDuration(0);
			AnimatorSet animUp = new AnimatorSet();
			animUp.play(translate);
			animUp.start();

			
			break;
		case MotionEvent.ACTION_UP:
			// Past 30% of the height the drag counts as a swipe: at 350 of 1000, touchDiff becomes
			// 350 and dismiss animates out from there. Otherwise the view springs back over 250
			// ms, or nothing happens when there was no drag.
			if (dragHeightPercentage > 0.3) {
				touchDiff = mTouchVal - touch;
				dismiss();
			} else {
				if (dragHeightPercentage == 0.0f)
					return true;
				ObjectAnimator translateDef = ObjectAnimator.ofFloat(v, isPortrait ? "translationY" : "translationX", 0);
				translateDef.setDuration(250);
				AnimatorSet animDown = new AnimatorSet();
				animDown.play(translateDef);
				animDown.start();
				mTouchVal = 0.0f;
				touchDiff = 0.0f;
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false leaves the down event to onTouch, which records the start coordinate
		// there.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Any upward or leftward drag already recorded by onTouch turns a fling into a swipe
		// dismiss, even below the 30% threshold.
		if (dragHeightPercentage > 0) {
			float touch;
			if (isPortrait)
				touch = e2.getRawY();
			else
				touch = e2.getRawX();
			touchDiff = mTouchVal - touch;
			dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scrolling is left to onTouch, which moves the view itself.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps are not consumed, so clicks reach the buttons.
		return false;
	}

}
