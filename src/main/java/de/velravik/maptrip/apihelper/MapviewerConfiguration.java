/*
 * Holds one map view's settings: perspective, viewing distance, reality view, signposts, map
 * center, GPS follow mode, traffic visibility and color profile. They can be written to a Bundle
 * and read back, using keys prefixed with a caller-given id. storeCurrentConfig takes the live
 * distance and center from Mapviewer. applyCompleteConfig later pushes every setting back, either
 * on the map thread or as a queued API call, and then tells the listener. Distance and center are
 * used only once: the apply step marks the distance as -1 and clears the center.
 */
package de.velravik.maptrip.apihelper;

import android.os.Bundle;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.TrafficLayer;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

public class MapviewerConfiguration {

	public interface MapvieverConfigurationListener {
		void onApplyCompleteConfigCompleted();
	}

	/**
	 * mapPerspective is applied first; defaultMapPerspective is the fallback and is also what
	 * setMapCenterToOwnPosition restores.
	 */
	private MapPerspective mapPerspective = null;
	private MapPerspective defaultMapPerspective = null;

	private double viewingDistance = 3000;
	private boolean isRealityViewActive = true;
	private boolean isSignPostsActive = true;
	private Position currentCenterPos = null;

	private MapviewerActionOnGps defaultMapviewerActionOnGps = null;

	private boolean isTrafficVisible = false;
	private String colorProfile = "";
	/**
	 * Set by storeCurrentConfig and cleared by applyCompleteConfig, so only the first snapshot
	 * taken between two applies is kept.
	 */
	private boolean isStored = false;
	
	private MapvieverConfigurationListener listener = null;

	/**
	 * Constructs MapviewerConfiguration given a bundle of saved instance data
	 * and a unique string that key's the stored data
	 * 
	 * @param savedInstanceState
	 * @param uniqueId
	 */
	public MapviewerConfiguration(Bundle savedInstanceState, String uniqueId) {
		// Every key starts with uniqueId, so several configurations can share one Bundle as long
		// as their ids differ.
		if (savedInstanceState != null) {
			mapPerspective = MapPerspective.getByInt(savedInstanceState.getInt(uniqueId + "MapPerspective"));
			defaultMapPerspective = MapPerspective.getByInt(savedInstanceState.getInt(uniqueId + "DefaultMapPerspective"));
			viewingDistance = savedInstanceState.getDouble(uniqueId + "ViewingDistance");
			isRealityViewActive = savedInstanceState.getBoolean(uniqueId + "IsRealityViewActive");
			isSignPostsActive = savedInstanceState.getBoolean(uniqueId + "IsSignPostsViewActive");

			double x = savedInstanceState.getDouble(uniqueId + "centerPosX");
			double y = savedInstanceState.getDouble(uniqueId + "centerPosY");
			currentCenterPos = new Position(x, y);

			defaultMapviewerActionOnGps = MapviewerActionOnGps.getByInt(savedInstanceState.getInt(uniqueId + "MapviewerActionOnGps"));
			isTrafficVisible = savedInstanceState.getBoolean(uniqueId + "IsTrafficVisible");
			colorProfile = savedInstanceState.getString(uniqueId + "colorProfile");
		}
	}

	/**
	 * Only the active perspective is set here; the default stays null, so
	 * setMapCenterToOwnPosition leaves the perspective unchanged.
	 */
	public MapviewerConfiguration(MapPerspective perspective) {
		mapPerspective = perspective;
	}
	
	public MapviewerConfiguration(MapPerspective perspective, 
			boolean isRealityviewActive, boolean isSignpostsActive, 
			MapviewerActionOnGps mapviewerActionOnGps, boolean trafficVisible) {
		mapPerspective = perspective;
		defaultMapPerspective = perspective;
		isSignPostsActive = isSignpostsActive;
		isRealityViewActive = isRealityviewActive;
		defaultMapviewerActionOnGps = mapviewerActionOnGps;
		isTrafficVisible = trafficVisible;
	}

	public MapviewerConfiguration(MapPerspective perspective, 
			boolean isRealityviewActive, boolean isSignpostsActive, 
			MapviewerActionOnGps mapviewerActionOnGps, boolean trafficVisible, String colorProfile) {
		this(perspective, isRealityviewActive, isSignpostsActive, mapviewerActionOnGps, trafficVisible);
		this.colorProfile = colorProfile;
	}

	/**
	 * Null perspectives and GPS modes are skipped. A null center writes no coordinates at all.
	 */
	public void saveInstanceState(Bundle savedInstanceState, String uniqueId) {
		if (savedInstanceState != null) {
			if (mapPerspective != null)
				savedInstanceState.putInt(uniqueId + "MapPerspective", mapPerspective.getIntVal());
			if (defaultMapPerspective != null)
				savedInstanceState.putInt(uniqueId + "DefaultMapPerspective", defaultMapPerspective.getIntVal());
			savedInstanceState.putDouble(uniqueId + "ViewingDistance", viewingDistance);
			savedInstanceState.putBoolean(uniqueId + "IsRealityViewActive", isRealityViewActive);
			savedInstanceState.putBoolean(uniqueId + "IsSignPostsViewActive", isSignPostsActive);

			if (defaultMapviewerActionOnGps != null)
				savedInstanceState.putInt(uniqueId + "MapviewerActionOnGps", defaultMapviewerActionOnGps.getIntVal());

			if (currentCenterPos != null) {
				savedInstanceState.putDouble(uniqueId + "centerPosX", currentCenterPos.getXCoord());
				savedInstanceState.putDouble(uniqueId + "centerPosY", currentCenterPos.getYCoord());
			}

			savedInstanceState.putBoolean(uniqueId + "IsTrafficVisible", isTrafficVisible);
			savedInstanceState.putString(uniqueId + "colorProfile", colorProfile);
		}
	}

