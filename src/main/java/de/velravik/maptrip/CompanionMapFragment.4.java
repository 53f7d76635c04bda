package de.velravik.maptrip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.maptripapi.MapContent;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.config.BuildConfig;
import de.velravik.gui.AnimationHelper;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;
import java.util.ArrayList;
import java.util.Collections;

public class CompanionMapFragment extends CompanionFragment 
implements ApiListener, PoiSearcherManagerListener, NavigationStateListener, 
FollowMeStateListener, GpsHelper.IGpsStateListner, MapTripSpeechRecognizerListener {
	protected boolean isFollowmeRecorderViewShown = false;
	
	private String customFollowMeCollectString;
	
	private TimeoutHandler guiElementHandler;
	
	private TimeoutHandler backToOwnPositionHandler;
	
	private boolean routeOverviewActive;
	
	private boolean showRouteOverview;
	
	private boolean doLogRouteCalculation = false;
	
	private double speedLimit;
	
	private boolean isRealityViewActive;
	
	private boolean isGpsFixAvailable;

	private NavigationDataType navDataFive;
	
	private NavigationDataType navDataSix;

	private String current_street_name;
	
	private String next_street_name;
	
	@Override
	public void followMeRouteProgress(final double progress) {
		if (isFragmentActive()) {
			Log.i("CompanionMapFragment", "followMeRouteProgress " + progress);
			runOnUiThread(new Runnable() {
				public void run() {
					updateRouteProgress(progress);
				}
			});
		}
	}
	
	@Override
	public void followMeEvent(int id, final String shortDescription) {
		if (isFragmentActive() && !AppSettingsManager.Instance().isFollowMeLite()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFragmentMute) {
						MaptripTTSManager.Instance().speak(shortDescription, false, true);
					}
					displayFollowMeEventText(shortDescription, 
							AppSettingsManager.Instance().getDisplayFollowMeEventsDuration());
				}
			});
		}
	}
	
	@Override
	public void followMeAction(final FmrActionType action, String event) {
		if (isFragmentActive() && !AppSettingsManager.Instance().isFollowMeLite()) {
			// FollowMe-Recorder
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFragmentActive()) {
						updateFollowMeView(action);
						if (!isFragmentMute) {
							String sayString = "";
							switch (action) {
							
							case COLLECT_BOTH:
								sayString = getString(R.string.map_fmr_event_collect_bothsides);
								break;
							case COLLECT_RIGHT:
								sayString = getString(R.string.map_fmr_event_collect_rightside);
								break;
							case COLLECT_LEFT:
								sayString = getString(R.string.map_fmr_event_collect_leftside);
								break;
							case COLLECT_UNKNOWN:
								sayString = getString(R.string.map_fmr_event_collect_noside);
								break;
							case COLLECT_START:
								sayString = getString(R.string.map_fmr_event_collect_start);
								break;
							case TRANSFER_START:
								sayString = getString(R.string.map_fmr_event_transfer_start);
								break;
								
							}
							// A custom collect text replaces the phrase chosen above and is
							// followed by a side word. TRANSFER_START has no case here, so it is
							// spoken as the custom text plus a trailing space.
							if (customFollowMeCollectString != null) {
								sayString = customFollowMeCollectString + " ";
								switch (action) {
								
								case COLLECT_BOTH:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_bothsides);
									break;
								case COLLECT_RIGHT:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_rightside);
									break;
								case COLLECT_LEFT:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_leftside);
									break;
								case COLLECT_UNKNOWN:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_noside);
									break;
								case COLLECT_START:
									sayString += CompanionMapFragment.this.getString(R.string.start);
									break;
								}
							}
							if (!isFragmentMute) {
								MaptripTTSManager.Instance().speak(sayString, false);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void apiLiveServicesReady(ApiError status) {
		if (isFragmentActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (ApiHelper.isInitialized()) {
						setTrafficButtonIfAvailable(true);
					}
				}
			});
		}
	}

	@Override
	public void apiNavigationDestinationInfoReceived(final double secondsToDestination, final double metersToDestination, double energyToDestination) {
		if (isGuiUpdateAllowed()) {
			runOnUiThread(new Runnable() {
				public void run() {
					drawDestinationPanel();
					// Route length is tracked once per calculation. The flag is cleared after the
					// first positive distance, and the value is sent in whole kilometres, so
					// 12,800 m becomes 12.
					if (doLogRouteCalculation && metersToDestination > 0) {
						// The flag is cleared even when no ApiHelper instance exists, so that
						// calculation is never tracked.
						if (ApiHelper.Instance() != null) {
							Statistics.Instance().trackRouteLength(
									ApiHelper.Instance().getNavigationInit().equals(ComputationSite.ONBOARD), 
									(int) (metersToDestination / 1000.0));
						}
						doLogRouteCalculation = false;
					}
				}
			});
		}
	}
	
	@Override
	public void crossingInfoReceived(final String actualStreetName,
			final String nextStreetName, final String pictoFileName,
			CrosswayStreetType streetType, double metersToCrossing) {
		super.crossingInfoReceived(actualStreetName, nextStreetName, pictoFileName, streetType, metersToCrossing);
		if (isGuiUpdateAllowed()) {
			// This runs on the callback thread. handleRealityViewActive posts its own UI work.
			handleRealityViewActive(Mapviewer.isRealityViewActive());
			Log.v("CompanionMapFragment", "crossingInfoReceived nextstreet: " + nextStreetName +
					" metersToCrossing: " + metersToCrossing +
					" pictoFileName: " + pictoFileName + 
					" actualStreetName: " + actualStreetName);
			runOnUiThread(new Runnable() {
				public void run() {
					// Street names are not written while a route is calculating, so the progress
					// text stays in place. They are also skipped without a GPS fix, which keeps
					// the waiting message. The stored names below are updated regardless.
					if (!NavigationController.Instance().isRouteCalculating()
							&& !FollowMeController.Instance().isRouteCalculating() 
							&& isGpsFixAvailable) {
						
						// Set the new street names
						setStreetTextView(actualStreetName);
						TextView streetText = (TextView) findViewById(R.id.street_text);
						TextView nextStreetText = (TextView) findViewById(R.id.next_street_text);
						
						// Layouts without a street_text view show the current street in
						// next_street_text, but only when route guidance is inactive.
						if (streetText == null && nextStreetText != null) {
							if (!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
								nextStreetText.setText(actualStreetName);
							}
						}
					}

					current_street_name = actualStreetName;
					next_street_name = nextStreetName;
					
					drawDirectionPanel();
					drawDestinationPanel();
				}
			});
		}
	}

	@Override
	public void apiGPSLocation(final Location location) {
		if (location!=null && isGuiUpdateAllowed()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateStandardLayout();
				}
			});
		}
	}
	
	@Override
	public void apiGPSFix(final boolean gpsFixAvailable) {
		// The flag is stored even when the fragment is inactive, so crossingInfoReceived sees the
		// current fix state later.
		isGpsFixAvailable = gpsFixAvailable;
		if (isFragmentActive()) {
			updateNavigationData();
			// show wait msg while waiting for a fix during real route guidance
			if (!gpsFixAvailable && RouteGuidanceManager.Instance().isRouteGuidanceActive() && 
				!RouteGuidanceManager.Instance().isSimulation()) {
				TextView streetText = (TextView) findViewById(R.id.street_text);
				TextView nextStreetText = (TextView) findViewById(R.id.next_street_text);
				// The waiting message goes to street_text when present, and to next_street_text
				// otherwise.
				if (streetText != null) {
					streetText.setText(R.string.map_waiting_gps);
				} else if (nextStreetText != null) {
					nextStreetText.setText(R.string.map_waiting_gps);
				}
			}
		}
	}
	
	@Override
	public void apiMapviewerMapZoomed() {
	}

	@Override
	public void apiMapviewerMapCenterChange(int offsetX, int offsetY) {
	}
	
	@Override
	public void apiMapviewerNoObliqueData() {
	}
	
	@Override
	public void apiMapviewerMapContent(Iterable<MapContent> mapContentList) {
	}
	
	@Override
	public void setAllGuiElementsVisible(final boolean visible) {
		super.setAllGuiElementsVisible(visible);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		if (!isFollowmeRecorderViewShown) {
			showHeader(visible);
		}
		// Below this API level, or when the fragment is inactive, visibility switches at once with
		// no animation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && isFragmentActive()) {
			// A pending change for the opposite state is reset and replaced, while a pending
			// change for the same state is left running and this call returns early. The header is
			// still updated first.
			if (guiElementHandler != null && guiElementHandler.isWaiting()) {
				Boolean lastSettingDoShow = (Boolean) guiElementHandler.getData();
				if (lastSettingDoShow != null && lastSettingDoShow.booleanValue() != visible) {
					guiElementHandler.reset();
				} else {
					// dont do anything if the setting already rendert
					return;
				}
			}

			guiElementHandler = new TimeoutHandler(new TimeoutHandlerListener() {
				@Override
				public void timeout() {
					// The animation only runs when the bottom area is not already in the target
					// state, so repeated calls with an unchanged state do no work.
					if (visible != isBottomVisible()) {
						ArrayList<Animator> animList = new ArrayList<Animator>();
						final boolean isNavigationActive = RouteGuidanceManager.Instance().isRouteGuidanceActive();
						if (visible) {
							if (isNavigationActive) {
								animList.add(AnimationHelper.bottomIn(findViewById(R.id.bottom_layout)));
							}
							animList.add(AnimationHelper.rightIn(findViewById(R.id.button_layout)));
						} else {
							if (isNavigationActive) {
								animList.add(AnimationHelper.bottomOut(findViewById(R.id.bottom_layout)));
							}
							animList.add(AnimationHelper.rightOut(findViewById(R.id.button_layout)));
						}
						
						// Filter out null references of missing views
						animList.removeAll(Collections.singleton(null));
						
						AnimatorSet animSet = new AnimatorSet();
						animSet.playTogether(animList);
						animSet.addListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
								// When showing, views are made visible as the animation starts so
								// the slide-in can be seen. When hiding, they are set to GONE only
								// once the slide-out ends.
								if (visible) {
									setVisibilityById(R.id.bottom_layout, visibility);
									setVisibilityById(R.id.direction_view_image, visibility);
									// The button layout is only shown on touch devices. Hiding
									// always covers it.
									if (AppSettingsManager.Instance().isTouchAvailable()) {
										setVisibilityById(R.id.button_layout, visibility);
									}
								}
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (!visible) {
									setVisibilityById(R.id.bottom_layout, visibility);
									setVisibilityById(R.id.direction_view_image, visibility);
									setVisibilityById(R.id.button_layout, visibility);
								}
								if (visible) {
									AnimationHelper.resetTranslation(findViewById(R.id.bottom_layout));
									AnimationHelper.resetTranslation(findViewById(R.id.direction_view_image));
									AnimationHelper.resetTranslation(findViewById(R.id.button_layout));
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								// A cancelled animation still applies the final visibility and
								// resets translations, so views are not left half moved.
								onAnimationEnd(animation);
							}
						});
						animSet.setDuration(700);
						animSet.start();
					}
				}
			});
			guiElementHandler.setData(visible);
			// Hiding starts at once and showing waits 700 ms, so a hide that follows a show within
			// that window cancels the pending show before it animates.
			guiElementHandler.start(visible ? 700 : 0);
		} else {
			setVisibilityById(R.id.bottom_layout, visibility);
			setVisibilityById(R.id.direction_view_image, visibility);
			if (AppSettingsManager.Instance() != null && AppSettingsManager.Instance().isTouchAvailable()) {
				setVisibilityById(R.id.button_layout, visibility);
			}
			if (visible) {
				AnimationHelper.resetTranslation(findViewById(R.id.bottom_layout));
				AnimationHelper.resetTranslation(findViewById(R.id.direction_view_image));
				AnimationHelper.resetTranslation(findViewById(R.id.button_layout));
			}
		}
	}
	
	private void updateRouteProgress(double progress) {
		if (ApiHelper.Instance() != null && isFragmentActive()) {
			String txt;
			// A progress of 100 or more clears the text. -1 means the percentage is unknown, so
			// the "%d%%" placeholder is removed from the format string. Other values are rounded,
			// so 42.6 is shown as 43.
			if (progress >= 100) {
				txt = "";
			} else if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD) {
				txt = getString(R.string.map_calc_route);
			} else {
				if (progress == -1) {
					txt = getString(R.string.map_calc_route_percent).replace("%d%%", "");
				} else {
					txt = String.format(getString(R.string.map_calc_route_percent),
							(int)Math.round(progress));
				}
			}
			Log.i("CompanionMapFragment", "updateRouteProgress " + progress);
			setStreetTextView(txt);
			
			TextView streetText = (TextView) findViewById(R.id.street_text);
			TextView nextStreetText = (TextView) findViewById(R.id.next_street_text);
			
			if (streetText == null && nextStreetText != null) {
				nextStreetText.setText(txt);
			}
		}
	}

	private void handleRealityViewActive(boolean active) {
		if (isFragmentActive()) {
			isRealityViewActive = active;
			runOnUiThread(new Runnable() {
				public void run() {
					// The header is only toggled when its visibility differs from what reality
					// view requires. It stays hidden while the FollowMe recorder view is shown.
					if (isHeaderVisible() != !isRealityViewActive && isGuiVisible) {
						showHeader(!(isRealityViewActive || isFollowmeRecorderViewShown));
					}
				}
			});
		}
	}
	
	public boolean isRouteOverviewEnabled() {
		return routeOverviewActive;
	}
	
	public void showRouteOverview(boolean show) {
		BuildConfig.checkUIThread();
		if (ApiHelper.Instance() != null && isFragmentActive() && !isDialogWithMapActive()) {
			// A calculated FollowMe route takes priority. The current map config is stored before
			// switching to 2D north-up so it can be restored later.
			if (FollowMeController.Instance().isFollowMeRouteCalculated() && show) {
				GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
				mapConfig.storeCurrentConfig();
				Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
				FollowMeController.Instance().showOnMapFollowMeRoute();
				this.routeOverviewActive = show;
			} else {
				Navigation nav = NavigationController.Instance().getNavigation();
				// Turning the overview on needs a navigation object, but turning it off always
				// proceeds and restores the map config stored earlier.
				if (nav != null || !show) {
					this.routeOverviewActive = show;
					GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.NO_OP);
					setTrafficButtonIfAvailable(!show);
					if (show) {
						boolean success = MapviewerHelper.showRouteOverview(nav);
						if (success) {
							startBackToOwnPositionTimeout();
							if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
								setVisibilityById(R.id.street_text, View.GONE);
							}
						} else {
							// If the overview could not be shown, the flag is rolled back. GPS map
							// action and traffic button stay changed.
							this.routeOverviewActive = false;
						}
					} else {
						mapConfig.applyCompleteConfig();
					}
				}
			}
		}
	}

	public void startBackToOwnPositionTimeout() {
		if (backToOwnPositionHandler != null) {
			// The return to own position waits 30 seconds, and the call does nothing until the
			// handler exists.
			backToOwnPositionHandler.start(30000);
		}
	}

	private void updateSpeedLimit(double speedLimit) {
		this.speedLimit = speedLimit;
		updateSpeedLimit();
	}
	
	private void updateSpeedLimit() {
		BuildConfig.checkUIThread();
		if (isGuiUpdateAllowed()) {
			if (!isFollowmeRecorderViewShown) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.speedlimit_box);
				TextView speedview = (TextView) findViewById(R.id.speedlimit_text);
				ImageView imageview = (ImageView) findViewById(R.id.speedlimit_view);
				// The small threshold treats zero and rounding noise as no limit. The value is
				// shown with no decimals, so 49.6 is shown as 50.
				if (speedLimit > 0.01) {
					if (speedview != null) {
						speedview.setText(String.format("%.0f", speedLimit));
						speedview.setVisibility(View.VISIBLE);
					}
					if (rl!=null) {
						rl.setVisibility(View.VISIBLE);
					}
					if (imageview != null) {
						imageview.setVisibility(View.VISIBLE);
					}
				} else {
					if (speedview != null) {
						speedview.setVisibility(View.INVISIBLE);
					}
					if (imageview != null) {
						imageview.setVisibility(View.INVISIBLE);
					}
					if (rl!=null) {
						rl.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	private void drawDirectionPanel() {
		BuildConfig.checkUIThread();
		View directionView = findViewById(R.id.direction_view);
		View directionViewImage = findViewById(R.id.direction_view_image);
		TextView directionText = (TextView) findViewById(R.id.direction_text);
		TextView directionTextUnit = (TextView) findViewById(R.id.direction_text_unit);
		
		// Layouts that lack any of these four views skip the direction panel entirely.
		if (directionView != null && directionViewImage != null && directionText != null && directionTextUnit != null) {
			if (isGuiUpdateAllowed()) {
				if (!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
					directionView.setVisibility(View.GONE);
					directionViewImage.setVisibility(View.GONE);
				} else {
					directionView.setVisibility(View.VISIBLE);
					if (isGuiVisible) {
						setVisibilityById(R.id.bottom_bar, View.VISIBLE);
						directionViewImage.setVisibility(View.VISIBLE);
					}
					int resId = ResourceManager.Instance().getPictogramResource(nextPictogram, useAlternativeTheme);
					// A non-positive id means no pictogram resource was found, so the previous
					// image stays.
					if (resId > 0) {
						((ImageView)directionViewImage).setImageResource(resId);
					}
					
					// Set upcoming distance and unit
					if (distanceNextPictogram >= 0.0) {
						directionText.setText(Util.formatLengthWithoutUnit(distanceNextPictogram));
						directionTextUnit.setText(Util.getLengthUnit(distanceNextPictogram));
					} else {
						directionText.setText("");
						directionTextUnit.setText("");
				}
				
				}
			}
		}
	}
	
	private void updateStandardLayout() {
		BuildConfig.checkUIThread();
		// The two navigation data fields are only updated in the default journey layout, and each
		// is skipped if its view is absent.
		if (isFragmentActive() && findViewById(R.id.journey_layout_default) != null) {
			if (findViewById(R.id.navigation_data_five_text) != null) {
				updateNavigationDataLayout(navDataFive,
						(TextView) findViewById(R.id.navigation_data_five_text),
						(TextView) findViewById(R.id.navigation_data_five_text_unit),
						null, null);
			}
			if (findViewById(R.id.navigation_data_six_text) != null) {
				updateNavigationDataLayout(navDataSix,
						(TextView) findViewById(R.id.navigation_data_six_text),
						(TextView) findViewById(R.id.navigation_data_six_text_unit),
						null, null);
			}
		}
	}
	
	@Override
	public void updateLayoutElements() {
		super.updateLayoutElements();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateLaneInfo();
			}
		});
	}
}
