/*
 * Lets the user report a mobile or fixed speed camera with a speed limit, or a road hazard (end of
 * traffic jam, accident, ice), and sends the report as an HTTP GET query. The chosen type and
 * limit are held in two fields. Button clicks change them through onButtonClicked, and
 * updateButtons then redraws icons, colours and the visible panel from them. onViewCreated
 * captures the current location once and wires every button, and sendReport later reads that
 * location together with the live speed. The type and limit survive recreation through the
 * saved-instance bundle, and the confirm-listener callbacks offer a second path that sends the
 * report and closes the dialog.
 */
package de.velravik.maptrip;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.http.DownloadTask;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Statistics;

public class CameraReportDlgFragment extends AppDialogFragment implements ICameraReportConfirmListener {
	/**
	 * Captured once in onViewCreated, and only when ResourceManager has an instance, so a report
	 * uses the position from when the dialog opened, not from when the report button is pressed.
	 */
	private Location reportLocation;
	/**
	 * Speed limit in km/h; the plus and minus buttons move it in steps of 10 and stop at 140 and
	 * 10.
	 */
	private int selectedSpeedlimit 	= 70;
	private BlitzerType selectedBlitzerType = BlitzerType.CAMERA_MOBILE;
	private double currentSpeed		= 0.0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_NoTitleBar);

		// Restoring here, in onCreate, puts the saved type and limit back before onViewCreated
		// calls updateButtons, so the restored state is what gets drawn.
		if (savedInstanceState != null) {
			onRestoreInstanceState_reimplemented(savedInstanceState);
		}
	}

	@Override
	public int getDialogId() {
		return -1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.camerareport_view, container, false); 
	}
	
    @Override
	public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // The type is saved by its ordinal and mapped back in
        // onRestoreInstanceState_reimplemented, so reordering the BlitzerType constants between
        // save and restore would select a different type.
        outState.putInt("currentcategory", selectedBlitzerType.ordinal());
        outState.putInt("currentlimit", selectedSpeedlimit);

        setUserVisibleHint(true);
    }
	
	public void onRestoreInstanceState_reimplemented(Bundle inState) {
		// Bundle.getInt gives 0 for a missing key, which selects the first constant; an ordinal
		// that matches no constant keeps the current type.
		int o = inState.getInt("currentcategory");
		for(BlitzerType blitzerType : BlitzerType.values()){
			if (blitzerType.ordinal() == o)
				selectedBlitzerType = blitzerType;
		}
		// A missing key reads as 0 here as well, setting the limit to 0.
		selectedSpeedlimit = inState.getInt("currentlimit");
    }
	
	public void setCurrentSpeed(double speed) {
		currentSpeed = speed;
		
		// next higher multiple of 10 km/h, capped at 130
		if (currentSpeed > 0.0) {
			selectedSpeedlimit = (int) currentSpeed;
			// Adding 10 minus the remainder always goes up, even from an exact multiple: 57.3
			// truncates to 57 and becomes 60, 60.0 becomes 70, and 135 becomes 140, which the next
			// check cuts to 130.
			selectedSpeedlimit += 10 - (selectedSpeedlimit%10);
			if (selectedSpeedlimit > 130) 
				selectedSpeedlimit = 130;			
		}
		
	}
	
	@Override
	public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        //Cannot be initialized if ResourceManager is null
        if( ResourceManager.Instance() != null ) {
            //Set the window animation for this dialog
            getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);

            // sendReport reads this value later, and it is set nowhere else.
            reportLocation = NavigationData.getLocation();

            int colorId = ResourceManager.Instance().getActivityBackgroundColorRes();
            // A value of -1 skips the call and leaves the layout's own background.
            if (colorId != -1) {
                getView().setBackgroundColor(colorId);
            }

            // Draws the restored or default selection before any click arrives.
            updateButtons();
            // Every button passes its own id to onButtonClicked, the one place where the selection
            // changes.
            findViewById(R.id.button_fixed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_fixed);
                }
            });
            findViewById(R.id.button_mobile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_mobile);
                }
            });
            findViewById(R.id.button_hazard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_hazard);
                }
            });
            findViewById(R.id.button_congestion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_congestion);
                }
            });
            findViewById(R.id.button_accident).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_accident);
                }
            });
            findViewById(R.id.button_ice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_ice);
                }
            });
            findViewById(R.id.button_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_minus);
                }
            });
            findViewById(R.id.button_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_plus);
                }
            });
            findViewById(R.id.button_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(R.id.button_report);
                }
            });

            //Handle onKey events:
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    boolean consumeEvent = false;

                    // Reacting only to the non-down action closes the dialog on key release;
                    // returning true stops further handling of the back key, while all other keys
                    // return false and pass on.
                    if (keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                        //Hardware back key is pressed -> dismiss this dialog:
                        CameraReportDlgFragment.this.dismiss();
                        consumeEvent = true;
                    }
                    return consumeEvent;
                }
            });
        }
	}
	
	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("CameraReport");
		super.onResume();
	}
	
	@Override
	public void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}
	
	/**
	 * Redraws the dialog from selectedSpeedlimit and selectedBlitzerType, and every click handler
	 * calls it after changing one of them. The selected top-level category gets its active icon
	 * and the purple colour, the other two get purple_sel2, and any type that is neither camera
	 * type counts as the hazard category.
	 */
	private void updateButtons() {
		String speedText;
		speedText = String.format("%d", selectedSpeedlimit);
		boolean enablespeedinput = true;
		
		final int purple 		= getResources().getColor(R.color.purple);
		final int purple_sel2 	= getResources().getColor(R.color.purple_sel2);
		

		((TextView) findViewById(R.id.text_limit)).setText(speedText);
		
		if (selectedBlitzerType == BlitzerType.CAMERA_MOBILE) {
			((ImageView) findViewById(R.id.button_mobile_view)).setImageResource(R.drawable.ic_camerareport_mobile_active);
			((ImageView) findViewById(R.id.button_fixed_view)).setImageResource(R.drawable.ic_camerareport_fixed);
			((ImageView) findViewById(R.id.button_hazard_view)).setImageResource(R.drawable.ic_camerareport_danger);
			
			((TextView) findViewById(R.id.button_mobile_text)).setTextColor(purple);
			((TextView) findViewById(R.id.button_fixed_text)).setTextColor(purple_sel2);
			((TextView) findViewById(R.id.button_hazard_text)).setTextColor(purple_sel2);
		
		} else if (selectedBlitzerType == BlitzerType.CAMERA_FIXED) {
			((ImageView) findViewById(R.id.button_fixed_view)).setImageResource(R.drawable.ic_camerareport_fixed_active);
			((ImageView) findViewById(R.id.button_mobile_view)).setImageResource(R.drawable.ic_camerareport_mobile);
			((ImageView) findViewById(R.id.button_hazard_view)).setImageResource(R.drawable.ic_camerareport_danger);
			
			((TextView) findViewById(R.id.button_mobile_text)).setTextColor(purple_sel2);
			((TextView) findViewById(R.id.button_fixed_text)).setTextColor(purple);
			((TextView) findViewById(R.id.button_hazard_text)).setTextColor(purple_sel2);

		} else {
			((ImageView) findViewById(R.id.button_hazard_view)).setImageResource(R.drawable.ic_camerareport_danger_active);
			((ImageView) findViewById(R.id.button_fixed_view)).setImageResource(R.drawable.ic_camerareport_fixed);
			((ImageView) findViewById(R.id.button_mobile_view)).setImageResource(R.drawable.ic_camerareport_mobile);
			
			((TextView) findViewById(R.id.button_mobile_text)).setTextColor(purple_sel2);
			((TextView) findViewById(R.id.button_fixed_text)).setTextColor(purple_sel2);
			((TextView) findViewById(R.id.button_hazard_text)).setTextColor(purple);
			
			// Hazards carry no speed limit, so plus and minus are disabled, the limit icon is
			// greyed, and the limit panel gives way to the hazard panel.
			enablespeedinput = false;
		}
		
		((ImageView) findViewById(R.id.button_plus)).setEnabled(enablespeedinput);
		((ImageView) findViewById(R.id.button_minus)).setEnabled(enablespeedinput);
		if(enablespeedinput){
			((ImageView) findViewById(R.id.image_limit)).setImageResource(R.drawable.ic_camerareport_speed);
		}else{
			((ImageView) findViewById(R.id.image_limit)).setImageResource(R.drawable.geschwindigkeitswarnung_greyed);
		}
		
		View hazardLayout = findViewById(R.id.layout_hazard1);
		View limitLayout = findViewById(R.id.layout_limit);
		// The null checks let the dialog draw with a layout that lacks either panel.
		if (limitLayout != null) {
			if (enablespeedinput) {
				limitLayout.setVisibility(View.VISIBLE);
			} else {
				limitLayout.setVisibility(View.GONE);
			}
		}

		if (hazardLayout != null) {
			if (!enablespeedinput) {
				hazardLayout.setVisibility(View.VISIBLE);
			} else {
				hazardLayout.setVisibility(View.GONE);
			}
		}
		
		// For a hazard type exactly one of the three hazard sub-buttons is marked selected; for
		// the camera types none is.
		final View congestionButton = findViewById(R.id.button_congestion);
		if (selectedBlitzerType == BlitzerType.END_OF_TRAFFIC_JAM_HAZARD) {
			congestionButton.setSelected(true);
		} else {
			congestionButton.setSelected(false);
		}
		
		final View iceButton = findViewById(R.id.button_ice);
		if (selectedBlitzerType == BlitzerType.ICE_HAZARD) {
			iceButton.setSelected(true);
		} else {
			iceButton.setSelected(false);
		}
		
		final View accidentButton = findViewById(R.id.button_accident);
		if (selectedBlitzerType == BlitzerType.ACCIDENT_HAZARD) {
			accidentButton.setSelected(true);
		} else {
			accidentButton.setSelected(false);
		}
	}

	/**
	 * Builds the report query on the base URL from the string resources and starts a download for
	 * it. It returns true once the request has started; no response is examined here.
	 */
	private boolean sendReport() {
		boolean sent = false;
		
		double speed = NavigationData.getSpeedKmh();
		
		// do not send blitzer reports if we are not moving
		if (speed < 10.0) {
			return sent;
		}
		
		// The counter is incremented before the type switch below, so a type that ends in its
		// default branch is counted without being sent.
		MaptripStatisticsManager.Instance().inc(MaptripStatsType.BLITZER_REPORT, 1);
		
		StringBuffer buf = new StringBuffer();

		buf.append(getString(R.string.server_blitzer_report));

		// append security key
		buf.append("&key=REPLACE_WITH_REPORT_KEY");

		// append report type
		buf.append( "&requesttype=0" );

		// lat,lon,direction,cspeed,session
		buf.append("&lat=" + reportLocation.getLatitude());
		buf.append("&lon=" + reportLocation.getLongitude());
		buf.append("&direction=" + reportLocation.getBearing());
		// Location.getSpeed is in metres per second, and multiplying by 3.6 gives km/h: 25 m/s is
		// sent as 90.0.
		buf.append("&cspeed=" + reportLocation.getSpeed() * 3.6);
		buf.append("&session=" + ApiHelper.Instance().getDeviceId());

		int art = 0;
		int type = 0;

		buf.append("&speed=" + selectedSpeedlimit);

		buf.append("&ver=1.1");

		// Each reportable type maps to a fixed pair of codes for the art and type parameters; for
		// example, ICE_HAZARD sends art=2 and type=24.
		switch (selectedBlitzerType) {
		case CAMERA_MOBILE:
			art = 0;
			type = 1;
			break;
		case CAMERA_FIXED:
			art = 1;
			type = 7;
			break;
		case ACCIDENT_HAZARD:
			art = 2;
			type = 21;
			break;
		case ICE_HAZARD:
			art = 2;
			type = 24;
			break;
		// Types without a pair, END_OF_TRAFFIC_JAM_HAZARD among them, return false here, so no
		// request starts and no toast is shown.
		default:
			return sent;
		}

		buf.append("&art=" + art);
		buf.append("&type=" + type);

        DownloadTask reportDownloadTask = new DownloadTask(null);
		reportDownloadTask.startDownload(null, buf.toString());
		
		sent = true;
		
		return sent;
	}

	/**
	 * Dispatches every button of the dialog; each selection branch changes a field and then calls
	 * updateButtons so the view follows the fields.
	 */
	public void onButtonClicked(int buttonId) {
		// From 140 plus does nothing, and from 10 minus does nothing.
		if (buttonId == R.id.button_plus && selectedSpeedlimit < 140) {
			selectedSpeedlimit += 10;
			updateButtons();
		} else if (buttonId == R.id.button_minus && selectedSpeedlimit > 10) {
			selectedSpeedlimit -= 10;
			updateButtons();
		} else if (buttonId == R.id.button_report) {
			// no confirmation dialog 
			if (sendReport()) {
				String text = getResources().getString(R.string.report_mobile_blitzer_sent);
				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			}
			// The dialog closes whether or not the report went out; the toast appears only when
			// sendReport returned true.
			dismiss();
		} else if (buttonId == R.id.button_mobile) {
			// updateButtons sets the same panel visibilities again right after this.
			View hazardLayout = findViewById(R.id.layout_hazard1);
			hazardLayout.setVisibility(View.GONE);

			View limitLayout = findViewById(R.id.layout_limit);
			limitLayout.setVisibility(View.VISIBLE);
			
			selectedBlitzerType = BlitzerType.CAMERA_MOBILE;
			updateButtons();
		} else if (buttonId == R.id.button_fixed) {
			View hazardLayout = findViewById(R.id.layout_hazard1);
			hazardLayout.setVisibility(View.GONE);

			View limitLayout = findViewById(R.id.layout_limit);
			limitLayout.setVisibility(View.VISIBLE);

			selectedBlitzerType = BlitzerType.CAMERA_FIXED;
			updateButtons();
		} else if (buttonId == R.id.button_hazard) {
			View hazardLayout = findViewById(R.id.layout_hazard1);
			hazardLayout.setVisibility(View.VISIBLE);

			View limitLayout = findViewById(R.id.layout_limit);
			limitLayout.setVisibility(View.GONE);

			// reset the type to END_OF_TRAFFIC_JAM_HAZARD only if no
			// other HAZARD option was selected before
			if (selectedBlitzerType != BlitzerType.ACCIDENT_HAZARD
					&& selectedBlitzerType != BlitzerType.ICE_HAZARD) {
				selectedBlitzerType = BlitzerType.END_OF_TRAFFIC_JAM_HAZARD;
			}
			updateButtons();
		} else if (buttonId == R.id.button_accident) {
			// Choosing a hazard sub-type keeps the hazard panel open, since updateButtons treats
			// every non-camera type as a hazard.
			selectedBlitzerType = BlitzerType.ACCIDENT_HAZARD;
			updateButtons();
		} else if (buttonId == R.id.button_ice) {
			selectedBlitzerType = BlitzerType.ICE_HAZARD;
			updateButtons();
		} else if (buttonId == R.id.button_congestion) {
			selectedBlitzerType = BlitzerType.END_OF_TRAFFIC_JAM_HAZARD;
			updateButtons();
		}
	}

	// Replaces the "%1" placeholder of the confirm question with the quoted report type and speed limit
	String buildDescriptionString(BlitzerType blitzerType, int speedlimit) {
		String originaltext = getResources().getString(R.string.camera_report_confirm_question);
		StringBuilder basetext = new StringBuilder(originaltext);
		
		// Only the first %1 is replaced, and without one the method returns an empty string
		// instead of the question. For CAMERA_MOBILE with a limit of 70, the placeholder becomes
		// the quoted mobile-camera name followed by ", 70 km/h".
		int ellipsispos = basetext.indexOf("%1");
		if (ellipsispos >= 0) {
			StringBuilder composedstring = new StringBuilder();
			String speedstring = new String();
			Integer speedValue = new Integer(speedlimit);
			String blitzertypstring = new String();

			// Only the two camera types fill speedstring, so hazards get their quoted name alone,
			// and a type with no case, such as END_OF_TRAFFIC_JAM_HAZARD, gets two quote marks
			// with nothing between them.
			switch (blitzerType) {
			case CAMERA_MOBILE:
				blitzertypstring = getResources().getString(R.string.poi_SPEED_CAMERA_MOBILE);
				speedstring = speedValue.toString();
				break;
			case CAMERA_FIXED:
				blitzertypstring = getResources().getString(R.string.poi_SPEED_CAMERA_FIXED);
				speedstring = speedValue.toString();
				break;
			case ACCIDENT_HAZARD:
				blitzertypstring = getResources().getString(R.string.poi_ACCIDENT_HAZARD);
				break;
			case ICE_HAZARD:
				blitzertypstring = getResources().getString(R.string.poi_ICE_HAZARD);
				break;
			default:
				break;
			}

			composedstring.append("\"");
			composedstring.append(blitzertypstring);
			if (!speedstring.isEmpty()) {
				composedstring.append(", ");
				composedstring.append(speedstring);
				composedstring.append(" km/h");				
			}
			composedstring.append("\"");
			// The end index ellipsispos + 2 covers exactly the two characters of the placeholder.
			basetext.replace(ellipsispos, ellipsispos + 2, composedstring.toString());
			return basetext.toString();
		} else {
			return new String();
		}
	}

	@Override
	public void onCameraReportConfirmed() {
		// Unlike the report button, this path shows no toast, and a report that sendReport refuses
		// is dropped without notice.
		sendReport();
		dismiss();
	}
 	
	@Override
	public void onCameraReportRejected() {
		
	}

}