	/**
	 * Repeated calls before the next apply do nothing, so a later call cannot overwrite the first
	 * captured distance and center.
	 */
	public void storeCurrentConfig() {
		if (!isStored) {
			Log.d("MapviewerConfiguration", "storeCurrentConfig");
			isStored = true;
			viewingDistance = Mapviewer.getViewingDistance();
			currentCenterPos = Mapviewer.getCenterPoint();
			Log.d("MapviewerConfiguration", "storeCurrentConfig end");
		}
	}

	/**
	 * Switches the map to follow the car. In simulation mode the map is not moved to the GPS
	 * position.
	 */
	public void setMapCenterToOwnPosition() {
		Log.d("MapviewerConfiguration", "setMapCenterToOwnPosition");

		if (defaultMapPerspective != null)
			Mapviewer.setPerspective(defaultMapPerspective);

		// set MapviewerActionOnGps to show car-icon
		GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);

		if (!RouteGuidanceManager.Instance().isSimulation())
		{
			Mapviewer.setCenterPoint(PositionHelper.getCurrentGpsPositionInternalProj());
			if (ApiHelper.Instance().getGLSurfaceView() != null)
				ApiHelper.Instance().getGLSurfaceView().requestRender();
		}

		// The zoom switches are read from the app settings on every call, so setting changes take
		// effect the next time this runs.
		boolean speedDependedZoom = AppSettingsManager.Instance().isAutozoomEnabled();
		boolean coiZoom = AppSettingsManager.Instance().isCoiZoomEnabled();			

		if (speedDependedZoom)
			Mapviewer.enableSpeedDependentZoom();
		else
			Mapviewer.disableSpeedDependentZoom();
		if (coiZoom)
			Mapviewer.enableCoiZoom();
		else
			Mapviewer.disableCoiZoom();

		// Storing the follow mode here means a later applyCompleteConfig skips the saved center
		// and keeps following the car.
		defaultMapviewerActionOnGps = MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON;
		Log.d("MapviewerConfiguration", "setMapCenterToOwnPosition end");
	}

	/**
	 * Updates the map perspective configuration to be applied
	 * @param perspective The new perspective
	 */
	public void updateMapPerspective(MapPerspective perspective) {
		mapPerspective = perspective;
		defaultMapPerspective = perspective;
	}

	public void updateColorProfile(String mapColorProfile) {
		colorProfile = mapColorProfile;
	}

	/**
	 * Updates the reality view configuration to be applied
	 * @param isRealityViewEnabled New state of the reality view enabled flag
	 */
	public void updateRealityView(boolean isRealityViewEnabled) {
		isRealityViewActive = isRealityViewEnabled;
	}

	public void setDefaultMapviewerActionOnGps(MapviewerActionOnGps mapviewerActionOnGps) {
		defaultMapviewerActionOnGps = mapviewerActionOnGps;
	}

	/**
	 * If the API is not initialized, nothing is applied and isStored stays set, so the next
	 * storeCurrentConfig will not take a new snapshot.
	 */
	public void applyCompleteConfig() {
		if (ApiHelper.Instance() != null && ApiHelper.isInitialized()) {
			Log.d("MapviewerConfiguration", "applyCompleteConfig " + mapPerspective + " traffic " 
					+ isTrafficVisible + " locproc " + defaultMapviewerActionOnGps);

			// runs directly on the map thread, otherwise it is queued as an API call
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					if (mapPerspective != null)
						Mapviewer.setPerspective(mapPerspective);
					else if (defaultMapPerspective != null)
						Mapviewer.setPerspective(defaultMapPerspective);	

					// Example: the default 3000 is applied on the first run and replaced with -1.
					// A second run then skips this block and keeps the current zoom.
					if (viewingDistance > 0) {		
						Mapviewer.setViewingDistance(viewingDistance);
						viewingDistance = (-1);
					}

					// center map to old position
					if (currentCenterPos != null) {
						// keep the stored center only if the map does not follow the car
						if (defaultMapviewerActionOnGps != MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON) {
							Mapviewer.setCenterPoint(currentCenterPos);				
						}
						// Cleared even when it was not applied, so a stale center is never reused
						// by a later apply.
						currentCenterPos = null;
					}

					if (isRealityViewActive)
						Mapviewer.enableRealityView();
					else
						Mapviewer.disableRealityView();

					if (defaultMapviewerActionOnGps != null)
						GpsHelper.Instance().setMapviewerActionOnGps(defaultMapviewerActionOnGps);

					// Traffic visibility is controlled through the traffic POI source, while the
					// separate traffic info layer is always switched to NONE.
					PoiSourceHelper.setVisible(PoiSourceContentType.TRAFFIC, isTrafficVisible);
					Mapviewer.showTrafficInfo(TrafficLayer.NONE);
					Mapviewer.setColorProfile(colorProfile);

					Log.d("MapviewerConfiguration", "applyCompleteConfig end APICALL");
					// When the runnable was queued, this callback runs after applyCompleteConfig
					// has already returned, on whichever thread runs the queued call.
					if (listener != null) {
						listener.onApplyCompleteConfigCompleted();
					}
				}

			};

			// On the map thread the settings take effect at once; from any other thread they are
			// handed to the API queue.
			if (MapView.isValidThread()) {
				runnable.run();
			} else {
				ApiHelper.queueApiCall(runnable);
			}

			// Reset right away, even if the runnable is still queued, so a new snapshot can be
			// taken before the queued apply runs.
			isStored = false;
			Log.d("MapviewerConfiguration", "applyCompleteConfig end");
		}
	}

	public void setListener(MapvieverConfigurationListener l) {
		listener = l;
	}

}
