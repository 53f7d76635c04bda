/*
 * Shows a small dialog where the user picks which value the companion traffic view shows in its
 * upper slot: arrival time, distance to destination or time to destination. The current choice is
 * read from AppSettingsManager and marked with a selector. A click saves the new choice, moves the
 * marker and closes the dialog 300 ms later. When built with a source view, the dialog is placed
 * 20 px below that view's top edge. On dismissal the hosting activity is told through
 * IDialogFragmentListener if it implements that interface.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;

public class CompanionTrafficUpperSettingFragment extends DialogFragment {
	private View source;
	private Activity mActivity;

	public CompanionTrafficUpperSettingFragment() {
	}

	/**
	 * Only this constructor sets source. Without it, the dialog is not repositioned.
	 */
	public CompanionTrafficUpperSettingFragment(View source) {
		this.source = source;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps source across configuration changes, which the no-argument
		// re-creation could not restore.
		setRetainInstance(true);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_CustomDialogTransparentNoDim);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for onDismiss, which needs the activity to send the dismissal callback.
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.companiontraffic_upper_setting_view, container, false);
		// The dialog window already exists when onCreateView runs, so its position can be set
		// before the view is returned.
		setDialogPosition();
		return view;
	}

	private View findViewById(int i) {
		// Works only after onCreateView has returned, since getView is null before then.
		return getView().findViewById(i);
	}

	@Override
	public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// One listener serves all three rows and forwards the clicked view's id.
		View.OnClickListener onButtonClicked = new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				onButtonClicked(v.getId());
			}
		};	
		
		findViewById(R.id.item_arrival_time).setOnClickListener(onButtonClicked);
		findViewById(R.id.item_distance_to_destination).setOnClickListener(onButtonClicked);
		findViewById(R.id.item_time_to_destination).setOnClickListener(onButtonClicked);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				boolean consumeEvent = false;

				// The release of the back key closes the dialog and is consumed; other keys pass
				// on.
				if (keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() != KeyEvent.ACTION_DOWN)) {
					//Hardware back key is pressed -> dismiss this dialog:
					CompanionTrafficUpperSettingFragment.this.dismiss();	
					consumeEvent = true;
				} 
				return consumeEvent;
			}
		});

		// The preference is stored as an int and turned back into a NavigationDataType, so the
		// saved choice is marked when the dialog opens.
		NavigationDataType type = NavigationDataType.getByInt(AppSettingsManager.Instance().getCompanionTrafficUpperPreference());
		highlightType(type);
	}

	private void highlightType(NavigationDataType type) {
		final View time = findViewById(R.id.selector_arrival_time);
		final View distance = findViewById(R.id.selector_distance_to_destination);
		final View time_duration = findViewById(R.id.selector_time_to_destination);

		// All three markers are hidden first, so at most one is visible after the switch; a type
		// with no case leaves all of them hidden.
		time.setVisibility(View.INVISIBLE);
		time_duration.setVisibility(View.INVISIBLE);
		distance.setVisibility(View.INVISIBLE);

		switch(type) {
		case ARRIVAL_TIME:
			time.setVisibility(View.VISIBLE);
			break;
		case DISTANCE_TO_DESTINATION:
			distance.setVisibility(View.VISIBLE);
			break;
		case TIME_TO_DESTINATION:
			time_duration.setVisibility(View.VISIBLE);
			break;
		default:
			// do nothing
		}
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("CompTrafficUpperSetting");
		super.onResume();
	}

	@Override
	public void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}
	
	private void dismissDialog() {
		// The delayed close may run after the fragment's state has changed, so any exception from
		// dismiss is swallowed.
		try{
			dismiss();
		}catch(Exception e) {
			// ignored
		}
	}

	public void onButtonClicked(int buttonId) {
		NavigationDataType type = null;

		if (buttonId == R.id.item_arrival_time) {
			type = NavigationDataType.ARRIVAL_TIME;
		} else if (buttonId == R.id.item_distance_to_destination) {
			type = NavigationDataType.DISTANCE_TO_DESTINATION;
		} else if (buttonId == R.id.item_time_to_destination) {
			type = NavigationDataType.TIME_TO_DESTINATION;
		}
		// An id that matches no row saves nothing, but the dialog still closes below.
		if(type != null) {
			AppSettingsManager.Instance().setCompanionTrafficUpperPreference(type.getIntVal());
			highlightType(type);
		}
		
		// The 300 ms delay keeps the new marker on screen briefly before the dialog closes.
		getView().postDelayed(new Runnable() {			
			@Override
			public void run() {
				dismissDialog();
			}
		}, 300);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss listener keeps the retained fragment from being dismissed when its
		// dialog is destroyed, for example on rotation.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}
	
	private void setDialogPosition() {
		// Without a source the dialog keeps its theme's default position.
		if (source != null) {
			int sourceX;
			int sourceY;

			int[] location = new int[2];
			source.getLocationOnScreen(location);
			sourceX = location[0];
			sourceY = location[1];

			Window window = getDialog().getWindow();
			// With top gravity, y counts down from the top of the screen, so a source at y 300
			// puts the dialog at 320; x is left at the horizontal centre.
			window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			WindowManager.LayoutParams wmlp = window.getAttributes();
			wmlp.y = sourceY + 20;  //y position 
			window.setAttributes(wmlp);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// An activity that does not implement the interface, or no attached activity, gets no
		// callback.
		if (mActivity instanceof IDialogFragmentListener){
			((IDialogFragmentListener) mActivity).onDismissDialogFragment(Constants.DIALOG_FRAGMENT_COMP_TRAFFIC_UPPER_SETTING);
		}	
	}
}
