package de.velravik.maptrip;

import android.support.v4.view.ViewPager;
import android.widget.Toast;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Gps;
import de.velravik.android.maptripapi.GpsListener;
import de.velravik.android.maptripapi.LiveService;
import de.velravik.android.maptripapi.LiveServiceListener;
import de.velravik.android.maptripapi.MapContent;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.MapviewerListener;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.PoiSearchListener;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.Remote;
import de.velravik.android.maptripapi.RemoteListener;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.GeneralCallbackType;
import de.velravik.android.maptripapi.enums.PoiHandlingCallbackType;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.config.BuildConfig;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.LiveServiceHelpers;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.TrafficHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.enums.RouteUpdateType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import java.util.Date;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener,
			ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener, RouteDataListener,
			NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner,
			BlitzerWarnerListener, ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener,
			IDialogFragmentListener, HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener {

	private static boolean isActivityActive = false;
	private static boolean isMapSwitchingActive = false;

	public static int routeUpdateCnt = 0;

	private static boolean useAlternativeTheme	= false;

	private BezelSwipeViewPager viewPager;
	private CompanionPagerAdapter viewPagerAdapter;

	private TimeoutHandler reInitLiveServiceHandler = null;
	private boolean reinitApiListeners = true;

	private void setMaptripApiListeners() {
		if (reinitApiListeners) {
			Log.i("CompanionActivity", "setMaptripApiListeners");
			// The flag is cleared before registering, so the API listeners are added only once per
			// instance, however often this method is called.
			reinitApiListeners = false;
			
		    Api.registerApiListener (new de.velravik.android.maptripapi.ApiListener () {

				@Override
				public int general(GeneralCallbackType callbackType, final String optionalText, double optionalNumber) {
					Log.i("CompanionActivity", "general " + callbackType + " text: " + optionalText + " number: " + optionalNumber);
					
					switch (callbackType) {
						case NEW_MOST_PROBABLE_PATH:
							RouteDataManager.Instance().newMPP();
							if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_MPP)) {
								FuelStationSearchManager.Instance().onNewMPP();
							}
							break;

						case ENTERING_UNLOCKED_DESTINATION_AREA:
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MaptripTTSManager.Instance().speak(getString(R.string.beginning_of_blaulicht_routing), false);
								}
							});
							break;
							
						case ENTERING_TUNNEL:
							// Only automatic mode is saved and overridden. A manually chosen day
							// or night mode is left alone in tunnels.
							if (Mapviewer.getDayNightMode() == DayNightMode.AUTOMATIC_DAY_NIGHT_MODE) {
								AppSettingsManager.Instance().setBeforeTunnelDayNightMode(Mapviewer.getDayNightMode());
								Mapviewer.setDayNightMode(DayNightMode.NIGHT_MODE);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (AppSettingsManager.Instance().isDevOptionsEnabled()) {
											Toast.makeText(CompanionActivity.this, "ENTERING TUNNEL", Toast.LENGTH_LONG).show();
										}
									}
								});
							}
							break;

						case LEAVING_TUNNEL:
							// The saved mode is restored only if one was stored on entry. It is
							// then cleared, so a second LEAVING_TUNNEL event changes nothing.
							DayNightMode mode = AppSettingsManager.Instance().getBeforeTunnelDayNightMode();
							if (mode != null) {
								Mapviewer.setDayNightMode(mode);
								AppSettingsManager.Instance().setBeforeTunnelDayNightMode(null);
							}
							
							
							// The developer toast is shown on every tunnel exit, even when no mode
							// was restored.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (AppSettingsManager.Instance().isDevOptionsEnabled()) {
										Toast.makeText(CompanionActivity.this, "LEAVING TUNNEL", Toast.LENGTH_LONG).show();
									}
								}
							});
							break;
					default:
						break;
					}
					
					// Every callback, handled above or not, is also forwarded to every fragment in
					// the pager.
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).onApiGeneralCallback(callbackType, optionalText, optionalNumber);
					}
					
					return 0;
				}
			});
				
			PoiSearch.registerPoiSearchListener(new PoiSearchListener() {				

				@Override
				public boolean poiNotificationReceived(final Waypoint poi) {

					PoiType type = WaypointHelper.getPoiType(poi);
					if (type != null) {

						switch(type) {
							case PREPARK:
								// Prepark notifications outside route guidance are answered with
								// false and nothing is shown.
								if (!NavigationController.Instance().isRouteGuidanceActive()) {
									return false;
								}
								
								// Prepark POIs farther than 500 (in the units of getDistance) fall
								// through to return true without a dialog.
								if (poi.getDistance() > 500) {
									break;
								}
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										PreparkReportFragment newFragment = new PreparkReportFragment(poi);
										// Showing the dialog can throw, for example once the
										// activity state has been saved. The exception is
										// swallowed so the notification is simply lost.
										try {
											newFragment.show(getSupportFragmentManager(), "preparkdialog");
										} catch (Exception e) {}
									}		
				               });

								// Once the dialog has been posted, false is returned, the same as
								// when guidance is inactive.
								return false;

							case BLITZER_MOBILE:
							case BLITZER_STATIC:
								BlitzerWarner.Instance().onPoiWarning(poi, CompanionActivity.this);
								break;
							default:
								break;
						}
					}
					return true;
				}
				
				@Override
				public boolean poiHandling(PoiHandlingCallbackType iCbType,
						PoiSource affectedPoiSource) {
					// Child sources are handled recursively first, each with the same callback
					// type, before the parent itself.
					if (affectedPoiSource != null) {
						Iterable<PoiSource> itPS = affectedPoiSource.getChildSources();
						if (itPS != null) {
							for (PoiSource poisrc : itPS) {
								poiHandling(iCbType, poisrc);
							}
							Log.d("CompanionActivity", "poiHandling "+iCbType+" PoiSource "+affectedPoiSource.getName()+" "+affectedPoiSource.getAllowedDataSites());
							// UPDATE events reach the camera warner only when neither follow-me
							// guidance nor follow-me recording is active.
							if(iCbType == PoiHandlingCallbackType.UPDATE && !FollowMeController.Instance().isRouteGuidanceActive()
									&& !GpsHelper.isFollowmeRecording())
							{
								for (PoiCategory poicat : affectedPoiSource.getPoiCategories()) {
									
									PoiType type = PoiCategoryHelper.getPoiType(poicat);
									if (type != null) {
										switch (type) {
											case BLITZER_MOBILE:
												BlitzerWarner.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												if (FeatureManager.Instance().hasFeature(Feature.BLITZER_MOBILE)) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															String text = getResources().getString(R.string.akt_mobile_blitzer);
															// Guidance state is checked again on the UI thread,
															// because it may have changed since the toast was
															// posted.
															if (!FollowMeController.Instance().isRouteGuidanceActive()) {
															Toast toast = Toast.makeText(CompanionActivity.this, text, Toast.LENGTH_LONG);
															toast.show();
															}
														}
													});
												}
												break;
											default:
												break;
										}
									}
								}
							}

							if (iCbType == PoiHandlingCallbackType.NEW) {
								
								// A new source with no allowed data site is switched to OFFBOARD,
								// so it is never left without any site.
								if (affectedPoiSource.getAllowedDataSites() == ComputationSite.NONE) {
									Log.d("CompanionActivity", "poiHandling NEW PoiSource "+affectedPoiSource.getName()+" was NONE now OFFBOARD");
									affectedPoiSource.setAllowedDataSites(ComputationSite.OFFBOARD);
								}
								
								if (PoiSourceHelper.isContentType(affectedPoiSource, PoiSourceContentType.TRAFFIC) ) {
									CompanionFragment curFragment = getActiveFragment();
									if (curFragment != null) {
										// A traffic source starts visible only if the traffic
										// fragment is the active page. With no active fragment its
										// visibility is left unchanged.
										boolean visible = (curFragment.getFragmentType() == FragmentType.TRAFFICFRAGMENT);
										Log.d("CompanionActivity", "poiHandling TRAFFIC visible "+visible);
										affectedPoiSource.setVisible(visible);
									}
								}

								// Each category in the new source is routed by type to the manager
								// for that type.
								for (PoiCategory poicat : affectedPoiSource.getPoiCategories()) {
									
									PoiType type = PoiCategoryHelper.getPoiType(poicat);
									if (type != null) {
										switch (type) {
											case PREPARK:
												PreparkSearchManager.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												break;
											case BLITZER_MOBILE:
											case BLITZER_STATIC:
												BlitzerWarner.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												break;
											case CLEVER_TANKEN:
												FuelStationSearchManager.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												break;
											default:
												break;
										}
									}
								}

								for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
									viewPagerAdapter.getItem(i).onNewPoiSource(affectedPoiSource);
								}

								if (BuildConfig.isDebug()) {

									Iterable<PoiCategory> it = affectedPoiSource.getPoiCategories();
									if (it != null) {
										
										for (PoiCategory cat : affectedPoiSource.getPoiCategories()) {
											Log.d("CompanionActivity", "poiHandling NEW "+cat.getName() + " " + cat.getTypeIdStr());
										}
									}
								}
								
								// The horizon controller is notified last, after the managers and
								// fragments have seen the new source.
								HorizontController.Instance().onNewPoiCategoryAvailable();
							}
						}
					}
					// False is returned for every callback type.
					return false;
				}
			});

			Gps.registerGpsListener (new GpsListener () {
				private int cnt = 0;
				private double lastRandom = 0.0;

				@Override
				public void positionUpdate(final double latitude, final double longitude, final double altitude,
						final double speedkmh, final double course, final double horizontalAccuracy, final Date gpstime) {
				        
					// GPS updates arrive on an API thread. All work, including access to the pager
					// adapter and fragments, is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							// Updates are dropped while the API is uninitialised or fully paused,
							// so fragments never see positions in that state.
							if (!ApiHelper.isInitialized() || ApiHelper.Instance().isApiTotalPause()) {
								return;
							}

							// A value of -1 means "not simulated". The fragment loop below then
							// falls back to the real speedkmh.
							double randomSpeed = -1.0;
							if (RouteGuidanceManager.Instance().isSimulation()) {
								cnt++;
								
								// In simulation the speed is offset by 15 * rand, where rand is in
								// [0, 1) or its negation. That gives a jitter of up to ±15 km/h.
								// For example, 50 km/h with rand 0.4 gives 56 km/h, which is
								// passed on as 56 / 3.6 ≈ 15.56 m/s.
								double rand = Math.random();
								
								switch (cnt++) {
									case 0:
										lastRandom = rand;
										break;
									case 1: case 2: case 3: case 4:
										rand = lastRandom;
										break;
									case 5:
										lastRandom = rand;
										break; 
									case 6: case 7: case 8: case 9:
										rand = -lastRandom;
										break;
									default:
										cnt = 0;
										lastRandom = rand;
										break;
								}
								
								// Speed and camera warners get this simulated value in km/h.
								// NavigationData is given metres per second.
								randomSpeed = speedkmh + 15 * rand;
								NavigationData.updateSpeed(randomSpeed / 3.6);
								SpeedWarner.Instance().doSpeedWarning(randomSpeed);
								BlitzerWarner.Instance().setCurrentSpeed(randomSpeed);
							}

							for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
								// A simulated speed of zero or below is replaced by the unmodified
								// GPS speed.
								viewPagerAdapter.getItem(i).apiPositionUpdate(latitude, longitude, altitude,
										(randomSpeed > 0) ? randomSpeed : speedkmh, course, horizontalAccuracy, gpstime);
							}
							
							// GL - Thread or/and Resources not initialized yet
							if (!ResourceManager.Instance().useAlternativeColors() ||
								!MapView.isGLThreadAlive()) {
								return;
							}
							
							boolean useAlternativeTheme = false;
							// If the day/night status cannot be read, the exception is ignored and
							// the day theme (false) is assumed.
							try {
								DayNightMode dayNight = Mapviewer.getActiveDayNightStatus();
								if (dayNight == DayNightMode.NIGHT_MODE) {
									useAlternativeTheme = true;
								} else {
									useAlternativeTheme = false;
								}
							} catch (Exception e) {
								
							}

							// The theme is switched, and fragments are told, only when the night
							// status differs from the current static state. Identical updates cost
							// nothing.
							if (useAlternativeTheme !=  CompanionActivity.useAlternativeTheme)
							{
								useAlternativeTheme(useAlternativeTheme);
								
								for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
									if (viewPagerAdapter.getItem(i) != null) {
										viewPagerAdapter.getItem(i).useAlternativeTheme(CompanionActivity.useAlternativeTheme);
									}
								}
							}
						}
					});
				}
			});
			
			LiveService.registerLiveServiceListener(new LiveServiceListener() {
				
				@Override
				public void liveServicesReady(final ApiError error) {
					if (BuildConfig.isDebug()) {
						Iterable<LiveService> it = LiveService.getServices();
						if (it != null) {
						    for (LiveService service : it) {
								Log.i("LiveService", "service " + service.getServiceName());
						    }
						}
					}
					// When services are ready, the layer and traffic mode setup runs on the UI
					// thread. The apiLiveServicesReady loop below runs immediately on the callback
					// thread, so fragments may see that call before the UI work is done.
					if (error == ApiError.OK) {
						runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (ApiHelper.isInitialized()) {
										boolean trafficLiveserviceAvailable = LiveServiceHelpers.isTrafficLiveServiceAvailable();
										// Vnavi localer Verkehrsfluss (traffic)
										if (MaptripApplication.getAppVersion() == AppVersion.VNAVI) {
											// For VNAVI builds, the "traffic" layer is shown only
											// if the setting allows it and the live service offers
											// traffic flow. Otherwise it is hidden explicitly.
											if (AppSettingsManager.Instance().isTrafficflowVisible() && TrafficHelper.isLiveserviceTrafficflowAvailable() ) {
												Mapviewer.setLayerVisible("traffic");
											} else {
												Mapviewer.setLayerInvisible("traffic");
											}
										}
										
										if (trafficLiveserviceAvailable && AppSettingsManager.Instance().hasOnlyTrafficEvents()) {
											// With live traffic and only traffic events
											// configured, rerouting becomes manual, so route
											// updates go through onRouteUpdate.
											Traffic.setHandlingMode(TrafficMode.MANUAL_REROUTING);
										}
										
										if (trafficLiveserviceAvailable)
										{
											Log.i("CompanionActivity", "liveServicesReady trafficLiveserviceAvailable");
											for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
												if (viewPagerAdapter.getItem(i) != null) {
													viewPagerAdapter.getItem(i).onTrafficLiveServiceAvailable();
												}
											}
										}
									}
			                    }
							});
							
						for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
							viewPagerAdapter.getItem(i).apiLiveServicesReady(error);
						}
						
					} else {
						
						// On failure, a retry is scheduled after 60000 ms (60 s), but only while
						// live services are enabled in settings.
						if ((AppSettingsManager.Instance().isLiveServiceEnabled())) {
							reInitLiveServiceHandler.start(60000);
						}
					}
				}
			});
			
			Mapviewer.registerMapviewerListener (new MapviewerListener () {
	
				@Override
				public void mapCenterChange(int changeX, int changeY) {
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).apiMapviewerMapCenterChange(changeX, changeY);
					}
				}
	
				@Override
				public void noObliqueData() {
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).apiMapviewerNoObliqueData();
					}
				}

				@Override
				public void mapZoomed() {
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).apiMapviewerMapZoomed();
					}
				}

				@Override
				public void mapContent(Iterable<MapContent> mapContentList) {
				}

				@Override
				public void mapMotionStart() {
				}

				@Override
				public void mapMotionStop() {
				}

				@Override
				public void mapDataLoading(boolean isLoading) {
				}

			});
			
			Remote.registerRemoteListener(new RemoteListener() {
				@Override
				public void sendMTIMessage(String json) {
					// Remote messages are handed to MTI as raw JSON.
					MTI.Instance().apiInput(json);
				}
			});
		}
	}
		
	protected void onRouteUpdate(RouteComparison routeComparison) {
		Log.i("CompanionActivity", "onRouteUpdate");
		// Route updates are ignored entirely, and no toast is shown, when traffic rerouting is
		// disabled in settings.
		if (AppSettingsManager.Instance().isTrafficRerouteEnabled()) {

			if (routeComparison != null) {

				// The counter counts every non-null comparison, including ones without
				// differences.
				routeUpdateCnt++;

				Iterable<Polygon> it = routeComparison.getDifferences();

				// With no differing polygons, the route stays as it is and only the updated-time
				// toast is shown.
				if (it.iterator().hasNext() == false) {
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CompanionActivity.this, getString (R.string.map_toast_update_time), Toast.LENGTH_SHORT).show();
						}
					});

				} else {
					RouteUpdateType type = AppSettingsManager.Instance().getRouteUpdateType();
					// While MySpin is connected, the stored update type is overridden so the new
					// route is adopted without a dialog.
					if (MySpinHelper.Instance().isConnected()) {
						// Autoupdate für Myspin (Navigationshinweis)
						type = RouteUpdateType.NEW_ROUTE;
					}
					switch(type) {
						case NEW_ROUTE:
							// The updated route is applied before the navigation controller is
							// notified, so listeners already see the new route.
							routeComparison.useUpdatedRoute();

							NavigationController.Instance().notifyRouteUpdateNewRoute();

							runOnUiThread (new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CompanionActivity.this,
											getString (R.string.map_toast_update_new_route), Toast.LENGTH_SHORT).show();
								}
							});
							break;
							
						case OLD_ROUTE:
							break;
						default:
							// The reroute dialog opens only if the activity is in the foreground,
							// no map switch or pager swipe is in progress, and no map dialog is
							// already showing. Otherwise this update is dropped.
							if (isActivityActive) {
								if (!isMapSwitchingActive && !viewPager.isViewPagerActive()) {
									if (!CompanionFragment.isDialogWithMapActive()) {
										openTrafficRerouteDialog(routeComparison);
								    }
								}
							}
							break;
					}
				}
			}
		}
	}
}
