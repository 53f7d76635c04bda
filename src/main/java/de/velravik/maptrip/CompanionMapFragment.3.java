package de.velravik.maptrip;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.android.api.Position;
import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.maptrip.access.AccessStreetInfoXMLHandler;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiSearchMultipleTaskListener;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CompanionMapFragment extends CompanionFragment implements ApiListener, PoiSearcherManagerListener, NavigationStateListener, 
	FollowMeStateListener, GpsHelper.IGpsStateListner, MapTripSpeechRecognizerListener {
		
	private TimeoutHandler backToOwnPositionHandler;
	
	
	private TimeoutHandler messageButtonTimeoutHandler;
	private TimeoutHandler debugViewTimeoutHandler;
	
	
	private Task<Iterable<Waypoint>> singleTapTask;
	
	
	
	private boolean isFmrCollectionMode;
	protected boolean isFollowmeRecorderViewShown;	
	
	private Waypoint mapCenter;
	
	private boolean exitApplication;	
	private boolean actionMovedExectued; // set once the finger moved after touching down
	private boolean toggleRealityView;
	private boolean routeOverviewActive;
	private boolean isSelectMapPosition;
	private boolean isSelectMapPositionForItinerary;
	private boolean isSelectMapPositionForFavorite;
	private boolean isSelectMapPositionForDestination;
	private boolean isRealityViewActive;
	private boolean showRouteOverview;
	private boolean startFollowMeRec;
	private boolean messageButtonRed;
	private TrafficMode trafficMode;

	boolean accessInfoDownloadStarted;	
	
	public void returnToAutoZoomMode() {
		mapConfig.setMapCenterToOwnPosition();
		if (ApiHelper.Instance() != null) {
			ApiHelper.Instance().resetAPIGestureListeners();
		}
		View autozoom_button = findViewById(R.id.autozoom_button);
		if (autozoom_button != null) {
			autozoom_button.setVisibility(View.GONE);
		}
		routeOverviewActive = false;
	}

	private void updateCenterCarIconButtonState() {
		if (!isFragmentActive())
			return;

		MapviewerActionOnGps mov = GpsHelper.Instance().getMapviewerActionOnGps();
		int visibility = View.GONE;
		if (mov != MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON) {
			visibility = View.VISIBLE;
		}
		final View center_car_icon_button = findViewById(R.id.autozoom_button);
		final int buttonVisibility = visibility;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != center_car_icon_button)
					center_car_icon_button.setVisibility(buttonVisibility);
			}
		});
	}
	
	private void initHandler() {
		final ImageView message_button = (ImageView) findViewById(R.id.message_button);
		messageButtonTimeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				message_button.setVisibility(View.VISIBLE);
				// The drawable is chosen from the flag's old value, then the flag flips, so each
				// 2-second tick swaps between the two images.
				message_button.setImageResource(messageButtonRed ? R.drawable.button_message : R.drawable.button_message_red);
				messageButtonRed = !messageButtonRed;
				// Re-arms itself every 2 seconds, so the blinking runs until the handler is
				// stopped elsewhere.
				messageButtonTimeoutHandler.start(2 * 1000);
			}
		});

		
		debugViewTimeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				DecimalFormat df = new DecimalFormat("0.000");
				// Native heap bytes divided by 1000000, so 2500000 bytes shows as "2.500".
				String memory = df.format((double) Debug.getNativeHeapAllocatedSize() / 1000000);
								
				setTextById(R.id.debug_view, String.format("Memory: %s MB", memory));
				// Re-arms every 2 seconds; started once at delay 0 only when the dev debug view
				// setting is on.
				debugViewTimeoutHandler.start(2 * 1000);
			}
		});
		
		if (AppSettingsManager.Instance().isDevDebugView()) debugViewTimeoutHandler.start(0);

		backToOwnPositionHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				// The timeout can fire after the fragment is left, so the map is recentred only
				// while GUI updates are allowed and the API is initialized.
				if (isGuiUpdateAllowed()) {
					Log.d("CompanionMapFragment", "backToOwnPositionHandler");
					if (ApiHelper.Instance() != null) {
						if (ApiHelper.isInitialized()) {
							mapConfig.setMapCenterToOwnPosition();
							showRouteOverview(false);
						}
					}
				}
			}
		});

	}


	
	
	@Override
	public void onUnselected() {
		// The handler is created in initHandler, so it may still be null here; stopping it keeps a
		// pending recentre from firing while unselected.
		if (this.backToOwnPositionHandler != null)
			this.backToOwnPositionHandler.stop();
		super.onUnselected();
	}

	@Override
	public void onSelected() {
		super.onSelected();
		AppSettingsManager.Instance().setActiveCompanion(FragmentType.MAPFRAGMENT);		
		updateBlitzerSymbol();
		drawDestinationPanel();
		drawDirectionPanel();
		
		// Passing -1 clears the camera speed limit held by the speed warner whenever this fragment
		// becomes the selected one.
		SpeedWarner.Instance().setCameraSpeedlimit(-1);
	}
	
	@Override
	public void onStop() {
		Log.i("CompanionMapFragment", "onStop");
		if (MapTripSpeechRecognizer.Instance() != null) {
			MapTripSpeechRecognizer.Instance().removeListener(this);
		}
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.i("CompanionMapFragment", "onPause");		
		super.onPause();
		// Any map-position selection in progress is dropped on pause, so a later long press does
		// nothing until a selection mode is entered again.
		isSelectMapPosition = false;
		isSelectMapPositionForItinerary = false;
		isSelectMapPositionForFavorite = false;
		isSelectMapPositionForDestination = false;
	}
	
	private void showGeocodingErrorDialog() {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(
				getActivity())
				.setMessage(R.string.map_no_destination)
				.setTitle(R.string.destination)
				.setCancelable(false)
				.setNeutralButton(R.string.ok,
						null);
		try {
			builder.show();
		}
		catch (Exception e) {
			
		}
	}

	
	@Override
	public void onApiInitialized() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Util.checkApiValid(getActivity())) {
					return;
				}
				
				updateBlitzerBoxVisibility();

				
				GpsHelper.Instance().setMapviewerActionOnGps(
					MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
				
				Log.i("CompanionActivity", "apiInitialized");

				if (FeatureManager.Instance().hasFeature(Feature.BLAULICHT) || 
					FeatureManager.Instance().hasFeature(Feature.API_BLUELIGHT_ROUTING) && AppSettingsManager.Instance().isDevOptionsEnabled()) {
					setVisibilityById(R.id.blaulicht_button, View.VISIBLE);
				} else {
					setVisibilityById(R.id.blaulicht_button, View.GONE);
				}
			}
		});		
	}

	@Override
	public void onApiInitError(ApiError err, String description) {


	}

	@Override
	public void onApiUninitialized(boolean doReinit) {

	}

	@Override
	public void onApiLicenseError(ApiError error) {
	}

	@Override
	public void onApiLicenseChanged() {

	}

	

	@Override
	public void onMapviewCreated() {
		super.onMapviewCreated();
	}


	@Override
	protected void doMapConfig() {
		Log.i("CompanionMapFragment", "doMapConfig");
		
		
		// When an exit was requested, the map is not configured at all; the activity exit runs on
		// the UI thread instead.
		if (exitApplication) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					myActivity().exitApplication();
				}
			});
		}
		else if (ApiHelper.isInitialized() && !ApiHelper.Instance().isDoingUninit()) {
		
			MapviewerHelper.hideAllPoisTemporary(false);
			
			
			try {
				// On failure the previous traffic mode is kept.
				trafficMode = Traffic.getHandlingMode();
			}
			catch (Exception e) {
				
			}
			
			if (mapCenter != null) {
				
				// The current map config is stored before the view is pointed at mapCenter, so the
				// back-to-own-position timeout has a state to return to.
				mapConfig.storeCurrentConfig();
				GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
				Mapviewer.setCenterPoint(mapCenter.getPosition());
				Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
				Mapviewer.setViewingDistance(2000);
				// Cleared so the same center is applied only once, not on every later doMapConfig.
				mapCenter =  null;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startBackToOwnPositionTimeout();
					}
				});
								
			}
			
			if (isSelectMapPositionForFavorite || isSelectMapPositionForItinerary || isSelectMapPositionForDestination) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doSelectDestinationFromMap();
					}
				});
				
			}
			
			if (showRouteOverview) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRouteOverview(true);
						startBackToOwnPositionTimeout();
					}
				});
				// Reset here, on the calling thread, before the posted runnable runs, so the
				// overview is requested only once.
				showRouteOverview = false;
			}
				
			if (startFollowMeRec || isFollowmeRecorderViewShown) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopNavigationByUser();
						FollowMeController.Instance().showRemainingCollectionPoints(false);
						showFollowMeRecorderViews(true);
						isFmrCollectionMode = true;
					}
				});
				// Cleared straight away so a later doMapConfig does not start the recorder again;
				// isFollowmeRecorderViewShown still re-shows it.
				startFollowMeRec = false;
			}
			
			// Cached for onMapTouchEvent, which decides from this flag whether a touch toggles the
			// reality view.
			isRealityViewActive = Mapviewer.isRealityViewActive();	
				
			Mapviewer.disableViewingCenterTimeout();
			MapviewerHelper.updateCarIcon(getActivity());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateCenterCarIconButtonState();
					try {
						if (!routeOverviewActive && !isFollowmeRecorderViewShown) {
							setTrafficButtonIfAvailable(true);
						}
					} catch (Exception e) {
						
					}
					
					if (isGuiVisible) {
						showHeader(!isRealityViewActive && !isFollowmeRecorderViewShown);
					}
					
					updateSpeedLimit();
					setTrafficButtonIfAvailable(true);
					if (FollowMeController.Instance().isRouteGuidanceActive()) {
						setSwipeEventsDisabled(true);
					}
				}	
			});
		}
		
		
	}

	@Override
	public void onSwitchingMapview(boolean switchActive) {
		super.onSwitchingMapview(switchActive);
		
	}

	

	
	
	@Override
	public void onApiNativeException(ApiException exc) {
		
	}
	
	
	/**
	 * Tracks one gesture: DOWN resets the move flag, MOVE sets it, and UP acts on it, so a drag is
	 * never treated as a tap.
	 */
	@Override
	public void onMapTouchEvent(MotionEvent event) {
		if (!isGuiUpdateAllowed()) {
			return;
		}
		
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			if (isRealityViewActive) {
				// Disabling and re-enabling the reality view on touch down; toggleRealityView
				// marks that the UP event must restore map centring.
				Mapviewer.disableRealityView();
				Mapviewer.enableRealityView();
				toggleRealityView = true;
			}
			else {
				// Touching the map stops the map from following the car and shows the autozoom
				// button so the user can go back.
				GpsHelper.Instance().setMapviewerActionOnGps(
						MapviewerActionOnGps.SHOW_CAR_ICON);

				final View center_car_icon_button = findViewById(R.id.autozoom_button);
				if (null != center_car_icon_button)
					center_car_icon_button.setVisibility(View.VISIBLE);
			}				
			
			actionMovedExectued = false;
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			actionMovedExectued = true;
		}
		else if (action == MotionEvent.ACTION_UP) {
			if (toggleRealityView) {					 
			    // Centring on the car is restored 1000 ms after the finger lifts, not at once.
			    Handler handler = new Handler(Looper.getMainLooper());
			    handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
						GpsHelper.Instance().setMapviewerActionOnGps(
								MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
					}
				}, 1000);
			    
			    toggleRealityView = false;
			}
			else if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
				// The access app version skips the back-to-own-position timeout because its taps
				// open street info instead.
				if (myActivity().appVersion != AppVersion.VNAVI_ACCESS) {
					if (isGuiUpdateAllowed())
						startBackToOwnPositionTimeout();
					
				}

				GpsHelper.Instance().setMapviewerActionOnGps(
						MapviewerActionOnGps.SHOW_CAR_ICON);									
			}

			if (myActivity().appVersion == AppVersion.VNAVI_ACCESS) {
				// Only a tap without movement identifies a footway; a drag that ended here must
				// not start a request.
				if (actionMovedExectued == false) {
					identifyAccessPoi(new Position(event.getX(), event.getY()));
				}
			}
		}

	}

	@Override
	public void onMapLongPressEvent(float x, float y) {						

		if (!isGuiUpdateAllowed()) {
			return;
		}
		
		
		// Long press is ignored unless a map-position selection was requested; the flag is cleared
		// below so each request takes one press.
		if (!isSelectMapPosition) {
			return;
		}
		
		Position mapPos = Mapviewer.getGeoCoordFromFrameCoord(new Position(x, y));
		
		Log.i("CompanionMapFragment", "onLongPress " + mapPos.toString());
		Waypoint wpt = null;

		Task<Iterable<Waypoint>> gecoTask = Geocoder.getNearestAddressByCount(mapPos, 1);
		if (gecoTask != null) {
			// Blocks the calling thread until the geocoder finishes; wpt stays null when no
			// address is found, and the dialog still gets the raw map position.
			gecoTask.join();
			Iterable<Waypoint> it = gecoTask.getResult();
			if ((it != null) && (it.iterator().hasNext()))
				wpt = it.iterator().next();
		}

		final Waypoint mapWpt = new Waypoint();
		mapWpt.setPosition(mapPos);
		mapWpt.setName(getResources().getString(R.string.position_from_map));

		Statistics.Instance().trackActivity("QM_SelectMapPosition_longpress");
		isSelectMapPosition = false;

		showMapClickedDialog(wpt, mapWpt);

	}
	
	
	@Override
	public void onMapSingleTapEvent(float x, float y) {
		if (!isGuiUpdateAllowed()) {
			return;
		}


		final Position pos = Mapviewer.getGeoCoordFromFrameCoord(new Position(x, y));
		
		final TaskListener waypointListener = new TaskListener() {
			@Override
			public void taskProgress(BaseTask task) {
				
			}

			@Override
			public void taskFinished(BaseTask task) {
				// The listener is registered globally, so results of other searches are skipped;
				// only the latest single-tap task shows a dialog, and an older tap's listener
				// stays registered until its own task is the latest.
				if (task.equals(singleTapTask) == true) {
					PoiSearchMultipleTaskListener.removeTaskListener(this);
					@SuppressWarnings("unchecked")
					Task<Iterable<Waypoint>> poiTask = (Task<Iterable<Waypoint>>) task;
					Iterable<Waypoint> it = poiTask.getResult();
					if ((it != null) && (it.iterator().hasNext())) {
						final Waypoint wpt = it.iterator().next(); 
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showPoiClickedDialog(wpt);
							}
						});
						
					}
				}
				
			}
		};
		PoiSearchMultipleTaskListener.registerTaskListener(waypointListener );
					
		ArrayList<PoiCategory> list = new ArrayList<PoiCategory>();
		PoiCategory currentlyVisible = PoiCategory.getCurrentlyVisibleCategory();
		if (currentlyVisible != null) list.add(currentlyVisible);

		// The search radius is the ground resolution times 100, so at 2 metres per pixel it covers
		// 200 metres. Only the category currently shown on the map is searched; the list is empty
		// when none is visible.
		singleTapTask = PoiSearch.searchPoisAroundPoint(pos, (int)(Mapviewer.getGroundResolution() * 100), list, "");
	}
	
	private void identifyAccessPoi(Position pos) {

		Position mapPos = Mapviewer.getGeoCoordFromFrameCoord(pos);
		
		final Waypoint clickPos = new Waypoint();
		clickPos.setPoiIcon("gps_point_left.png");
		float iconScale = 1.5f;
		if (SystemManager.Instance()!=null) iconScale = SystemManager.Instance().getDisplayDensityFactor();
		// The icon is drawn at half the display density factor, or at 0.75 when no SystemManager
		// exists.
		WaypointHelper.setPoiIconScale(clickPos, iconScale * 0.5);
		clickPos.setPosition(mapPos);
		Mapviewer.showWaypoint(clickPos);

		// Asks for a 20 by 20 metre area rendered as 200 by 200 pixels around the tapped point.
		String mapWidthMeter = "20";
		String mapHeightMeter = "20";
		
		String mapPixelWidth = "200";
		String mapPixelHeight = "200";
		
		String downloadConfigUrl = "http://identify.example/Navi/MapserverProxy.jsp?cmd=GetIdentifyInfo&mapcx=" + clickPos.getPosition().getXCoord() +  "&mapcy=" + clickPos.getPosition().getYCoord() +  "&mapdx=" + mapWidthMeter + "&mapdy=" + mapHeightMeter + "&width=" + mapPixelWidth + "&height=" + mapPixelHeight + "&idflayer1=footwaysForIdentify";

		final DownloadListener downloadTaskListener = new DownloadListener() {
			
			@Override
			public void downloadStarted() {
				accessInfoDownloadStarted = true;
			}
			
			@Override
			public void downloadProgress(long currentBytes, long maxBytes) {
			}
			
			@Override
			public void downloadFinished(String httpResponse, Object data) {
				showAccessInfo(httpResponse, clickPos);
				accessInfoDownloadStarted = false;
			}

			@Override
			public void downloadError(int errorCode, Object data) {
				Toast.makeText(getApplicationContext(), getString(R.string.network_message_geocoding), 
						Toast.LENGTH_SHORT).show();
				accessInfoDownloadStarted = false;
			}
		};
		
		
		DownloadTask dl = new DownloadTask(downloadTaskListener);		
		// Only one identify request runs at a time; while one is running, the marker just placed
		// is hidden again and no download starts.
		if (!accessInfoDownloadStarted) {
			dl.startDownload(null, downloadConfigUrl);
		}
		else {
			Mapviewer.hideWaypoint(clickPos);
		}		
	}
	
	private void showAccessInfo(String httpResponse, final Waypoint clickPos) {
		// Every field defaults to an empty string, so a failed or partial parse still shows the
		// dialog with blank values.
		String highway = "";
		String name = "";
		String width = "";
		String incline = "";
		String smoothness = "";
		String surface = "";
		
		try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
 
            XMLReader xr = sp.getXMLReader();

            // keep the parser from resolving external entities where it supports that
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
 
            AccessStreetInfoXMLHandler handler = new AccessStreetInfoXMLHandler();
            xr.setContentHandler(handler);
 
            StringReader sReader = new StringReader(httpResponse);
            InputSource is = new InputSource(sReader);
            xr.parse(is);
 
            highway = handler.getHighway();
            name = handler.getName();
            width = handler.getWidth();
            incline = handler.getIncline();
            smoothness = handler.getSmoothness();
            surface = handler.getSurface();
        } catch (Exception e) {
            e.printStackTrace();
        }		
		
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
		
		builder.setMessage(name);
        builder.setCancelable(true);        
        
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Any key event, including back, hides the marker; returning false lets the dialog
				// still handle the key.
				Mapviewer.hideWaypoint(clickPos);
				return false;
			}
		});
        
        builder.setPositiveButton(getString(R.string.access_record),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                    	
                    	Mapviewer.hideWaypoint(clickPos);
                		
                		Intent intent = new Intent(getActivity(), AccessRecordBarrierActivity.class);
                		
                		// A new Position is built from the coordinates and passed as the
                		// "position" extra to the barrier recording screen.
                		intent.putExtra("position", new Position(clickPos.getPosition().getXCoord(), clickPos.getPosition().getYCoord()));
                		
                		startActivity(intent);
                		
                    }                    
                });
        
        builder.setNegativeButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                    	
                    	Mapviewer.hideWaypoint(clickPos);
                    	dialog.dismiss();
                    }                    
                });
        
        View accessInfoView = getActivity().getLayoutInflater().inflate(R.layout.access_street_info_view, null);
        builder.setView(accessInfoView);
        
        TextView textViewHighway = (TextView) accessInfoView.findViewById(R.id.acces_info_highwayValue);
        TextView textViewWidth = (TextView) accessInfoView.findViewById(R.id.acces_info_widthValue);
        TextView textViewIncline = (TextView) accessInfoView.findViewById(R.id.acces_info_inclineValue);
        TextView textViewSmoothness = (TextView) accessInfoView.findViewById(R.id.acces_info_smoothnessValue);
        TextView textViewSurface = (TextView) accessInfoView.findViewById(R.id.acces_info_pavementValue);
        
        textViewHighway.setText(highway);
        textViewWidth.setText(width);
        textViewIncline.setText(incline);
        textViewSmoothness.setText(smoothness);
        textViewSurface.setText(surface);
        
        try {
        	// Showing can throw when the activity is no longer running; the dialog is then dropped
        	// silently.
        	AlertDialogBuilderFactory.createDialog(builder).show();
        }
        catch (Exception e) { }            
	}
	
}
