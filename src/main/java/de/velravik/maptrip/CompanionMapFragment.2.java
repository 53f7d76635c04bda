package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationManagerLog;
import de.velravik.android.maptripapi.Internal;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.GpsFileType;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.OnSingleClickListener;
import de.velravik.gui.iwImageView;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTIHandlerCustomFunction;
import de.velravik.mti.MTIHandlerFollowMeRoute;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Map screen fragment: wires the map controls, the optional accessibility buttons and the
 * follow-me recorder, and receives the map, POI, navigation, follow-me, GPS and speech recognizer
 * callbacks listed here.
 */
public class CompanionMapFragment extends CompanionFragment implements
		ApiListener,// Api-Mapviewer
		PoiSearcherManagerListener, // Api-Poi
		NavigationStateListener, // Api-Navigation
		FollowMeStateListener, // Api-FMR
		GpsHelper.IGpsStateListner, // Api-FMR
		MapTripSpeechRecognizerListener { // Api-SpeechRecognizer

	/**
	 * Static, so the stroll-mode toggle state outlives this fragment instance and is shared by
	 * every instance; the access button passes it on to AccessProfileActivity.
	 */
	private static boolean isAccessSchlender = false;
	private TimeoutHandler messageButtonTimeoutHandler;

	private boolean isSelectMapPosition;
	private boolean isSelectMapPositionForItinerary;
	private boolean isSelectMapPositionForFavorite;
	private boolean isSelectMapPositionForDestination;

	private FmrActionType fmrSelectedCollectionSide;
	/**
	 * True while the recorder logs COLLECT segments, false for TRANSFER; it also picks which start
	 * action is written when recording begins.
	 */
	private boolean isFmrCollectionMode; // COLLECT vs TRANSFER
	/**
	 * True between a record click and a confirmed stop; a second record click is ignored while
	 * this is set.
	 */
	private boolean isFmrRecordingMode; // RECORD vs STANDBY

	/**
	 * Must run after the layout is inflated. Views that exist only in some layouts are
	 * null-checked; full_settings_button, quick_menu_button and autozoom_button are dereferenced
	 * directly, so every layout has to provide them.
	 */
	private void initViewsAndClickables() {
		if(AppSettingsManager.Instance().isDevDebugView()) {
			setVisibilityById(R.id.debug_view, View.VISIBLE);
		}
		if(AppSettingsManager.Instance().isDevOptionsEnabled()) {
			// TEST zum Debuggen
			if(findViewById(R.id.street_text) != null) {
				findViewById(R.id.street_text).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Debug-only hook, wired only when developer options are on; it passes 60
						// to setJumpPos on the location log.
						iwLocationManagerLog.setJumpPos(60);
					}
				});
			}
			if(findViewById(R.id.headline) != null) {
				findViewById(R.id.headline).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						iwLocationManagerLog.setJumpPos(60);
					}
				});
			}
		}

		if(AppSettingsManager.Instance().isSettingsInsideMainMenu()) {
			setVisibilityById(R.id.btn_settings, View.INVISIBLE);
		}

		if(!AppSettingsManager.Instance().isTouchAvailable()) {
			setVisibilityById(R.id.button_layout, View.INVISIBLE);
			setVisibilityById(R.id.btn_settings, View.INVISIBLE);
			setVisibilityById(R.id.quick_menu_image, View.INVISIBLE);
		}

		if(ResourceManager.Instance().useTileLayout()) {
			if(findViewById(R.id.next_street_layout) != null) {
				findViewById(R.id.next_street_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getActivity(), ItineraryActivity.class));
					}
				});
			}
		}

		// Clears every pending map-position selection mode before leaving, so returning from
		// settings does not treat the next map tap as a position pick.
		findViewById(R.id.full_settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isSelectMapPosition = false;
				isSelectMapPositionForItinerary = false;
				isSelectMapPositionForFavorite = false;
				isSelectMapPositionForDestination = false;
				startActivity(new Intent(getActivity(), SettingsStartActivity.class));
			}
		});

		// A long press starts speech recognition after the record-audio permission step; returning
		// true consumes the event so the short-click menu action does not also fire.
		findViewById(R.id.quick_menu_button).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				getRecordAudioPermissionAndStartSpeechRecognition();
				return true;
			}
		});

		// initialize navigator-data click listeners

		if(AppSettingsManager.Instance().changeNavigationDataTypeAllowed()) {
			initNavigationDataClickListener(R.id.navigation_data_one_text, 1);
			initNavigationDataClickListener(R.id.navigation_data_one_text_unit, 1);
			initNavigationDataClickListener(R.id.navigation_data_two_text, 2);
			initNavigationDataClickListener(R.id.navigation_data_two_text_unit, 2);
			initNavigationDataClickListener(R.id.navigation_data_three_text, 3);
			initNavigationDataClickListener(R.id.navigation_data_three_text_unit, 3);

			if(findViewById(R.id.navigation_data_four_text) != null) {
				initNavigationDataClickListener(R.id.navigation_data_four_text, 4);
				initNavigationDataClickListener(R.id.navigation_data_four_text_unit, 4);
			}

			if(findViewById(R.id.navigation_data_five_text) != null) {
				initNavigationDataClickListener(R.id.navigation_data_five_text, 5);
				initNavigationDataClickListener(R.id.navigation_data_five_text_unit, 5);
			}

			if(findViewById(R.id.navigation_data_six_text) != null) {
				// The sixth slot is registered with index 5, the same as the fifth, so both open
				// the same data-type choice.
				initNavigationDataClickListener(R.id.navigation_data_six_text, 5);
				initNavigationDataClickListener(R.id.navigation_data_six_text_unit, 5);
			}
		}

		updateStandardLayout();

		// *************************
		// center car icon button
		// *************************

		View center_car_icon_button = findViewById(R.id.autozoom_button);
		// OnSingleClickListener is used so a quick double tap does not trigger the auto-zoom
		// return twice.
		center_car_icon_button.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				returnToAutoZoomMode();
			}
		});

		// Hidden at first; updateCenterCarIconButtonState on the next line decides whether it
		// should be shown.
		center_car_icon_button.setVisibility(View.GONE);

		updateCenterCarIconButtonState();

		// *************
		// MUTE Button
		// *************

		updateMuteButtonState();

		// ********************
		// Access "Button"
		// ********************
		View access_button = findViewById(R.id.access_button);
		if (access_button != null) {
			if (myActivity().appVersion == AppVersion.VNAVI_ACCESS) {
				access_button.setVisibility(View.VISIBLE);
			}
			access_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(), AccessProfileActivity.class);
					intent.putExtra("is_access_schlender", isAccessSchlender);
					startActivity(intent);
				}
			});
		}

		// ********************
		// "Schlenderführung"
		// ********************
		View access_schlender_button = findViewById(R.id.access_schlender_button);
		if (access_schlender_button != null) {
			if (myActivity().appVersion == AppVersion.VNAVI_ACCESS) {
				access_schlender_button.setVisibility(View.VISIBLE);
				// The access version also limits the map's minimum zoom height to 10.0.
				Mapviewer.setMinZoomHeight(10.0);
			}
			access_schlender_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The check comes before the flag flip, so an active mode sends 1001 and an
					// inactive one sends 1000; the shared static flag is toggled only afterwards.
					if (isAccessSchlender) {
						v.setBackgroundResource(R.drawable.button_access_schlender_off);
						Internal.function1(1001, "");
					} else {
						v.setBackgroundResource(R.drawable.button_access_schlender_on);
						Internal.function1(1000, "");
					}
					isAccessSchlender = !isAccessSchlender;
				}
			});

		}

		// ********************
		// SOS Button
		// ********************
		final View sos_button = findViewById(R.id.sos_button);
		if (sos_button != null) {
			sos_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent can be null, and then the tap does nothing.
					Intent SOSIntent = MTIHandlerCustomFunction.getSOSButtonIntent();
					if (SOSIntent != null) {
						startActivity(SOSIntent);
					}
				}
			});
		}

		// ********************
		// Message Button
		// ********************
		final View message_button = findViewById(R.id.message_button);
		if (message_button != null) {
			message_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops the pending timeout and hides the button before opening the message
					// screen, so one message is acted on only once.
					messageButtonTimeoutHandler.stop();
					v.setVisibility(View.GONE);
					Intent MessageIntent = MTIHandlerCustomFunction.getMessageButtonIntent();
					if (MessageIntent != null) {
						startActivity(MessageIntent);
					}
				}
			});
		}

		// ********************
		// FollowMe Recorder Buttons
		// ********************

		// stop
		final ImageView imageViewFollowMeRecorderStop = (ImageView) findViewById(R.id.imageview_followme_recorder_stop);
		if (imageViewFollowMeRecorderStop != null) {
			imageViewFollowMeRecorderStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When no recording is running, the stop button only hides the recorder views;
					// the save dialog appears only during a recording.
					if (isFmrRecordingMode) {

						AlertDialog.Builder alertDialogGPS = AlertDialogBuilderFactory.createAlertDialog(v.getContext());
						alertDialogGPS.setTitle(R.string.map_fmr_rec_title);

						final EditText input = new EditText(getActivity());
						input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						input.setSingleLine();
						// The suggested name is the recording path's last segment. The recording
						// file itself is stored with ".nmea" appended, so the path carries no
						// extension.
						File logTarget = new File(GpsHelper.getRecordingFile());

						String fileNameWithoutEnding = logTarget.getName();
						input.setText(fileNameWithoutEnding);
						alertDialogGPS.setView(input);

						alertDialogGPS.setNegativeButton(R.string.cancel,
								null);

						alertDialogGPS.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										setVisibilityById(R.id.button_followme_events, View.GONE);

										String recordedFileName = GpsHelper.getRecordingFile();
										String fileName = input.getText().toString().trim();

										// An empty or whitespace-only name closes the dialog
										// without any action, so the recording keeps running.
										if (fileName.length() != 0) {
											String userPath = ApiHelper.getUserDataPath();
											String routesPath = userPath + "routes/";
											// The typed name is passed through encodeFilename and
											// saved under the user data routes folder with an
											// ".nmea" extension.
											File newFile = new File(routesPath + Util.encodeFilename(fileName) + ".nmea");

											// A clash is reported only when the target is a
											// different file. Keeping the proposed name gives the
											// recording's own path, which is not an error.
											if (newFile.exists() && (newFile.getAbsolutePath().compareTo(recordedFileName + ".nmea") != 0)) {
												// Error
												String estring = getString(R.string.file_exists);
												ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
												SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
												ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
												input.setError(ssbuilder);
											} else {
												// Both recordings are stopped before the rename, so
												// the file is no longer being written when it is
												// moved.
												GpsHelper.stopGpsRecording();
												GpsHelper.stopFollowMeRecording();
												// re-enable speed camera warnings after recording
												BlitzerWarner.setEnabled(true);

												// Resets the side choice so the next recording
												// starts with an unknown collection side unless the
												// user picks one.
												fmrSelectedCollectionSide = FmrActionType.COLLECT_UNKNOWN;
												isFmrRecordingMode = false;
												showFollowMeRecorderViews(false);
												updateBlitzerBoxVisibility();

												// Listeners get the path as recorded, before the
												// rename to the chosen name.
												MTIHandlerFollowMeRoute.notifyRecordingStopped(recordedFileName + ".nmea");

												File recordedFile = new File(recordedFileName + ".nmea");
												if (recordedFile.exists()) {
													// The result of renameTo is ignored; if it fails the
													// data stays under the timestamped name.
													recordedFile.renameTo(newFile);
												}

												// Rescans the route folders so the renamed file
												// appears in the itinerary lists.
												ItineraryHelper.rescanItinerayDirs();

											}
										}
									}
								});
						updateBlitzerBoxVisibility();
						Dialog dialogGPS = AlertDialogBuilderFactory
								.createDialog(alertDialogGPS);
						// A failure to show the dialog, for instance once the activity is gone, is
						// swallowed silently.
						try {
							dialogGPS.show();
						} catch (Exception e1) {
						}
					} else {
						showFollowMeRecorderViews(false);
					}
				}
			});
		}


		// transfer / collect
		final TextView    buttonFollowMeRecorderModeTransfer   = (TextView)    findViewById(R.id.button_followme_recorder_transfer_mode);
		final TextView    buttonFollowMeRecorderModeCollect    = (TextView)    findViewById(R.id.button_followme_recorder_collect_mode);
		final View        buttonFollowMeRecorderModeCollectTransfer = (View)  findViewById(R.id.imageview_followme_collect_transfer_image);


		View.OnClickListener fmrOnClickMode = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView)findViewById(R.id.imageview_followme_collect_transfer_image);

				// A tap on the collect label while collecting matches neither branch and does
				// nothing; the combined image toggles between the two modes.
				if ( GpsHelper.isFollowmeRecording() && isFmrCollectionMode &&
					(v.getId() != R.id.button_followme_recorder_collect_mode)) {
					// The mode changes only if the action was written to the log, so the UI never
					// shows a mode the log lacks.
					if (GpsHelper.addActionToLog(FmrActionType.TRANSFER_START, getApplicationContext())) {
						setFmrCollectionMode(false);
						if (iv != null) {
							iv.setImageResource(R.drawable.button_fmr_transfer);
						}
						buttonFollowMeRecorderModeCollect.setTextColor(getResources().getColor(R.color.black));
						buttonFollowMeRecorderModeTransfer.setTextColor(getResources().getColor(R.color.orange));
					}
				}
				else if ( GpsHelper.isFollowmeRecording()  &&
						(v.getId() != R.id.button_followme_recorder_transfer_mode)) {
					if (GpsHelper.addActionToLog(FmrActionType.COLLECT_START, getApplicationContext())) {
						isFmrCollectionMode = true;
						if (iv != null) {
							iv.setImageResource(R.drawable.button_fmr_collect);
						}
						showFmrDirectionArrows(true);

						buttonFollowMeRecorderModeCollect.setTextColor(getResources().getColor(R.color.green));
						buttonFollowMeRecorderModeTransfer.setTextColor(getResources().getColor(R.color.black));
						}
					}
			}
		};
		if (buttonFollowMeRecorderModeTransfer != null )
			buttonFollowMeRecorderModeTransfer.setOnClickListener(fmrOnClickMode);
		if (buttonFollowMeRecorderModeCollect != null )
			buttonFollowMeRecorderModeCollect.setOnClickListener(fmrOnClickMode);
		if (buttonFollowMeRecorderModeCollectTransfer != null ) {
			buttonFollowMeRecorderModeCollectTransfer.setOnClickListener(fmrOnClickMode);
		}
		// onroad / offRoad
		final TextView    tvOnRoad   = (TextView)    findViewById(R.id.button_followme_recorder_onroad);
		final TextView    tvOffRoad  = (TextView)    findViewById(R.id.button_followme_recorder_offroad);
		final ImageView   imageViewOnroadOffroad  = (ImageView)    findViewById(R.id.imageview_followme_recorder_onroad_offroad);

		View.OnClickListener fmrOnroadOffroadOnClickMode = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle rule as the collect/transfer switch: the image flips the state, and
				// each label switches only toward its own state. The result of addActionToLog is
				// not checked here, unlike the collect/transfer switch.
				if ( GpsHelper.isFollowMeRecordingOffroad() &&
						(v.getId() != R.id.button_followme_recorder_offroad)) {
					GpsHelper.addActionToLog(FmrActionType.ONROAD, getApplicationContext());
					// The listener writes to all three views without null checks, although each is
					// set only when non-null.
					imageViewOnroadOffroad.setImageResource(R.drawable.button_fmr_street_onroad);
					tvOnRoad.setTextColor(getResources().getColor(R.color.green));
					tvOffRoad.setTextColor(getResources().getColor(R.color.black));
					}
				else if ( GpsHelper.isFollowMeRecordingOnroad()  &&
						(v.getId() != R.id.button_followme_recorder_onroad)){
					GpsHelper.addActionToLog(FmrActionType.OFFROAD, getApplicationContext());
					imageViewOnroadOffroad.setImageResource(R.drawable.button_fmr_street_offroad);
					tvOnRoad.setTextColor(getResources().getColor(R.color.black));
					tvOffRoad.setTextColor(getResources().getColor(R.color.red));
					}
			}
		};
		if (imageViewOnroadOffroad != null )
			imageViewOnroadOffroad.setOnClickListener(fmrOnroadOffroadOnClickMode);
		if (tvOnRoad != null )
			tvOnRoad.setOnClickListener(fmrOnroadOffroadOnClickMode);
		if (tvOffRoad != null )
			tvOffRoad.setOnClickListener(fmrOnroadOffroadOnClickMode);

		// record / standby
		isFmrRecordingMode = false;
		final ImageView   imageViewFollowMeRecorderRecord  = (ImageView)    findViewById(R.id.imageview_followme_recorder_record);
		if (imageViewFollowMeRecorderRecord != null ) {
			final View    finalButtonFollowMeEvents = (View) findViewById(R.id.button_followme_events);
			imageViewFollowMeRecorderRecord.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isFmrRecordingMode) {
						finalButtonFollowMeEvents.setVisibility(View.VISIBLE);
						String userPath = ApiHelper.getUserDataPath();
						Calendar cal = Calendar.getInstance();
						String routesPath = userPath + "routes/";
						File folder = new File(routesPath);
						if (!folder.exists()) {
							// mkdir creates only the last level of the path, so the user data path
							// itself must already exist.
							folder.mkdir();
						}
						// A file name down to the second, for example "Route_2024_03_05_141530",
						// so two starts within the same second would share a name.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
						String tempRouteFile = String.format("Route_%s", sdf.format(cal.getTime()));
						GpsHelper.startGpsRecording(routesPath + tempRouteFile, GpsFileType.FILE_TYPE_FOLLOW_ME_LOG);

						// disable speed camera warnings while recording
						BlitzerWarner.setEnabled(false);

						// initial collecting direction
						if (isFmrCollectionMode) {
							GpsHelper.addActionToLog(FmrActionType.COLLECT_START, getApplicationContext());
							GpsHelper.addActionToLog(fmrSelectedCollectionSide, getApplicationContext());
						}
						else {
							GpsHelper.addActionToLog(FmrActionType.TRANSFER_START, getApplicationContext());
						}

						// onroad / offroad
						setVisibilityById(R.id.container_followme_recorder_onroad_offroad, View.VISIBLE);
						setVisibilityById(R.id.imageview_followme_recorder_onroad_offroad, View.VISIBLE);

						// The follow-me recording starts after the initial actions are logged and
						// before the UI switches to recording mode.
						GpsHelper.startFollowMeRecording();
						isFmrRecordingMode = true;
						showFollowMeRecorderViews(true);
						updateBlitzerBoxVisibility();
						MTIHandlerFollowMeRoute.notifyRecordingStarted();
					}
				}
			});
		}
		// events
		View buttonFollowMeEvents = findViewById(R.id.button_followme_events);
		if (buttonFollowMeEvents != null ) {
			buttonFollowMeEvents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newIntent = new Intent(getActivity(), FollowMeEventActivity.class);
					startActivity(newIntent);
				}
			});
		}
		// select left
		View imageViewFollowMeRecorderSelectLeft = findViewById(R.id.imageview_followme_select_left);
		if (imageViewFollowMeRecorderSelectLeft != null ) {
			imageViewFollowMeRecorderSelectLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFmrCollectionDirection(FmrActionType.COLLECT_LEFT);
				}
			});
		}
		// select both
		View imageViewFollowMeRecorderSelectBoth = findViewById(R.id.imageview_followme_select_both);
		if (imageViewFollowMeRecorderSelectBoth != null ) {
			imageViewFollowMeRecorderSelectBoth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFmrCollectionDirection(FmrActionType.COLLECT_BOTH);
				}
			});
		}
		// select right
		View imageViewFollowMeRecorderSelectRight = findViewById(R.id.imageview_followme_select_right);
		if (imageViewFollowMeRecorderSelectRight != null ) {
			imageViewFollowMeRecorderSelectRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFmrCollectionDirection(FmrActionType.COLLECT_RIGHT);
				}
			});
		}
		/////////////
		// set button click listeners
		setButtonClickListener(R.id.direction_view_image,  clickSwitchToTraffic);
		setButtonClickListener(R.id.direction_view,  clickSwitchToTraffic);
		setButtonClickListener(R.id.traffic_button, clickOpenTraffic);
		setButtonClickListener(R.id.mute_button,    clickDoMute);
		// With the evacuation feature the quick menu gets no click handler and its image is hidden
		// below, so the menu cannot be opened.
		if(!FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
			setButtonClickListener(R.id.quick_menu_button, clickOpenMenu);
		}
		setButtonClickListener(R.id.speed_box,     clickOpenBlitzer);


		if(FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
			View quick_menu_image = findViewById(R.id.quick_menu_image);
			if (quick_menu_image != null) {
				quick_menu_image.setVisibility(View.INVISIBLE);
			}
		}

		final iwImageView blaulichtbutton = (iwImageView)findViewById(R.id.blaulicht_button);
		// The click handler is set whenever the view exists; the BLAULICHT feature controls only
		// whether the button is visible.
		if (blaulichtbutton != null) {
			setButtonClickListener(R.id.blaulicht_button, clickBlaulichtRoute);

			if (FeatureManager.Instance().hasFeature(Feature.BLAULICHT)) {
				blaulichtbutton.setVisibility(View.VISIBLE);
			}
			else {
				blaulichtbutton.setVisibility(View.GONE);
			}
		}

		// Runs last, once every recorder and feature view has its visibility set.
		updateBlitzerBoxVisibility();
	}

}
